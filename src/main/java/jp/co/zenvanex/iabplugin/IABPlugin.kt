/*
 * Connects a Unity game to the Play Billing client: Unity gets the single plug-in from instance(),
 * calls init to build and connect a BillingClient, then calls queryInventory, purchaseProduct,
 * queryPurchases and consumeProduct. Results go back to Unity through UnitySendMessage, which
 * calls the IABManager object with a method name and a string payload. queryInventory loads INAPP
 * and then SUBS SkuDetails into skus, refreshes owned purchases, and passes them to
 * processPurchases, which checks signatures and builds JSON. The class is the listener for both
 * connection state and purchase updates. The purchasesResult cache is shared, and querying,
 * processing and consuming all read and change it.
 */
package jp.co.zenvanex.iabplugin

import android.app.Activity
import android.content.ContentValues
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryPurchasesAsync

import java.lang.reflect.Field

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instance() is the only way to get an object. Because the class
 * implements both listeners, this same object is passed to setListener and to startConnection.
 */
class IABPlugin private constructor() :
    PurchasesUpdatedListener,
    BillingClientStateListener {

    /**
     * Holds the single plug-in object, which is created on first use.
     */
    companion object {
        /**
         * Passed as the tag to every pluginLogger call in this class.
         */
        private const val LOG_TAG = "BillingRepositoryForUnity"

        /** Unity側のinstance */
        private var instance: IABPlugin? = null

        /**
         * Creates the plug-in on the first call and returns the same one on later calls. Unity
         * calls it as a static method of the class.
         */
        @JvmStatic
        fun instance(): IABPlugin {
            // Only the first call runs the init block below, which looks up UnityPlayer by
            // reflection; later calls reuse those lookups.
            if (instance == null) {
                instance = IABPlugin()
                Log.i(ContentValues.TAG, "instance created")
            }
            return instance!!
        }
    }

    /**
     * Time in milliseconds of the last onPurchasesUpdated call that was handled. It starts at 0,
     * so the first callback always passes the 100 ms check.
     */
    private var beginTime = 0L
    /**
     * Set by processPurchases when it sees a PENDING purchase. The last branch there reports this
     * purchase's first SKU to Unity as PurchaseFailed.
     */
    private var lastPendingPurchase: Purchase? = null


    /** Unity側から取得した {@code UnityPlayer} の {@code Class} */
    private var unityPlayerClass: Class<*>? = null

    /** Unity側から取得した {@code UnityPlayer } の {@code currentActivity} */
    private var unityPlayerActivityField: Field? = null

    /** Plugin logger */
    internal var pluginLogger = IABPluginLogger()


    /**
     * Resolves the UnityPlayer class and its static currentActivity field once. pluginLogger is
     * declared above this block, and Kotlin runs initializers in declaration order, so it is ready
     * for the catch branches. If either lookup fails, the field stays null: getActivity then
     * returns null and UnitySendMessage gets a null target class.
     */
    init {
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            // getField finds only public fields. A missing class is caught by the first catch and
            // a missing field by the second.
            unityPlayerActivityField = Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity")
        } catch (e: ClassNotFoundException) {
            pluginLogger.information(LOG_TAG, "could not find UnityPlayer class: " + e.message)
        } catch (e: NoSuchFieldException) {
            pluginLogger.information(LOG_TAG, "No such field : " + e.message)
        }
    }

    /**
     * Unity Plugin 側の {@code UnityPlayer.currentActivity} を取得します。
     * {@code UnityPlayer} クラスを読み込めなかった場合，もしくは currentActivity
     * を取得できなかった場合は {@code null} を返却します。
     *
     * {@code unityPlayerActivityField} が失敗している(= {@code null})なら何もしない(= {@code null} を返す)
     *
     * @return currentActivity
     */
    private fun getActivity(): Activity? {
        // currentActivity is read on every call, not cached, so the result is whichever activity
        // Unity has current now. Field.get ignores its argument for a static field.
        var activity: Activity? = null
        unityPlayerActivityField?.let {
            try {
                // A null field value fails the non-null cast and is caught below, so a missing
                // activity and an unreadable one both end as null.
                activity = it.get(unityPlayerClass) as Activity
            } catch (e: Exception) {
                pluginLogger.information(LOG_TAG, "error getting currentActivity: " + e.message)
            }
        }
        // Logged as an error in both failure cases, including when the reflection lookup failed in
        // init.
        if (activity == null) {
            pluginLogger.error(LOG_TAG, "could not find com.unity3d.player.UnityPlayer currentActivity")
        }
        return activity
    }

    // ********************************************************************
    // Play Billing Part
    // ********************************************************************
    /**
     * Unity Plugin 側の初期化時に呼ばれるメソッド。本メソッドでは {@code playStoreBillingClient} へのお問い合わせします。
     *
     * @param publicKey 基本公開鍵(署名を確認する場合に使用します)
     * @param callback 正常に初期化を終了したかの結果を受け取るコールバック
     */
    fun init(publicKey: String, callback: InitializeCallback) {
        initializeCallback = callback

        // Must be set before any purchase is processed, because isSignatureValid reads this key
        // for every PURCHASED entry.
        Security.BASE_64_ENCODED_PUBLIC_KEY = publicKey

        pluginLogger.debug(LOG_TAG, "start instantiateAndConnectToPlayBillingService")

        // The connection is asynchronous; its outcome arrives later in onBillingSetupFinished.
        instantiateAndConnectToPlayBillingService()
    }

    /**
     * PlayStoreBillingClient を生成して、サービスへの接続を試みます。
     */
    private fun instantiateAndConnectToPlayBillingService() {
        // init must run while Unity has a current activity. Otherwise this !! throws, no client is
        // built, and playStoreBillingClient stays uninitialized, so querySkuDetailsAsync,
        // queryPurchasesAsync and consumeProduct only log a warning and return.
        val activity = getActivity()!!
        // Uses the application context so the client does not hold the activity. setListener(this)
        // sends purchase results to onPurchasesUpdated. Each init call builds a new client that
        // replaces the old one.
        playStoreBillingClient = BillingClient.newBuilder(activity.applicationContext)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        connectToPlayBillingService()
    }

    /**
     * PlayStoreBillingClient にサービスの接続を試みます。既に成功済みであれば処理をスキップします。
     *
     * @return true if not already connected to the Google Play Service, false otherwise
     */
    private fun connectToPlayBillingService(): Boolean {
        pluginLogger.debug(LOG_TAG, "connectToPlayBillingService")
        // A ready client is left alone. Otherwise startConnection(this) reports back through
        // onBillingSetupFinished or onBillingServiceDisconnected.
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    // ********************************************************************
    // Override BillingClientStateListener
    // ********************************************************************
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // OK sends BillingSupported with an empty payload. Every other code, including
        // BILLING_UNAVAILABLE, sends BillingNotSupported with the debug message; the separate
        // branch only logs the same way.
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                pluginLogger.debug(LOG_TAG, "onBillingSetupFinished successfully")
                UnitySendMessage("BillingSupported", "")
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                pluginLogger.debug(LOG_TAG, billingResult.debugMessage)
                UnitySendMessage("BillingNotSupported", billingResult.debugMessage)
            }
            else -> {
                // These response codes are not expected.
                pluginLogger.debug(LOG_TAG, billingResult.debugMessage)
                UnitySendMessage("BillingNotSupported", billingResult.debugMessage)
            }
        }
    }

    /**
     * Calls the static UnityPlayer.UnitySendMessage(gameObject, method, message) by reflection,
     * always for the IABManager object, and a null parameter becomes an empty string. The method
     * is looked up again on every call. A failure is logged and not rethrown, so callers continue
     * as if the message was sent.
     */
    private fun UnitySendMessage(method: String, parameter: String?) {
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
                .getMethod("UnitySendMessage", String::class.java, String::class.java, String::class.java)
                .invoke(unityPlayerClass, "IABManager", method, parameter ?: "")
        } catch (e: Exception) {
            pluginLogger.information(LOG_TAG, "Could not find UnitySendMessage method. " + e.message)
        }
    }

    /**
     * Called to notify that the connection to the billing service was lost
     */
    override fun onBillingServiceDisconnected() {
        // Reconnects at once; the result of that attempt comes back through
        // onBillingSetupFinished.
        pluginLogger.debug(LOG_TAG, "onBillingServiceDisconnected")
        connectToPlayBillingService()
    }

    // ********************************************************************
    // QueryInventory
    // ********************************************************************
    fun queryInventory(skus: Array<String>, callback: QueryInventoryCallback) {
        // The outcome reaches Unity as QueryInventorySucceeded or QueryInventoryFailed, sent from
        // the chain started below.
        queryInventoryCallback = callback

        pluginLogger.information(LOG_TAG, "queryInventory:" + skus.joinToString())

        querySkuDetailsAsync(skus.toList())
    }

    /**
     * SkuType.INAPPとSkuType.SUBSのSkuDetailsを取得します。<br/>
     * サーバーから返答された結果をpluginクラス内でキャッシュします。<br/>
     *
     * カテゴリーに合わせて {@code SkuDetails} を取得する必要があります。<br/>
     * {@code SkuType.INAPP} を取得し、成功した場合のみサブスクリプションのクエリを放ちます。
     *
     * @param skuList SkuDetails を取得するアイテムIDの配列
     */
    private fun querySkuDetailsAsync(skuList: List<String>) {
        // If init never built a client, only a warning is logged and Unity gets no message.
        if (!::playStoreBillingClient.isInitialized) {
            pluginLogger.warn(LOG_TAG, "PlayStoreBillingClient Is Not Initialized.")
            return
        }

        pluginLogger.debug(LOG_TAG, "querySkuDetailsAsync skuList[${skuList.joinToString()}]")

        // INAPP details are requested first; SUBS are requested only after this request succeeds.
        val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build()

        playStoreBillingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult1, skuDetailsList1 ->
            pluginLogger.debug(LOG_TAG, "querySkuDetailsAsync SkuType.INAPP billingResult1:${billingResult1.responseCode}. skuDetailsList1:$skuDetailsList1")
            // Set on any response, even a failed one, so purchaseProduct will search skus after
            // any completed query.
            hasQueriedInventory = true
            skuDetailsList1?.let {
                // Replaces the cached list; a null list keeps the previous skus.
                skus = it
            }

            when {
                billingResult1.responseCode == BillingResponseCode.OK -> {
                    // isSubscriptionSupported may start a reconnect and return false, in which
                    // case this query skips SUBS.
                    if (isSubscriptionSupported()) {
                        // サブスクリプションのSkuDetailsも取得する
                        val params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.SUBS)
                            .build()

                        playStoreBillingClient.querySkuDetailsAsync(params) { billingResult2, skuDetailsList2 ->
                            pluginLogger.debug(LOG_TAG, "querySkuDetailsAsync SkuType.SUBS billingResult2:${billingResult2.responseCode}. skuDetailsList2:$skuDetailsList2")
                            hasQueriedInventory = true
                            skuDetailsList2?.let {
                                // Appends SUBS to the INAPP entries. For example, 3 INAPP details
                                // and 1 SUBS detail give 4 entries, in that order, in the skus
                                // JSON sent to Unity.
                                skus += it
                            }

                            // fromQuerySkuDetail is true, so processPurchases ends the chain with
                            // QueryInventorySucceeded, which carries both skus and purchases.
                            if (billingResult2.responseCode == BillingResponseCode.OK) {
                                // SKUのクエリに成功したら購入状況を最新にする
                                queryPurchasesAsync(true)
                            } else {
                                // The INAPP details are already stored in skus, but Unity gets
                                // only the failure message.
                                UnitySendMessage("QueryInventoryFailed", billingResult2.debugMessage)
                                pluginLogger.error(LOG_TAG, billingResult2.debugMessage)
                            }
                        }
                    } else {
                        // Without subscription support, skus holds only INAPP details.
                        queryPurchasesAsync(true)
                    }
                }
                else -> {
                    pluginLogger.debug(LOG_TAG, "querySkuDetailsAsync for BillingClient.失敗")
                    // The SUBS query and the purchase refresh are both skipped.
                    UnitySendMessage("QueryInventoryFailed", billingResult1.debugMessage)
                    pluginLogger.error(LOG_TAG, billingResult1.debugMessage)
                }
            }
        }
    }

    // ********************************************************************
    // queryPurchases
    // ********************************************************************
    /**
     * 購入情報を復元する。サーバーから返答された結果をpluginクラス内でキャッシュします。
     * ここでは{@code querySkuDetailsAsync}からの呼び出しと、{@code queryPurchases}からの単体呼び出しがあります。
     * {@code SkuType.INAPP}を取得し、サブスクリプションがサポートされていれば{@code SkuType.SUBS}も取得します。
     *
     * @param fromQuerySkuDetail
     * true: {@code querySkuDetailsAsync()}から呼び出された場合
     * false: 購入情報のみ単体で取得されるための呼び出し場合
     * @param goNext
     * true: processPurchases へ進む false: withConsume を呼び出す
     * @param withConsume goNext が false のときに呼び出される処理
     */
    private fun queryPurchasesAsync(
        fromQuerySkuDetail: Boolean,
        goNext: Boolean = true, //!< true のとき processPurchases へ、false のとき withConsume へ
        withConsume: () -> (Unit) = {}
    ) {
        // Shared by inventory queries, queryPurchases, ITEM_ALREADY_OWNED handling and
        // consumeProduct; they differ only in fromQuerySkuDetail and goNext.
        pluginLogger.debug(LOG_TAG, "queryPurchasesAsync called")

        // Returns before the cache is cleared, so the old cache stays as it was.
        if (!::playStoreBillingClient.isInitialized) {
            pluginLogger.warn(LOG_TAG, "PlayStoreBillingClient Is Not Initialized.")
            return
        }

        // 1. 購入情報のcacheを消しておく
        purchasesResult.clear()

        // The cache is cleared on the caller's thread before this coroutine starts. The query then
        // runs on a new IO scope that no caller waits on.
        CoroutineScope(Job() + Dispatchers.IO).launch {
            var result: PurchasesResult? = playStoreBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP)
            pluginLogger.debug(LOG_TAG, "queryPurchasesAsync INAPP results: ${result?.purchasesList?.size}")
            // INAPP purchases are added to the cache first.
            result?.purchasesList?.apply { purchasesResult.addAll(this) }

            if (isSubscriptionSupported()) {
                // The SUBS query runs in a child launch. join waits for it, so result holds the
                // SUBS list before it is read below.
                val job = CoroutineScope(Job() + Dispatchers.IO).launch {
                    result = playStoreBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
                }
                job.join()
                pluginLogger.debug(LOG_TAG, "queryPurchasesAsync SUBS results: ${result?.purchasesList?.size}")
                result?.purchasesList?.apply { purchasesResult.addAll(this) }
            }

            // goNext true passes the whole refreshed cache to processPurchases. goNext false runs
            // withConsume on this IO coroutine after the cache holds both INAPP and SUBS
            // purchases.
            if (goNext) {
                // 2. 取得した購入情報を処理する
                processPurchases(purchasesResult, fromQuerySkuDetail)
            } else {
                // 2'. 呼び出し元から渡された処理へ進む
                pluginLogger.debug(LOG_TAG, "withComsume() called")
                withConsume()
            }
        }
    }

    /**
     * queryPurchases
     *
     * この処理が走っている関数側ですべての購入のアイテムが取得される。
     *
     * @param callback
     */
    fun queryPurchases(callback: PurchaseCallback) {
        // Used only as a stored reference; the outcome goes to Unity from processPurchases.
        purchaseCallback = callback
        // fromQuerySkuDetail is false, so the refresh ends with PurchaseSucceeded, PurchaseFailed
        // for a pending purchase, or no message.
        queryPurchasesAsync(false)
    }

    // ********************************************************************
    // Purchase
    // ********************************************************************
    /**
     * <p>Launches the billing flow for the given product if it was returned by the inventory query. </p>
     *
     * @param sku          an item to purchase / subscribe to.
     * @param callback     A result callback
     */
    fun purchaseProduct(sku: String, developerPayload: String, callback: PurchaseCallback) {
        purchaseCallback = callback

        // Only a warning; the branch below still decides whether a flow is launched.
        if (!hasQueriedInventory) {
            pluginLogger.warn(LOG_TAG, IABConstants.NOT_QUERY_INVENTORY_ERROR)
        }

        // An already owned SKU is only logged, and the purchase flow still starts.
        getPurchasedProductForSku(sku)?.also {
            pluginLogger.information(
                LOG_TAG,
                "Attempting to purchase an item that has already been purchased. That is probably not good idea: $sku"
            )
        }

        if (hasQueriedInventory) {
            var found = false
            // Uses the first SkuDetails whose SKU matches ignoring case. getActivity()!! throws if
            // Unity has no current activity.
            for (skuDetail in skus) {
                if (skuDetail.sku.equals(sku, true)) {
                    found = true
                    launchBillingFlow(getActivity()!!, skuDetail, developerPayload)
                    break
                }
            }
            // Unity gets no message in this case or in the case below.
            if (!found) {
                pluginLogger.warn(LOG_TAG, "CANNOT fetch sku type due to inventory returned no valid skus.")
            }
        } else {
            pluginLogger.warn(LOG_TAG, "CANNOT fetch sku type due to inventory not being queried .")
        }
    }

    // ********************************************************************
    // Callbacks
    // ********************************************************************
    /**
     * This tells us when the user has purchased (or the purchase is pending).
     * Only possible during the call to launchBillingFlow function.
     *
     * <p>If purchase is OK, the purchases are processed and their signatures are verified. </p>
     *
     * @param billingResult
     * @param purchases
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        pluginLogger.debug(LOG_TAG, "onPurchasesUpdated called:responseCode:${billingResult.responseCode}")

        // Measured against the last handled call, not the last call received.
        val endTime = System.currentTimeMillis()
        pluginLogger.debug(LOG_TAG, "onPurchasesUpdated endTime - beginTime:${endTime - beginTime}")

        // 100ms 以内の連続呼び出しは無視する
        if (endTime - beginTime > 100) {
            // Only handled calls move beginTime. For example, with beginTime 5000, a call at 5080
            // gives 80, is dropped entirely, and leaves beginTime at 5000; a call at 5150 gives
            // 150, is handled, and sets beginTime to 5150.
            beginTime = endTime


            when (billingResult.responseCode) {
                // Refetches owned purchases with fromQuerySkuDetail false, so a verified owned
                // purchase comes back to Unity as PurchaseSucceeded.
                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    pluginLogger.debug(LOG_TAG, billingResult.debugMessage)
                    // 既存の購入を再度フェッチする
                    queryPurchasesAsync(false)
                }

                BillingResponseCode.USER_CANCELED -> {
                    // UnitySendMessage turns the null into an empty payload.
                    UnitySendMessage("PurchaseCancelled", null)
                }

                BillingResponseCode.OK -> {
                    // A null purchase list sends nothing to Unity.
                    purchases?.apply { processPurchases(purchases.toSet(), false) }
                }

                BillingResponseCode.SERVICE_DISCONNECTED -> {
                    // Only reconnects: the purchase is not retried and Unity is not told.
                    connectToPlayBillingService()
                }

                else -> {
                    // Any other code ends the purchase as PurchaseFailed with the library's debug
                    // message.
                    pluginLogger.information(LOG_TAG, billingResult.debugMessage)
                    UnitySendMessage("PurchaseFailed", billingResult.debugMessage)
                }
            }
        }
    }

    /**
     * 購入済みまたは保留中の購入を処理します。
     *
     * 購入リストを反復処理し、保留中のものを処理します。その後、すべての購入情報を、チェックが通った上でキャッシュに追加します。<br>
     *
     * @param purchases queryInventoryから返却された結果
     * @param fromQuerySkuDetail queryInventoryの単独実行: true 復旧処理じの単独実行: false
     */
    internal fun processPurchases(purchases: Set<Purchase>, fromQuerySkuDetail: Boolean) = CoroutineScope(Job() + Dispatchers.IO).launch {
        // Runs on a new IO coroutine; the expression body returns its Job.
        pluginLogger.debug(LOG_TAG, "processPurchases called")
        pluginLogger.debug(LOG_TAG, "processPurchases purchasesResult $purchases")

        val root = JSONObject()
        val purchaseInfoList = JSONArray()
        val productInfoList = JSONArray()

        // Ends up holding the JSON of the last verified purchase, or stays empty if none was
        // verified. The length() test below relies on this.
        var purchaseInfo = JSONObject()

        // With an empty set, root gets no purchases key.
        if (purchases.size > 0) {
            for (purchase in purchases) {
                pluginLogger.debug(LOG_TAG, "processPurchases purchaseState ${purchase.purchaseState}. SKU:${purchase.skus.first()}")
                // このステートだったらOK
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // A purchase with a bad signature is left out of both the JSON and the cache
                    // additions.
                    if (isSignatureValid(purchase)) {
                        // 検証済みの購入の場合のみ、購入情報をキャッシュします。
                        purchasesResult.add(purchase)
                        // Keeps the purchase's own fields and adds the raw originalJson string and
                        // its signature.
                        purchaseInfo = JSONObject(purchase.originalJson)
                            .put("originalJson", purchase.originalJson)
                            .put("signature", purchase.signature)
                        purchaseInfoList.put(purchaseInfo)
                    }
                } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    // Pending purchases are cached but not added to the JSON list.
                    purchasesResult.add(purchase)
                    lastPendingPurchase = purchase
                    pluginLogger.debug(LOG_TAG, "Received a pending purchase of SKU: ${purchase.skus.first()}")
                }
            }
            root.put("purchases", purchaseInfoList)
        }

        // For an inventory query, root gets a skus array built from each SkuDetails originalJson,
        // and QueryInventorySucceeded is sent even with no purchases. Otherwise only one verified
        // purchase is sent as PurchaseSucceeded: if A and B are both verified, whichever the set
        // yields last. If none is verified but a pending purchase has been seen, PurchaseFailed is
        // sent. If neither applies, nothing is sent.
        if (fromQuerySkuDetail) {
            for (skuDetails in skus) {
                pluginLogger.information(LOG_TAG, "商品詳細：${skuDetails.originalJson}")
                productInfoList.put(JSONObject(skuDetails.originalJson))
            }
            root.put("skus", productInfoList)

            // QueryInventory終了
            UnitySendMessage("QueryInventorySucceeded", root.toString())

        } else if (purchaseInfo.length() > 0) {
            // コンシュマブルの消込待ちの商品情報
            UnitySendMessage("PurchaseSucceeded", purchaseInfo.toString())

        } else if (lastPendingPurchase != null) {
            // 購入待ち
            UnitySendMessage("PurchaseFailed", "Received a pending purchase of SKU:" + lastPendingPurchase?.skus?.first())

        }
    }

    /**
     * 購入情報の署名を検証します。
     *
     * @param purchase 署名を検証する購入
     * @return 署名が正しい場合 true
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Checks the raw purchase JSON against its signature with the key stored by init.
        return Security.verifyPurchase(
            Security.BASE_64_ENCODED_PUBLIC_KEY,
            purchase.originalJson,
            purchase.signature
        )
    }

    /**
     * 指定されたクライアントオブジェクトのサブスクリプションがサポートされているかどうかを判定する
     *
     * @return true 端末がサブスクリプションをサポートしている
     */
    internal fun isSubscriptionSupported(): Boolean {
        // Returns false unless the response is OK. SERVICE_DISCONNECTED also starts a reconnect,
        // but the current caller still sees false.
        var succeeded = false
        val featureSupported = playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        when (featureSupported.responseCode) {
            BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
            BillingResponseCode.OK -> succeeded = true
            else -> pluginLogger.warn(LOG_TAG, "isSubscriptionSupported() error: ${featureSupported.debugMessage}")
        }
        return succeeded
    }

    /**
     * BillingClientからサーバーへリクエスト発行をします。
     *
     * @param activity
     * @param skuDetails
     * @param developerPayload
     */
    private fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails, developerPayload: String) {
        // Only the SkuDetails goes into the flow. The purchase result arrives later in
        // onPurchasesUpdated.
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        playStoreBillingClient.launchBillingFlow(activity, flowParams)
    }

    /**
     * Returns {@link Purchase} object for the given Product ID if one exists in the cached purchases.
     *
     * @param sku product ID (compared ignoring case)
     * @return a {@link Purchase} object for the given product ID, or null.
     */
    private fun getPurchasedProductForSku(sku: String): Purchase? {
        // Linear search of the cache. Each purchase is matched by its first SKU only, ignoring
        // case, and the first match wins.
        for (priorPurchase in purchasesResult) {
            priorPurchase.skus.first()?.also {
                if (it.equals(sku, true)) {
                    return priorPurchase
                }
            }
        }
        return null
    }

    // ********************************************************************
    // Consume Part
    // ********************************************************************
    /**
     * 購入済みコンシューマか調べ、コンシューマなら消込を行う
     *
     * @param sku 商品ID
     * @param callback 結果受け取るコンシュムコールバック
     */
    fun consumeProduct(sku: String, callback: ConsumeCallback) {
        // Used only as a stored reference; the outcome goes to Unity as ConsumePurchaseSucceeded
        // or ConsumePurchaseFailed.
        consumeCallback = callback

        pluginLogger.debug(LOG_TAG, "consumeProduct")

        // If the client is missing, the method returns without any Unity message.
        if (!::playStoreBillingClient.isInitialized) {
            pluginLogger.warn(LOG_TAG, "PlayStoreBillingClient Is Not Initialized.")
            return
        }

        // 購入情報を更新
        queryPurchasesAsync(false, false, fun() {
            // 購入情報の消化
            val purchase = getPurchasedProductForSku(sku)
            // Runs on the IO coroutine after the cache refresh. goNext is false, so
            // processPurchases is not called and nothing else is sent. Only a PURCHASED entry is
            // consumed; a pending or missing one gets ConsumePurchaseFailed with the same text.
            if (null != purchase) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    handleConsumablePurchasesAsync(mutableListOf(purchase))
                } else {
                    pluginLogger.information(
                        LOG_TAG,
                        "Attempting to consume an item that has not been purchased. sku: $sku, purchaseState:${purchase.purchaseState}"
                    )

                    UnitySendMessage(
                        "ConsumePurchaseFailed",
                        "$sku: you cannot consume product that has not been purchased or if you have not first queried your inventory to retreive the purchases."
                    )
                }
            } else {
                // purchase is null in this branch, so the logged state is null.
                pluginLogger.information(
                    LOG_TAG,
                    "Attempting to consume an item that has not been purchased. sku: $sku, purchaseState:${purchase?.purchaseState}"
                )

                UnitySendMessage(
                    "ConsumePurchaseFailed",
                    "$sku: you cannot consume product that has not been purchased or if you have not first queried your inventory to retreive the purchases."
                )
            }
        })
    }

    /**
     * コンシュマブルな購入を非同期的に処理し、各アイテムのコンシュマーを呼び出します
     *
     * @param consumables
     */
    private fun handleConsumablePurchasesAsync(consumables: List<Purchase>) {
        // Sends one Unity message per purchase, from that purchase's own callbacks.
        pluginLogger.debug(LOG_TAG, "handleConsumablePurchasesAsync called")

        for (purchase in consumables) {
            pluginLogger.debug(
                LOG_TAG,
                "handleConsumablePurchasesAsync ${purchase.skus.first()}:purchaseState:${purchase.purchaseState}"
            )

            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            playStoreBillingClient.consumeAsync(consumeParams) { billingResult, purchaseToken: String ->
                pluginLogger.debug(
                    LOG_TAG,
                    "responseCode:${billingResult.responseCode},debugMessage:${billingResult.debugMessage}"
                )

                // Removing the purchase from the cache stops getPurchasedProductForSku from
                // finding it until the next refresh.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    if (purchasesResult.contains(purchase)) {
                        pluginLogger.debug(
                            LOG_TAG,
                            "handleConsumablePurchasesAsync:contains:remove:sku: ${purchase.skus.first()},orderId: ${purchase.orderId}"
                        )
                        purchasesResult.remove(purchase)
                    }
                    UnitySendMessage("ConsumePurchaseSucceeded", JSONObject(purchase.originalJson).toString())
                } else {
                    // Any consume failure falls back to acknowledging the purchase. The consume
                    // error text is not sent to Unity; only the acknowledge result is.
                    pluginLogger.debug(
                        LOG_TAG,
                        "acknowledgeNonConsumablePurchasesAsync ${purchase.skus.first()}:purchaseState:${purchase.purchaseState}"
                    )
                    // 消込に失敗したら、処理されてない(=ack)なものだと考えて、こっちを通す前処理
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult: BillingResult ->
                        pluginLogger.debug(
                            LOG_TAG,
                            "responseCode:${billingResult.responseCode},debugMessage:${billingResult.debugMessage}"
                        )
                        // A successful acknowledge also reports ConsumePurchaseSucceeded, so Unity
                        // gets the same message whether the item was consumed or only
                        // acknowledged.
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            // 購入情報キャッシュの中に既存のアイテムが既にキャッシュされている場合、purchasesResultから削除します。
                            if (purchasesResult.contains(purchase)) {
                                purchasesResult.remove(purchase)
                            }
                            // コンシューマが処理されたらリスナーに通知する
                            UnitySendMessage("ConsumePurchaseSucceeded", JSONObject(purchase.originalJson).toString())
                        } else {
                            pluginLogger.debug(
                                LOG_TAG,
                                "acknowledgeNonConsumablePurchasesAsync response is ${billingResult.responseCode}, ${billingResult.debugMessage}"
                            )
                            // Unity gets the acknowledge error message, not the earlier consume
                            // error.
                            UnitySendMessage("ConsumePurchaseFailed", billingResult.debugMessage)
                        }
                    }
                }
            }
        }
    }

    fun useDebugLog(isUseDebugLog: Boolean) {
        // Sets the debug flag through the IABPluginLogger class itself, not through this object's
        // pluginLogger.
        IABPluginLogger.debug = isUseDebugLog
    }

    // region Member Field(Singleton)
    // ********************************************************************
    // Member Field
    // ********************************************************************
    /**
     * {@link BillingClient} へのアクセスを提供します
     */
    internal lateinit var playStoreBillingClient: BillingClient

    /**
     * 取得した購入情報のキャッシュ
     */
    internal val purchasesResult = HashSet<Purchase>()

    /**
     * querySkuDetailsAsync の結果を受け取ったかどうか
     */
    private var hasQueriedInventory = false

    /**
     * スキューリスト
     */
    private var skus: List<SkuDetails> = emptyList()

    /**
     * Unity側 からの、初期化結果を通知するコールバック
     */
    private var initializeCallback: InitializeCallback? = null

    /**
     * Unity側 からの、クエリインベントリの結果を通知するコールバック
     */
    private var queryInventoryCallback: QueryInventoryCallback? = null

    /**
     * Unity側 からの、購入結果を通知するコールバック
     */
    private var purchaseCallback: PurchaseCallback? = null

    /**
     * Unity側 からの、購入済みアイテムの消込結果を通知するコールバック
     */
    private var consumeCallback: ConsumeCallback? = null
    // endregion

}
