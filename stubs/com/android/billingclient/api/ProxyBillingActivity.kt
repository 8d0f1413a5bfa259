// Stand-in for the Play Billing Library 1.1's ProxyBillingActivity: runs the Play Store's buy intent and
// hands its answer back through a local broadcast.
package com.android.billingclient.api

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager

class ProxyBillingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val buyIntent = intent.getParcelableExtra<PendingIntent>("BUY_INTENT")!!
            startIntentSenderForResult(buyIntent.intentSender, 100, Intent(), 0, 0, 0)
        }
    }

    /**
     * Ignores requestCode and resultCode and forwards only data's extras; the library checks the
     * request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val answer = Intent("proxy_activity_response_intent_action")
        data?.extras?.let { answer.putExtras(it) }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer)
        finish()
    }
}
