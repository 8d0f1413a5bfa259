/*
 * Holds app-wide billing state in a companion object that onCreate fills. prefs() and refresh()
 * both read context, so they work only after onCreate has run, and the lateinit fields throw if
 * they are read before then.
 */
package lorrito

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import java.lang.ref.WeakReference

/**
 * The application: checks on start whether the user owns the in-app product.
 */
open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        context = WeakReference(this)
        billingManager = BillingManager(this)
    }

    companion object {
        const val ACTION_REFRESH = "lorrito.REFRESH"

        lateinit var context: WeakReference<Context>
        lateinit var billingManager: BillingManager
        /**
         * codes()[3] is 3 (not owned), which stays until a billing check sets another value.
         */
        var billingResponseCode = ResultCodes.codes()[3]

        fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.get())

        /** Tells the app that [billingResponseCode] has changed. */
        fun refresh() {
            LocalBroadcastManager.getInstance(context.get()).sendBroadcast(Intent(ACTION_REFRESH))
        }
    }
}
