/*
 * Robolectric tests of the purchase check and the buy flow against TestApp's fake Play Store. Each
 * test seeds owned purchases, feeds canned backend verdicts to PurchaseVerificationCallback, or
 * sends Play Store broadcasts. It then checks App.billingResponseCode, preferences and toasts. The
 * service connection is delivered on the main looper, so tests that need a ready client call
 * idle() first; the test that skips it gets -1 from launchBillingFlow.
 */
package lorrito

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import at.favre.lib.crypto.bcrypt.BCrypt
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.android.launcher3.Utilities
import com.android.vending.billing.BuyActivity
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import projekt.launcher.R
import retrofit2.Call
import retrofit2.Response
import retrofit2.mock.Calls
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val codes = ResultCodes.codes()
    private val orderId = "GPA.1234"
    /**
     * Purchase JSON whose orderId must match the stored hash and pref_order_code; its productId is
     * the one the app checks for.
     */
    private val product = """{"orderId":"$orderId","productId":"${decode("tvqsfnf")}","purchaseToken":"token"}"""

    /**
     * Runs everything queued on the main looper, including the service connection, purchase
     * queries and broadcast delivery.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Appends to the fake service's owned list, which TestApp returns only for the purchase type
     * the app asks for.
     */
    private fun own(sku: String, data: String) = TestApp.owned.add(arrayOf(sku, data, "signature"))

    /**
     * Retrofit-mock's canned calls invoke the callback synchronously on enqueue, so a test can
     * assert the result on the next line.
     */
    private fun verdict(call: Call<BillingManager.ValidationResponse>) =
        call.enqueue(PurchaseVerificationCallback(App.billingManager, Purchase(product, "signature")))

    private fun backendCode(code: Int) = App.billingManager.ValidationResponse().apply { this.code = code }

    /**
     * The expected toast text, for example error(6) is iap_error formatted with 6.
     */
    private fun error(code: Int) = String.format(app.getString(R.string.iap_error), code)

    /** The start, also what the README runs: the unpaid Play Store owns nothing, so the app is told "not owned". */
    @Test
    fun start() {
        var refreshed = false
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { refreshed = true }
        }, IntentFilter(App.ACTION_REFRESH))
        // Preset to owned, so the assertion below shows that the first query moved the code to not
        // owned and sent the refresh broadcast.
        App.billingResponseCode = codes[4]
        idle()
        // Prints the state for a manual run; the assertions do not depend on it.
        println("billingResponseCode=${App.billingResponseCode} prefs=${App.prefs().all} superPrefs=${Utilities.getSuperPrefs(app).all}")
        assertEquals(codes[3], App.billingResponseCode)
        assertTrue(refreshed)
    }

    @Test
    fun `a valid verdict is stored so that the next check says owned without asking the backend`() {
        idle()
        own("other", """{"orderId":"GPA.9","productId":"other"}""")
        own(decode("tvqsfnf"), product)
        verdict(Calls.response(Response.success(backendCode(codes[8]))))
        // The backend accepted, so the order id is stored only as a bcrypt hash in super_prefs,
        // and that hash is checked here with the same library.
        val hash = Utilities.getSuperPrefs(app).getString("token_passed", null)!!
        assertTrue(BCrypt.verifyer().verify(orderId.toCharArray(), hash.toCharArray()).verified)
        assertTrue(App.prefs().getBoolean("pref_should_be_grateful", false))
        assertEquals(orderId, App.prefs().getString("pref_order_code", null))
        assertEquals(codes[4], App.billingResponseCode)

        // Nothing feeds a backend answer here, so the owned result can only come from what the
        // verdict stored.
        App.billingResponseCode = codes[3]
        App.billingManager.queryPurchases()
        assertEquals(codes[4], App.billingResponseCode)
    }

    @Test
    fun `an unverified purchase goes to the backend, which can't be reached`() {
        idle()
        own(decode("tvqsfnf"), product)
        App.billingResponseCode = codes[4]
        App.billingManager.queryPurchases()
        // The backend answer arrives asynchronously, so the test polls for up to 20 seconds for
        // the code to leave owned. If it is still codes[4] at the deadline, the assertions below
        // fail.
        val deadline = System.currentTimeMillis() + 20000
        while (App.billingResponseCode == codes[4] && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertTrue(App.prefs().getBoolean("pref_show_verification_error", false))
        assertEquals(codes[3], App.billingResponseCode)
    }

    @Test
    fun `malformed purchase data or another product is not owned`() {
        idle()
        // Unparseable data must leave the product not owned without the query throwing.
        own(decode("tvqsfnf"), "{not json")
        App.billingResponseCode = codes[4]
        App.billingManager.queryPurchases()
        assertEquals(codes[3], App.billingResponseCode)

        // Cleared so that only the other product is owned in the second half.
        TestApp.owned.clear()
        own("other", """{"orderId":"GPA.9","productId":"other"}""")
        App.billingResponseCode = codes[4]
        App.billingManager.queryPurchases()
        assertEquals(codes[3], App.billingResponseCode)
    }

    @Test
    fun `verdicts other than valid leave the product not owned`() {
        // A verdict other than codes[8] sets the failed flag. A null body and then a 500 must also
        // end not owned, and the 500 must set the error flag and store no hash.
        verdict(Calls.response(Response.success(backendCode(codes[3]))))
        assertTrue(App.prefs().getBoolean("pref_show_verification_failed", false))
        assertEquals(codes[3], App.billingResponseCode)

        App.billingResponseCode = codes[4]
        verdict(Calls.response(Response.success(null)))
        assertEquals(codes[3], App.billingResponseCode)

        App.billingResponseCode = codes[4]
        verdict(Calls.response(Response.error(500, ResponseBody.create(null, ""))))
        assertTrue(App.prefs().getBoolean("pref_show_verification_error", false))
        assertEquals(codes[3], App.billingResponseCode)
        assertNull(Utilities.getSuperPrefs(app).getString("token_passed", null))
    }

    @Test
    fun `a backend failure while offline counts as owned`() {
        // With no active network info the device reads as offline when the call fails.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        verdict(Calls.failure(IOException("offline")))
        assertEquals(codes[4], App.billingResponseCode)
        assertFalse(App.prefs().getBoolean("pref_show_verification_error", false))
    }

    @Test
    fun `buying runs the Play Store's buy intent and its cancelled answer shows iap_cancelled`() {
        idle()
        // setup() takes the activity through resume. Once the client is ready, launchBillingFlow
        // returns 0.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(0, App.billingManager.launchBillingFlow(activity))
        // Building the started ProxyBillingActivity runs its onCreate, which starts the fake buy
        // intent for result.
        val proxy = Robolectric.buildActivity(ProxyBillingActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val buyIntent = shadowOf(proxy).nextStartedActivityForResult.intent
        val buy = Robolectric.buildActivity(BuyActivity::class.java, buyIntent).setup().get()
        // Hands BuyActivity's cancelled result (RESPONSE_CODE 1) back to the proxy, which
        // rebroadcasts it; the client then shows iap_cancelled.
        shadowOf(proxy).receiveResult(buyIntent, shadowOf(buy).resultCode, shadowOf(buy).resultIntent)
        idle()
        assertEquals(app.getString(R.string.iap_cancelled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `buying before the client is ready fails with iap_error`() {
        // The looper is not idled, so the connection has not been delivered and the client is not
        // ready.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        assertEquals(-1, App.billingManager.launchBillingFlow(activity))
        assertEquals(error(-1), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `purchase updates from the Play Store`() {
        idle()
        // A global PURCHASES_UPDATED broadcast with code 6 reaches the client's receiver and ends
        // as an iap_error toast.
        app.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 6))
        idle()
        assertEquals(error(6), ShadowToast.getTextOfLatestToast())

        app.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", -2))
        idle()
        // Code -2 shows no further toast, so the count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount())

        App.billingResponseCode = codes[4]
        // With no RESPONSE_CODE the code reads as 0 (OK), yet the product must end up not owned.
        app.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("INAPP_PURCHASE_DATA", product))
        idle()
        assertEquals(codes[3], App.billingResponseCode)
    }
}
