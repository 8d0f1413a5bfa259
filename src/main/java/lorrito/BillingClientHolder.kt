/*
 * Implements the billing client that the stub Builder returns, and tracks its connection state.
 * BillingServiceConnection receives the Play Store binder, probes which features the service
 * supports, sets state to 2 (ready) or 0, and reports the in-app check to BillingEvents.
 * PurchasesReceiver and handleError both pass their results to the same PurchaseUpdates listener.
 * The service is available only after onServiceConnected has run.
 */
package lorrito

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.util.BillingHelper
import com.android.vending.billing.IInAppBillingService

/**
 * The billing client that [BillingManager] drives: its state, its receivers and the Play Store's billing service.
 */
class BillingClientHolder(val context: Context, private val listener: PurchaseUpdates) : BillingClient() {
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    var state = 0
    /**
     * Set only in onServiceConnected, so reading it before the service connects throws
     * UninitializedPropertyAccessException.
     */
    lateinit var service: IInAppBillingService
    lateinit var connection: BillingServiceConnection
    var supportsSubscriptions = false
    var supportsSubscriptionUpdate = false
    var supportsExtraParams = false
    /**
     * BroadcastManager keeps its own PurchasesReceiver, separate from proxyReceiver, and each
     * receiver has its own registered flag.
     */
    val broadcastManager = BroadcastManager(context.applicationContext)
    val proxyReceiver = PurchasesReceiver()

    override val isReady: Boolean
        get() = state == 2

    /**
     * Reports a failure with no purchase list: for example, handleError(6) becomes
     * onPurchasesUpdated(6, null).
     */
    fun handleError(code: Int) = listener.onPurchasesUpdated(code, null)

    /**
     * Puts only the options that are set into the bundle: a null replaceSkusProration or oldSku
     * and a proration mode of 0 are left out, so params with all defaults give an empty bundle.
     */
    fun buildExtras(params: BillingFlowParams) = Bundle().apply {
        params.replaceSkusProration?.let { putBoolean("replaceSkusProration", it) }
        if (params.replaceProrationMode != 0) putInt("prorationMode", params.replaceProrationMode)
        if (params.isSubscriptionUpdate) putBoolean("subscriptionUpdate", true)
        if (params.vrPurchaseFlow) putBoolean("vr", true)
        params.oldSku?.let { putStringArrayList("skusToReplace", arrayListOf(it)) }
    }

    inner class BroadcastManager(val context: Context) {
        val receiver = PurchasesReceiver()
    }

    /** Turns a broadcast's response code and purchase data into [PurchaseUpdates.onPurchasesUpdated]. */
    inner class PurchasesReceiver : BroadcastReceiver() {
        var registered = false

        /**
         * With no INAPP_PURCHASE_DATA the list is null, and a missing signature becomes an empty
         * string. Purchase parses the data as JSON, so malformed data throws JSONException here.
         * The code comes from BillingHelper: 0 when the extras lack RESPONSE_CODE, 6 when there
         * are no extras.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            val data = extras?.getString("INAPP_PURCHASE_DATA")
            val purchases = data?.let { listOf(Purchase(it, extras.getString("INAPP_DATA_SIGNATURE").orEmpty())) }
            listener.onPurchasesUpdated(BillingHelper.getResponseCodeFromBundle(extras, "BillingClient"), purchases)
        }
    }

    inner class BillingServiceConnection(private val events: BillingEvents) : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = IInAppBillingService.Stub.asInterface(binder)
            val packageName = context.packageName
            // A service call returns 0 when the API version and type are supported. Versions 3, 5
            // and 6 probe subscriptions, subscription updates and extra buy parameters.
            supportsSubscriptions = service.isBillingSupported(3, packageName, "subs") == 0
            supportsSubscriptionUpdate = service.isBillingSupported(5, packageName, "subs") == 0
            supportsExtraParams = service.isBillingSupported(6, packageName, "inapp") == 0
            // Only the in-app check at version 3 decides readiness: a response of 0 gives state 2
            // (isReady is true), and any other response gives 0. The raw response goes to
            // onSetupFinished in both cases.
            val response = service.isBillingSupported(3, packageName, "inapp")
            state = if (response == 0) 2 else 0
            events.onSetupFinished(response)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Goes back to disconnected, so isReady becomes false, while service still holds the
            // old binder.
            state = 0
        }
    }
}
