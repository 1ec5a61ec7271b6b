package jp.co.zenvanex.iabplugin

/** Unity側から渡される初期化結果のコールバック。結果は UnitySendMessage で届きます。 */
interface InitializeCallback

/** Unity側から渡されるクエリインベントリのコールバック */
interface QueryInventoryCallback

/** Unity側から渡される購入結果のコールバック */
interface PurchaseCallback

/** Unity側から渡される消込結果のコールバック */
interface ConsumeCallback
