/*
 * Turns the backend's answer to a purchase validation request into a result code for
 * BillingManager.handleResponseCode. Only a successful HTTP response whose code equals
 * ResultCodes.codes()[8] gets codes()[4]. That case also stores a bcrypt hash of the order id
 * under token_passed, which BillingManager checks so the purchase is not sent again. Every other
 * outcome gives codes()[3] and sets a verification error or failure flag.
 */
package lorrito

import android.util.Log
import at.favre.lib.crypto.bcrypt.BCrypt
import com.android.billingclient.api.Purchase
import com.android.launcher3.Utilities
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PurchaseVerificationCallback(val manager: BillingManager, val purchase: Purchase) : Callback<BillingManager.ValidationResponse> {
    override fun onFailure(call: Call<BillingManager.ValidationResponse>, t: Throwable) {
        val code: Int
        // A call that fails while the device is offline counts as codes()[4], the same as
        // verified, and sets no flag; a failure while online is logged and flagged as an error.
        if (!Utilities.isOnline(manager.context)) {
            code = ResultCodes.codes()[4]
        } else {
            Log.e("b", "fatal error when verifying purchase", t)
            App.prefs().edit().putBoolean("pref_show_verification_error", true).apply()
            code = ResultCodes.codes()[3]
        }

        manager.handleResponseCode(code)
    }

    override fun onResponse(call: Call<BillingManager.ValidationResponse>, response: Response<BillingManager.ValidationResponse>) {
        var code: Int
        if (response.isSuccessful) {
            val body = response.body()
            if (body == null)
            {
                Log.e("b", "fatal error when verifying purchase, response body is null")
                code = ResultCodes.codes()[3]
            }
            else
            {
                // On a match, the order id hash is written with cost 6 and version 2Y into the
                // super prefs that BillingManager reads, and the plain order id goes to the app
                // prefs.
                if (ResultCodes.codes()[8] == body.getCode()) {
                    val prefs = Utilities.getSuperPrefs(App.context.get())

                    // Remember the verified purchase as a hash of its order id
                    prefs.edit().putString("token_passed",
                            BCrypt.with(BCrypt.Version.VERSION_2Y).hashToString(6, purchase.parsedJson.optString("orderId").toCharArray()))
                            .apply()
                    App.prefs().edit().putBoolean("pref_should_be_grateful", true)
                            .putString("pref_order_code", purchase.parsedJson.optString("orderId")).apply()
                    code = ResultCodes.codes()[4]
                }
                else {
                    // A response that parses but carries any other code sets the failed flag
                    // rather than the error flag used for transport and HTTP errors.
                    App.prefs().edit().putBoolean("pref_show_verification_failed", true).apply()
                    code = ResultCodes.codes()[3]
                }
            }
        }
        else {
            // A non-success HTTP status is logged with its status code and handled like a
            // transport failure while online.
            Log.e("b", "fatal error when verifying purchase (" + response.code() + ")")
            App.prefs().edit().putBoolean("pref_show_verification_error", true).apply()
            code = ResultCodes.codes()[3]
        }

        manager.handleResponseCode(code)
    }
}
