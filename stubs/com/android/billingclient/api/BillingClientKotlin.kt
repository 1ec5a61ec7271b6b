/* Stand-in for Google Play Billing's Kotlin extensions (billing-ktx). */
package com.android.billingclient.api

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

/** The purchases the store holds for [skuType]. */
suspend fun BillingClient.queryPurchasesAsync(skuType: String): PurchasesResult =
    PurchasesResult(BillingClient.result(BillingClient.BillingResponseCode.OK, ""), queryPurchases(skuType))
