package com.galravan.sdk.ui.utils

import android.content.Context
import android.net.ConnectivityManager

object NetUtils {

    /** Whether the device has a connected network right now. */
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
