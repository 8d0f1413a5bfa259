// Stand-in for the Play Billing Library 1.1's BillingHelper: logging and reading the Play Store's response code.
package com.android.billingclient.util

import android.os.Bundle
import android.util.Log

object BillingHelper {
    fun logVerbose(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun logWarn(tag: String, message: String) {
        Log.w(tag, message)
    }

    /** The bundle's RESPONSE_CODE; none means OK, no bundle an error (6). */
    fun getResponseCodeFromBundle(bundle: Bundle?, tag: String): Int {
        if (bundle == null) {
            logWarn(tag, "The Play Store answered without a bundle.")
            return 6
        }
        // A Long RESPONSE_CODE reads as 0 here, whereas the library converts Longs.
        return bundle.getInt("RESPONSE_CODE", 0)
    }
}
