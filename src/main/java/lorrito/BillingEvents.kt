/*
 * Callbacks for setup's response code and for purchase updates, whose list is null when no
 * purchase data came.
 */
package lorrito

import com.android.billingclient.api.Purchase

interface BillingEvents {
    fun onSetupFinished(responseCode: Int)
}

interface PurchaseUpdates {
    fun onPurchasesUpdated(resultCode: Int, purchases: List<Purchase>?)
}
