/* Stand-in for Google Play Billing (served only as an Android archive, and it needs the Play Store). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain stand-in store. It answers from its input: SKU details for the SKUs asked (as INAPP,
 * none for SUBS) and the purchases it holds. It answers unpaid: launchBillingFlow declines unless
 * {@link #paymentKey} is set, which only tests do; it then signs a PURCHASED purchase with that
 * key, holds it and reports it.
 */
public class BillingClient {
    /** Off (null) by default: every billing flow is declined. */
    public static volatile PrivateKey paymentKey;

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even without a listener or enablePendingPurchases(), whereas the real builder
         * throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    /** The purchases this store holds. */
    private final List<Purchase> heldPurchases = new ArrayList<>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports setup synchronously on the calling thread and never calls
     * onBillingServiceDisconnected, whereas the real client answers asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    /**
     * Reports OK for any feature and ignores the argument, unlike the real client, which can
     * answer FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Answers on the caller's thread and does not check isReady(). Each detail holds only
     * productId and type, without the price and title the real store supplies.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) {
                try {
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", SkuType.INAPP).toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        PrivateKey key = paymentKey;
        if (key == null) {
            BillingResult declined = result(BillingResponseCode.ERROR, "The payment was declined.");
            // The listener hears the outcome before this method returns, whereas the real flow
            // reports it later, after the purchase screen.
            listener.onPurchasesUpdated(declined, null);
            return declined;
        }
        Purchase purchase;
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productId", params.getSkuDetails().getSku())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(json.getBytes());
            purchase = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        synchronized (heldPurchases) {
            heldPurchases.add(purchase);
        }
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        BillingResult ok = result(BillingResponseCode.OK, "");
        listener.onPurchasesUpdated(ok, purchases);
        return ok;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed = release(params.getPurchaseToken(), true);
        responseListener.onConsumeResponse(ownedResult(removed), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(ownedResult(release(params.getPurchaseToken(), false)));
    }

    /** Held purchases of the given type (all held purchases are INAPP). */
    List<Purchase> queryPurchases(String skuType) {
        synchronized (heldPurchases) {
            return SkuType.INAPP.equals(skuType) ? new ArrayList<>(heldPurchases) : new ArrayList<Purchase>();
        }
    }

    /** @return whether a held purchase has the token; it is removed when {@code remove}. */
    private boolean release(String purchaseToken, boolean remove) {
        synchronized (heldPurchases) {
            for (Purchase purchase : heldPurchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    if (remove) {
                        heldPurchases.remove(purchase);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    private static BillingResult ownedResult(boolean owned) {
        return owned ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned.");
    }

    static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
