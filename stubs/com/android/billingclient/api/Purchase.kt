// Stand-in for the Play Billing Library 1.1's Purchase: a purchase's JSON data and its signature.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    val parsedJson = JSONObject(originalJson)

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}
