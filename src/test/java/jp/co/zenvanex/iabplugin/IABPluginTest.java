/*
 * Robolectric tests of the billing plug-in. Results are read from the messages it sends to the
 * IABManager object, which are recorded in UnityPlayer.messages. Each test starts with a fresh
 * activity and an empty message list, and ends with the payment key and debug logging reset.
 * BillingClient.paymentKey steers purchases: left null, purchaseProduct ends in PurchaseFailed;
 * set to the store's private key, the purchase succeeds with a signature that Security verifies;
 * set to another key, no PurchaseSucceeded is sent. Helpers poll for messages, build billing
 * results and make RSA keys.
 */
package jp.co.zenvanex.iabplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Drives the plug-in as Unity does: currentActivity set, the private constructor, results as IABManager messages. */
@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {
    /**
     * Empty implementations; the tests check results only through the recorded messages.
     */
    private final InitializeCallback initializeCallback = new InitializeCallback() {};
    private final QueryInventoryCallback inventoryCallback = new QueryInventoryCallback() {};
    private final PurchaseCallback purchaseCallback = new PurchaseCallback() {};
    private final ConsumeCallback consumeCallback = new ConsumeCallback() {};

    /**
     * One RSA pair shared by all tests. Its public half is passed to init as the store key, and
     * its private half signs purchases when it is set as the payment key.
     */
    private static final KeyPair STORE_KEY = newKeyPair();

    @Before
    public void setUp() {
        // Each test gets a new activity for the plug-in and no messages left over from earlier
        // tests.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // Static state outlives a test, so the payment key and the debug flag are reset to keep
        // later tests independent.
        BillingClient.paymentKey = null;
        IABPluginLogger.Companion.setDebug(false);
    }

    @Test
    public void initReportsBillingSupportedOrNotSupported() throws Exception {
        // instance() returns the same object each time; the other tests build separate instances
        // through the private constructor instead.
        IABPlugin plugin = IABPlugin.instance();
        assertSame(plugin, IABPlugin.instance());
        plugin.init(publicKey(STORE_KEY), initializeCallback);
        assertEquals("", awaitMessage("BillingSupported"));

        // Calling the setup listener directly with BILLING_UNAVAILABLE sends BillingNotSupported,
        // with the debug message as its text.
        plugin.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "unavailable"));
        assertEquals("unavailable", awaitMessage("BillingNotSupported"));
    }

    @Test
    public void queryInventoryReportsTheAskedSkus() throws Exception {
        IABPlugin plugin = initializedPlugin(STORE_KEY);
        plugin.queryInventory(new String[] {"gem_100", "gem_500"}, inventoryCallback);

        JSONObject inventory = new JSONObject(awaitMessage("QueryInventorySucceeded"));
        assertEquals(2, inventory.getJSONArray("skus").length());
        assertEquals("gem_500", inventory.getJSONArray("skus").getJSONObject(1).getString("productId"));
        // No purchase has been made, so the inventory has no purchases key at all.
        assertFalse(inventory.has("purchases"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        IABPlugin plugin = initializedPlugin(STORE_KEY);
        plugin.queryInventory(new String[] {"gem_100"}, inventoryCallback);
        awaitMessage("QueryInventorySucceeded");

        // paymentKey is null here, which makes purchaseProduct end in PurchaseFailed.
        plugin.purchaseProduct("gem_100", "payload", purchaseCallback);
        awaitMessage("PurchaseFailed");

        // A fresh instance given USER_CANCELED and a null purchase list sends PurchaseCancelled
        // with an empty message.
        IABPlugin cancelled = createPlugin();
        cancelled.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "cancelled"), null);
        assertEquals("", awaitMessage("PurchaseCancelled"));
    }

    @Test
    public void paidPurchaseIsReportedQueriedAndConsumed() throws Exception {
        // With the store's private key set, the purchase succeeds with a signature that the public
        // key passed to init verifies.
        BillingClient.paymentKey = STORE_KEY.getPrivate();
        IABPlugin plugin = initializedPlugin(STORE_KEY);
        plugin.queryInventory(new String[] {"gem_100"}, inventoryCallback);
        awaitMessage("QueryInventorySucceeded");

        plugin.purchaseProduct("gem_100", "payload", purchaseCallback);
        JSONObject purchase = new JSONObject(awaitMessage("PurchaseSucceeded"));
        assertEquals("gem_100", purchase.getString("productId"));
        assertTrue(Security.INSTANCE.verifyPurchase(publicKey(STORE_KEY), purchase.getString("originalJson"), purchase.getString("signature")));

        // Cleared so that the next lookup finds the PurchaseSucceeded from queryPurchases, not the
        // one from purchaseProduct.
        UnityPlayer.messages.clear();
        plugin.queryPurchases(purchaseCallback);
        assertEquals(purchase.getString("purchaseToken"), new JSONObject(awaitMessage("PurchaseSucceeded")).getString("purchaseToken"));

        // The first consume succeeds and carries the purchase's orderId; the second finds nothing
        // left to consume and fails.
        plugin.consumeProduct("gem_100", consumeCallback);
        assertEquals(purchase.getString("orderId"), new JSONObject(awaitMessage("ConsumePurchaseSucceeded")).getString("orderId"));
        plugin.consumeProduct("gem_100", consumeCallback);
        awaitMessage("ConsumePurchaseFailed");
    }

    @Test
    public void purchaseWithABadSignatureIsNeverReportedAsSucceeded() throws Exception {
        // A key other than the store's signs the purchase, so its signature does not verify
        // against the public key given to init.
        BillingClient.paymentKey = newKeyPair().getPrivate();
        IABPlugin plugin = initializedPlugin(STORE_KEY);
        plugin.queryInventory(new String[] {"gem_100"}, inventoryCallback);
        awaitMessage("QueryInventorySucceeded");
        plugin.purchaseProduct("gem_100", "payload", purchaseCallback);

        // Cleared so that the lookup reads the second query's inventory; a PurchaseSucceeded that
        // arrives after this point still fails the loop below.
        UnityPlayer.messages.clear();
        plugin.queryInventory(new String[] {"gem_100"}, inventoryCallback);
        JSONObject inventory = new JSONObject(awaitMessage("QueryInventorySucceeded"));
        // The badly signed purchase is left out, so purchases is present but empty.
        assertEquals(0, inventory.getJSONArray("purchases").length());
        for (String[] message : UnityPlayer.messages) {
            assertFalse(message[1].equals("PurchaseSucceeded"));
        }
    }

    @Test
    public void useDebugLogSwitchesDebugLines() throws Exception {
        IABPlugin plugin = createPlugin();
        // With debug logging on, init must write at least one DEBUG line under the
        // BillingRepositoryForUnity tag.
        plugin.useDebugLog(true);
        plugin.init(publicKey(STORE_KEY), initializeCallback);
        assertTrue(hasDebugLine());

        // Drops the first init's logs so that only the second init's output is checked.
        ShadowLog.clear();
        plugin.useDebugLog(false);
        plugin.init(publicKey(STORE_KEY), initializeCallback);
        assertFalse(hasDebugLine());
    }

    @Test
    public void securityRejectsTamperedDataAnotherKeyAndEmptySignature() throws Exception {
        String data = "{\"productId\":\"gem_100\"}";
        // Signs with SHA1withRSA and encodes the signature as Base64 without line breaks, the form
        // the first assertion shows verifyPurchase accepts.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(STORE_KEY.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        // Only this call has the right key, unchanged data and the matching signature. Each later
        // call breaks one of these: changed data, another key, an empty signature, or key text
        // that is not a key.
        assertTrue(Security.INSTANCE.verifyPurchase(publicKey(STORE_KEY), data, signature));
        assertFalse(Security.INSTANCE.verifyPurchase(publicKey(STORE_KEY), data.replace("100", "999"), signature));
        assertFalse(Security.INSTANCE.verifyPurchase(publicKey(newKeyPair()), data, signature));
        assertFalse(Security.INSTANCE.verifyPurchase(publicKey(STORE_KEY), data, ""));
        assertFalse(Security.INSTANCE.verifyPurchase("not a key", data, signature));
    }

    private static boolean hasDebugLine() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.DEBUG && item.tag.equals("BillingRepositoryForUnity")) {
                return true;
            }
        }
        return false;
    }

    private IABPlugin initializedPlugin(KeyPair key) throws Exception {
        IABPlugin plugin = createPlugin();
        plugin.init(publicKey(key), initializeCallback);
        awaitMessage("BillingSupported");
        return plugin;
    }

    /**
     * Reflection reaches the private constructor, so each test gets its own plug-in, separate from
     * the instance() object.
     */
    private static IABPlugin createPlugin() throws Exception {
        Constructor<IABPlugin> constructor = IABPlugin.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** The message of the first IABManager call of {@code method}, waiting for it up to 5 s. */
    private static String awaitMessage(String method) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s limit. The list is scanned from its start each round,
        // so an older message with the same method is returned before a newer one.
        for (int i = 0; i < 500; i++) {
            for (String[] message : UnityPlayer.messages) {
                if (message[0].equals("IABManager") && message[1].equals(method)) {
                    return message[2];
                }
            }
            Thread.sleep(10);
        }
        // The message count in the error tells an empty list apart from replies under other method
        // names.
        throw new AssertionError("no " + method + " message in " + UnityPlayer.messages.size() + " messages");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static String publicKey(KeyPair key) {
        // The X.509-encoded public key as Base64 without line breaks, the form passed to init.
        return Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // STORE_KEY is static, so its pair is made once per class; every other call makes a
            // new pair.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wraps the checked exception so that this helper can initialize a static field.
            throw new IllegalStateException(e);
        }
    }
}
