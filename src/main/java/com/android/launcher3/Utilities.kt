/*
 * Two helpers: a network check that is true only when an active network reports connected, and the
 * private "super_prefs" preferences file.
 */
package com.android.launcher3

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager

object Utilities {
    fun isOnline(context: Context): Boolean {
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return network != null && network.isConnected
    }

    /**
     * A null context throws at the !! rather than returning null.
     */
    fun getSuperPrefs(context: Context?): SharedPreferences =
        context!!.getSharedPreferences("super_prefs", Context.MODE_PRIVATE)
}
