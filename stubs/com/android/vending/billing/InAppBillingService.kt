// Stand-in for the Play Store's billing service (a billing service: not rebuilt). It answers unpaid: this account
// owns nothing, and every buy it is asked for ends cancelled on the Play Store's side (BuyActivity).
package com.android.vending.billing

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

open class InAppBillingService(private val context: Context) : IInAppBillingService.Stub() {
    /** What the account owns of a type, each as sku, purchase data and signature. */
    protected open fun owned(type: String): List<Array<String>> = emptyList()

    override fun isBillingSupported(apiVersion: Int, packageName: String, type: String) =
        if (apiVersion in 3..7 && (type == "inapp" || type == "subs")) 0 else 3

    /**
     * Ignores continuationToken and puts no RESPONSE_CODE in the bundle, unlike the Play Store,
     * which includes one; callers that read the code get 0.
     */
    override fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?): Bundle {
        val items = owned(type)
        return Bundle().apply {
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items.mapTo(ArrayList()) { it[0] })
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", items.mapTo(ArrayList()) { it[1] })
            putStringArrayList("INAPP_DATA_SIGNATURE_LIST", items.mapTo(ArrayList()) { it[2] })
        }
    }

    override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?) = Bundle().apply {
        putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, Intent(context, BuyActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * oldSkus and extraParams are ignored, so every variant returns the same buy intent, which
     * ends cancelled.
     */
    override fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String, oldSkus: List<String?>, sku: String, type: String, developerPayload: String?) =
        getBuyIntent(apiVersion, packageName, sku, type, developerPayload)

    override fun getBuyIntentExtraParams(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?, extraParams: Bundle) =
        getBuyIntent(apiVersion, packageName, sku, type, developerPayload)
}

/** The Play Store's buy screen: the user cancels. */
class BuyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED, Intent().putExtra("RESPONSE_CODE", 1))
        finish()
    }
}
