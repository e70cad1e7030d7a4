package com.galravan.sdk.ui.utils

import android.app.Activity

/** Sign-in from the SDK screens, through the app's own AuthUtils. */
object AuthUtils {
    fun gotoAuth(activity: Activity, destinationClass: Class<out Activity>) =
        com.welvedex.ui.utils.AuthUtils.gotoAuth(activity, destinationClass)
}
