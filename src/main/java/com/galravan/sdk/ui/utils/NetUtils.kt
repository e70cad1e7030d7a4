package com.galravan.sdk.ui.utils

import android.content.Context

/** Connectivity for the SDK views, through the app's own NetUtils. */
object NetUtils {
    fun isOnline(context: Context): Boolean = com.welvedex.ui.utils.NetUtils.isOnline(context)
}
