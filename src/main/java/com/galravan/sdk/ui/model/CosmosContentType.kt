package com.galravan.sdk.ui.model

import android.view.View
import android.widget.ImageView
import com.galravan.sdk.ui.R

/** The access level of an article ("premium", "registration" or free) and its lock icon. */
class CosmosContentType private constructor(val contentType: String) {

    /** Shows the lock of a premium or registration article, and hides it for any other. */
    fun setLockView(view: ImageView) {
        val icon = when (contentType) {
            PREMIUM -> R.drawable.ic_lock_premium
            REGISTRATION -> R.drawable.ic_lock_registration
            else -> null
        }
        if (icon != null) {
            view.setImageResource(icon)
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    companion object {
        const val PREMIUM = "premium"
        const val REGISTRATION = "registration"

        fun newInstance(contentType: String) = CosmosContentType(contentType)
    }
}
