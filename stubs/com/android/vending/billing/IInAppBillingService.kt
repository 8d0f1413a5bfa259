// Stand-in for the Play Store's in-app billing service interface: the calls this app makes. Its Stub serves an
// implementation in the same process only; no cross-process proxy is written.
package com.android.vending.billing

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface

interface IInAppBillingService : IInterface {
    fun isBillingSupported(apiVersion: Int, packageName: String, type: String): Int
    fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?): Bundle?
    fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?): Bundle
    fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String, oldSkus: List<String?>, sku: String, type: String, developerPayload: String?): Bundle
    fun getBuyIntentExtraParams(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?, extraParams: Bundle): Bundle

    abstract class Stub : Binder(), IInAppBillingService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"

            /**
             * A binder with no local interface makes this cast throw, whereas AIDL's generated
             * asInterface returns a proxy.
             */
            fun asInterface(binder: IBinder) = binder.queryLocalInterface(DESCRIPTOR) as IInAppBillingService
        }
    }
}
