// Stand-in for the Play Billing Library 1.1's BillingClient, which no registry here serves: only what this app calls.
package com.android.billingclient.api

import android.content.Context
import lorrito.BillingClientHolder
import lorrito.PurchaseUpdates

abstract class BillingClient {
    abstract val isReady: Boolean

    class Builder(private val context: Context) {
        private lateinit var listener: PurchaseUpdates

        fun setListener(listener: PurchaseUpdates) = apply { this.listener = listener }

        /**
         * An unset listener throws UninitializedPropertyAccessException here; the library throws
         * IllegalArgumentException.
         */
        fun build(): BillingClient = BillingClientHolder(context, listener)
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}
