/*
 * Before App.onCreate builds the billing manager, registers a Play Store service component with
 * its bind intent filter and makes Robolectric bind to an InAppBillingService. That service's
 * owned() returns the shared list for one purchase type and nothing for the others. The list is a
 * static field, so it is cleared first to keep entries from leaking between tests. super.onCreate
 * must come last so the fake service is in place when App builds the billing manager.
 */
package lorrito

import android.content.ComponentName
import android.content.IntentFilter
import com.android.vending.billing.InAppBillingService
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of the start, picked up by Robolectric for [App]: a device whose Play Store billing service is the
 * stand-in, which owns what a test puts in [owned] (of the type the app asks for), before [App] starts.
 */
class TestApp : App() {
    override fun onCreate() {
        owned.clear()
        val playStore = ComponentName("com.android.vending", InAppBillingService::class.java.name)
        shadowOf(packageManager).addServiceIfNotPresent(playStore)
        shadowOf(packageManager).addIntentFilterForService(playStore, IntentFilter("com.android.vending.billing.InAppBillingService.BIND"))
        shadowOf(this).setComponentNameAndServiceForBindService(playStore, object : InAppBillingService(this@TestApp) {
            override fun owned(type: String) = if (type == decode("jobqq")) owned else emptyList()
        })
        super.onCreate()
    }

    companion object {
        val owned = ArrayList<Array<String>>()
    }
}
