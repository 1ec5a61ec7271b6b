/*
 * Holds the warning for purchasing before queryInventory has been called.
 */
package jp.co.zenvanex.iabplugin

object IABConstants {
    /** queryInventory の前に購入しようとした時の警告 */
    const val NOT_QUERY_INVENTORY_ERROR = "You must call queryInventory before purchasing a product."
}
