package com.galravan.sdk.ui.utils

import android.app.Activity
import android.content.Intent

/** Sign-in from the SDK screens: opens the app's sign-in activity. */
object AuthUtils {
    fun gotoAuth(activity: Activity, destinationClass: Class<out Activity>) =
        activity.startActivity(Intent(activity, destinationClass))
}
