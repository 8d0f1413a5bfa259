/*
 * Connects to the Play billing service, lists the user's owned in-app items, and turns what it
 * finds into a response code that is stored on App and followed by an App refresh. Construction
 * starts the connection, and a successful setup or purchase update runs queryPurchases.
 * queryPurchases pages through the owned items and looks for one product. It accepts that product
 * locally when a stored bcrypt hash matches its order id; otherwise it posts the receipt and
 * signature to a backend through Retrofit, and PurchaseVerificationCallback reports the answer
 * back through handleResponseCode. launchBillingFlow requests a buy intent with fixed parameters
 * and starts ProxyBillingActivity with it, while the BillingClient is driven directly through a
 * cast to BillingClientHolder.
 */
package lorrito

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.os.RemoteException
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.widget.Toast
import at.favre.lib.crypto.bcrypt.BCrypt
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.util.BillingHelper
import com.android.launcher3.Utilities
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONException
import projekt.launcher.R
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import java.util.Arrays

/**
 * Manages the in-app purchase and verifies it with the backend.
 */
class BillingManager(
    val context: Context
) : BillingEvents, PurchaseUpdates {
    /**
     * Holds the last purchase list seen; both purchase updates and each queryPurchases run
     * overwrite it, and it is null until one of them has run.
     */
    var purchases: List<Purchase>? = null
    /**
     * Built on first use with this object as its purchase listener; every method that needs the
     * client casts it to BillingClientHolder, so the built client must be of that type.
     */
    private val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(context).setListener(this).build()
    }

    /**
     * Retrofit endpoint for server-side validation: it posts a JSON object holding the receipt and
     * signature and expects a body that Gson maps into ValidationResponse.
     */
    private interface BackendInterface {
        @POST("/v1/launcher/validate")
        @Headers("Content-Type: application/json")
        fun validatePurchase(@Body body: JsonObject): Call<ValidationResponse>
    }

    /**
     * Gson fills code from the response JSON, and it stays 0 when the field is absent;
     * PurchaseVerificationCallback compares it with ResultCodes.codes()[8].
     */
    inner class ValidationResponse {
        @JvmField
        var code: Int = 0
        fun getCode(): Int { return code }
    }

    /**
     * Every outcome ends here: the raw code is mapped through billingResponseCodeFor into
     * App.billingResponseCode, and App is refreshed only when the device is online, so an offline
     * result is stored but not yet applied.
     */
    fun handleResponseCode(code: Int) {
        App.billingResponseCode = billingResponseCodeFor(context, code)

        if (Utilities.isOnline(context)) {
            App.refresh()
        }
    }

    /**
     * Connecting at construction means a new BillingManager starts querying purchases as soon as
     * setup reports 0, with no separate call needed.
     */
    init {
        startConnection()
    }

    /**
     * The list is stored first, even on failure, so purchases always reflects the last update;
     * codes 0 and 7 with a non-null list run queryPurchases again instead of using the list passed
     * in here.
     */
    override fun onPurchasesUpdated(resultCode: Int, purchases: List<Purchase>?) {
        this.purchases = purchases

        when (resultCode) {
            0, 7 -> {
                if (purchases != null) {
                    queryPurchases()
                }
            }
            // Code 1 shows the cancelled message, -2 is ignored without a message, and any other
            // code, for example 6, is formatted into the error text.
            1 -> {
                Toast.makeText(context, R.string.iap_cancelled, Toast.LENGTH_LONG).show()
            }
            -2 -> {
            }
            else -> {
                Toast.makeText(context, String.format(context.getString(R.string.iap_error), resultCode), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Only code 0 goes on to the purchase query; the codes 5 and 3 that startConnection reports on
     * failure stop here.
     */
    override fun onSetupFinished(responseCode: Int) {
        if (responseCode == 0) {
            queryPurchases()
        }
    }

    /**
     * Drives the holder's fields by hand. A ready client reports 0 at once and so queries straight
     * away, while state 1 and state 3 both report 5 and never bind.
     */
    fun startConnection() {
        val client = billingClient as BillingClientHolder
        if (client.isReady) {
            BillingHelper.logVerbose("BillingClient", "Service connection is valid. No need to re-initialize.")
            onSetupFinished(0)
            return
        }
        if (client.state == 1) {
            BillingHelper.logWarn("BillingClient", "Client is already in the process of connecting to billing service.")
            onSetupFinished(5)
            return
        }
        if (client.state == 3) {
            BillingHelper.logWarn("BillingClient", "Client was already closed and can't be reused. Please create another instance.")
            onSetupFinished(5)
            return
        }
        // The state is set to 1 before any receiver or bind work, so a second call made while
        // binding takes the state-1 branch above.
        client.state = 1

        val broadcastManager = client.broadcastManager
        val purchasesUpdatedReceiver = broadcastManager.receiver
        val appContext = broadcastManager.context
        val intentFilter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
        // The registered flag keeps the purchases-updated receiver from being registered twice
        // across repeated calls.
        if (!purchasesUpdatedReceiver.registered) {
            appContext.registerReceiver(broadcastManager.receiver, intentFilter)
            purchasesUpdatedReceiver.registered = true
        }

        // The proxy receiver is registered with LocalBroadcastManager for the proxy response
        // action each time setup gets this far.
        val filter = IntentFilter("proxy_activity_response_intent_action")
        LocalBroadcastManager.getInstance(client.context).registerReceiver(client.proxyReceiver, filter)

        BillingHelper.logVerbose("BillingClient", "Starting in-app billing setup.")

        // A new connection object is created for every bind attempt, and it is handed this
        // manager.
        client.connection = client.BillingServiceConnection(this)

        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.`package` = "com.android.vending"

        // Only the first resolved service is tried. It must belong to com.android.vending and have
        // a class name; anything else falls through to the unavailable path below.
        val queryIntentServices = client.context.packageManager.queryIntentServices(serviceIntent, 0)
        if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
            val resolveInfo = queryIntentServices[0]
            if (resolveInfo.serviceInfo != null) {
                val packageName = resolveInfo.serviceInfo!!.packageName
                val className = resolveInfo.serviceInfo!!.name
                if ("com.android.vending" != packageName || className == null) {
                    BillingHelper.logWarn("BillingClient", "The device doesn't have valid Play Store.")
                } else {
                    val serviceComponent = ComponentName(packageName, className)
                    val newIntent = Intent(serviceIntent)
                    newIntent.component = serviceComponent
                    newIntent.putExtra("libraryVersion", "1.1")
                    // A successful bind returns here with the state still 1, so a setup code is
                    // not reported from this method on that path.
                    if (client.context.bindService(newIntent, client.connection, Context.BIND_AUTO_CREATE)) {
                        BillingHelper.logVerbose("BillingClient", "Service was bonded successfully.")
                        return
                    }
                    BillingHelper.logWarn("BillingClient", "Connection to Billing service is blocked.")
                }
            }
        }

        // Every failed path ends here: the state goes back to 0 so a later call can retry, and
        // setup reports 3.
        client.state = 0
        BillingHelper.logVerbose("BillingClient", "Billing service unavailable on device.")
        onSetupFinished(3)
    }

    /**
     * The result is built inside run so each failure can leave early with return@run. Every
     * failure result carries a null list, which then leads to codes()[3] below, the same as an
     * empty list.
     */
    fun queryPurchases() {
        val client = billingClient as BillingClientHolder
        // The decoded value is the item type passed to getPurchases; an empty value gives code 5
        // without calling the service.
        val skuType = decode("jobqq")

        val result = run {
            if (!client.isReady) {
                Purchase.PurchasesResult(-1, null)
            } else if (TextUtils.isEmpty(skuType)) {
                BillingHelper.logWarn("BillingClient", "Please provide a valid SKU type.")
                Purchase.PurchasesResult(5, null)
            } else {
                BillingHelper.logVerbose("BillingClient", "Querying owned items, item type: $skuType; history: false")
                val purchases = ArrayList<Purchase>()
                var nextPageToken: String? = null
                // Pages through owned items. Each call passes the previous continuation token,
                // starting from null, and the loop ends when the bundle's token is empty or
                // missing, with all pages gathered in one list.
                do {
                    try {
                        val ownedItems = client.service.getPurchases(3, client.context.packageName, skuType, nextPageToken)
                        // A null bundle or a non-zero response code from any page discards the
                        // pages already gathered.
                        if (ownedItems == null) {
                            BillingHelper.logWarn("BillingClient", "queryPurchases got null owned items list")
                            return@run Purchase.PurchasesResult(6, null)
                        }
                        val billingResponse = BillingHelper.getResponseCodeFromBundle(ownedItems, "BillingClient")
                        if (billingResponse != 0) {
                            BillingHelper.logWarn("BillingClient", "getPurchases() failed. Response code: $billingResponse")
                            return@run Purchase.PurchasesResult(billingResponse, null)
                        }
                        // All three lists must be present. Data and signature are paired by the
                        // same index i, so their order in the bundle decides which signature goes
                        // with which purchase.
                        if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") && ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                            val ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")
                            val purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
                            val signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST")

                            if (ownedSkus == null) {
                                BillingHelper.logWarn("BillingClient", "Bundle returned from getPurchases() contains null SKUs list.")
                                return@run Purchase.PurchasesResult(6, null)
                            }
                            if (purchaseDataList == null) {
                                BillingHelper.logWarn("BillingClient", "Bundle returned from getPurchases() contains null purchases list.")
                                return@run Purchase.PurchasesResult(6, null)
                            }
                            if (signatureList == null) {
                                BillingHelper.logWarn("BillingClient", "Bundle returned from getPurchases() contains null signatures list.")
                                return@run Purchase.PurchasesResult(6, null)
                            }

                            for (i in purchaseDataList.indices) {
                                val purchaseData = purchaseDataList[i]
                                val signature = signatureList[i]
                                BillingHelper.logVerbose("BillingClient", "Sku is owned: " + ownedSkus[i])
                                try {
                                    val purchase = Purchase(purchaseData, signature)

                                    // The token is read from token with purchaseToken as the
                                    // fallback; an empty value is only logged, and the purchase is
                                    // still kept.
                                    val purchaseToken = purchase.parsedJson.optString("token", purchase.parsedJson.optString("purchaseToken"))

                                    if (TextUtils.isEmpty(purchaseToken)) {
                                        BillingHelper.logWarn("BillingClient", "BUG: empty/null token!")
                                    }

                                    purchases.add(purchase)
                                } catch (ex: JSONException) {
                                    BillingHelper.logWarn("BillingClient", "Got an exception trying to decode the purchase: $ex")
                                    return@run Purchase.PurchasesResult(6, null)
                                }

                            }
                            nextPageToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN")
                            BillingHelper.logVerbose("BillingClient", "Continuation token: $nextPageToken")
                        } else {
                            BillingHelper.logWarn("BillingClient", "Bundle returned from getPurchases() doesn't contain required fields.")
                            return@run Purchase.PurchasesResult(6, null)
                        }
                    } catch (e: RemoteException) {
                        BillingHelper.logWarn("BillingClient", "Got exception trying to get purchases: $e; try to reconnect")
                        return@run Purchase.PurchasesResult(-1, null)
                    }
                } while (!TextUtils.isEmpty(nextPageToken))

                Purchase.PurchasesResult(0, purchases)
            }
        }
        // The field is overwritten with the query's list, so a failed query also clears a list
        // stored earlier by onPurchasesUpdated.
        purchases = result.purchasesList
        if (purchases == null || purchases!!.isEmpty()) {
            handleResponseCode(ResultCodes.codes()[3])
            return
        }

        // Only the first entry whose productId equals the decoded product id is checked, and the
        // method returns after it. If no entry matches, the result is codes()[3].
        for (entry in purchases!!) {
            if (decode("tvqsfnf") == entry.parsedJson.optString("productId")) {
                // When nothing is stored under token_passed, a fixed hash is used in its place,
                // and the order id is checked against that.
                val pw = Utilities.getSuperPrefs(App.context.get()).getString("token_passed", "\$2y\$13\$A.uuKxrRhmniWUcCTuthzO6vV9cJB7y9bFRp9J.Kr6pt0LUwrojz2")
                // A stored hash matching the order id means the purchase was verified before
                val response = BCrypt.verifyer().verify(entry.parsedJson.optString("orderId").toCharArray(), pw!!.toCharArray())

                // On a mismatch the purchase goes to the backend. No code is reported here on that
                // path; the code comes later from PurchaseVerificationCallback.
                if (!response.verified) {
                    val message = JsonObject()
                    message.addProperty("receipt", entry.originalJson)
                    message.addProperty("signature", entry.signature)

                    // A new Retrofit instance and service proxy are built for every verification
                    // request.
                    val retrofit = Retrofit.Builder().baseUrl("https://purchases.example")
                            .addConverterFactory(GsonConverterFactory.create(Gson()))
                            .build()

                    val service = retrofit.create(BackendInterface::class.java)
                    service.validatePurchase(message)
                            .enqueue(PurchaseVerificationCallback(this, entry))
                } else {
                    // A matching hash skips the network entirely and reports codes()[4] at once.
                    handleResponseCode(ResultCodes.codes()[4])
                }

                return
            }
        }

        handleResponseCode(ResultCodes.codes()[3])
    }

    /**
     * Returns 0 once ProxyBillingActivity has been started. Otherwise it returns the error code,
     * which is also passed to client.handleError before returning.
     */
    fun launchBillingFlow(act: Activity): Int {
        val billingParams = BillingFlowParams()

        with (billingParams) {
            sku = "supreme"
            skuType = "inapp"
            oldSku = null
            replaceSkusProration = null
            isSubscriptionUpdate = false
            replaceProrationMode = 0
        }

        // Refreshes owned purchases first; any backend verification started by this call finishes
        // in the background and does not delay the launch.
        queryPurchases()

        val client = billingClient as BillingClientHolder
        val responseCode: Int

        if (!client.isReady) {
            responseCode = -1
            client.handleError(responseCode)
            return responseCode
        }

        val skuToPurchase = billingParams.sku
        val skuTypeInfo = billingParams.skuType

        if (skuToPurchase == null) {
            BillingHelper.logWarn("BillingClient", "Please fix the input params. SKU can't be null.")
            responseCode = 5
            client.handleError(responseCode)
            return responseCode
        }
        if (skuTypeInfo == null) {
            BillingHelper.logWarn("BillingClient", "Please fix the input params. SkuType can't be null.")
            responseCode = 5
            client.handleError(responseCode)
            return responseCode
        }

        // Each of the following capability checks returns -2 when the service lacks a feature that
        // the parameters would need.
        if (skuTypeInfo == "subs" && !client.supportsSubscriptions) {
            BillingHelper.logWarn("BillingClient", "Current client doesn't support subscriptions.")
            responseCode = -2
            client.handleError(responseCode)
            return responseCode
        }

        val oldSkuPurchasePresent = billingParams.oldSku != null
        if (oldSkuPurchasePresent && !client.supportsSubscriptionUpdate) {
            BillingHelper.logWarn("BillingClient", "Current client doesn't support subscriptions update.")
            responseCode = -2
            client.handleError(responseCode)
            return responseCode
        }

        if ((billingParams.isSubscriptionUpdate || billingParams.replaceSkusProration != null || billingParams.replaceProrationMode != 0) && !client.supportsExtraParams) {
            BillingHelper.logWarn("BillingClient", "Current client doesn't support extra params for buy intent.")
            responseCode = -2
            client.handleError(responseCode)
            return responseCode
        }

        try {
            val bundle: Bundle

            BillingHelper.logVerbose("BillingClient", "Constructing buy intent for $skuToPurchase, item type: $skuTypeInfo")
            // Uses the richest buy-intent call the service supports: extra params at API 7 for VR
            // flows or 6 otherwise, replace-SKUs at 5 when an old SKU is set, and plain
            // getBuyIntent at 3 otherwise.
            if (client.supportsExtraParams) {
                val extraParams = client.buildExtras(billingParams)
                extraParams.putString("libraryVersion", "1.1")
                val apiVersion = if (billingParams.vrPurchaseFlow) 7 else 6
                bundle = client.service.getBuyIntentExtraParams(apiVersion, client.context.packageName, skuToPurchase, skuTypeInfo, null, extraParams)
            } else if (oldSkuPurchasePresent) {
                bundle = client.service.getBuyIntentToReplaceSkus(5, client.context.packageName, Arrays.asList(billingParams.oldSku), skuToPurchase, "subs", null)
            } else {
                bundle = client.service.getBuyIntent(3, client.context.packageName, skuToPurchase, skuTypeInfo, null)
            }

            // A non-zero code in the bundle ends the launch with that code before any activity is
            // started.
            val result = BillingHelper.getResponseCodeFromBundle(bundle, "BillingClient")
            if (result != 0) {
                BillingHelper.logWarn("BillingClient", "Unable to buy item, Error response code: $result")
                client.handleError(result)
                return result
            }

            // The PendingIntent taken from the BUY_INTENT extra is passed on unchanged under the
            // same key to ProxyBillingActivity, which the caller's activity starts.
            val intent = Intent(act, ProxyBillingActivity::class.java)
            intent.putExtra("BUY_INTENT", bundle.getParcelable<Parcelable>("BUY_INTENT") as PendingIntent?)
            act.startActivity(intent)
            return 0
        } catch (e: RemoteException) {
            BillingHelper.logWarn("BillingClient", "RemoteException while launching launching replace subscriptions flow: ; for sku: $skuToPurchase; try to reconnect")
        }

        // This point is reached only after a RemoteException, which is reported as -1, the same as
        // a client that is not ready.
        responseCode = -1
        client.handleError(responseCode)
        return responseCode
    }
}
