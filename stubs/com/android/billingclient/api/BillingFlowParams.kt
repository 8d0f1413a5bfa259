// Stand-in for the Play Billing Library 1.1's BillingFlowParams: what a purchase flow asks for.
package com.android.billingclient.api

/**
 * Mutable, unlike the library's builder-built params.
 */
class BillingFlowParams {
    var sku: String? = null
    var skuType: String? = null
    var oldSku: String? = null
    var replaceSkusProration: Boolean? = null
    var isSubscriptionUpdate = false
    var replaceProrationMode = 0
    var vrPurchaseFlow = false
}
