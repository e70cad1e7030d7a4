/*
 * Starts an auth-related activity and passes email and publication as intent extras under the two
 * keys. genNavAuth builds the intent and gotoAuth launches it.
 */
package com.welvedex.ui.utils

import android.app.Activity
import android.content.Intent

object AuthUtils {
    const val EMAIL_KEY = "email_key"
    const val PUBLICATION_KEY = "publication_key"

    private fun genNavAuth(
        activity: Activity,
        destinationClass: Class<out Activity>,
        email: String? = null,
        publication: String? = null,
    ): Intent {
        return Intent(activity, destinationClass).apply {
            // Null values are left out, so the receiving activity finds no extra rather than a
            // null one.
            email?.let { putExtra(EMAIL_KEY, it) }
            publication?.let { putExtra(PUBLICATION_KEY, it) }
        }
    }

    fun gotoAuth(
        activity: Activity,
        destinationClass: Class<out Activity>,
        email: String? = null,
        publication: String? = null,
    ) = activity.startActivity(genNavAuth(activity, destinationClass, email, publication))
}
