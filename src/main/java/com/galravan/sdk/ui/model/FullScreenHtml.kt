package com.galravan.sdk.ui.model

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton

/**
 * An HTML widget that is only shown full screen (a puzzle or a live blog). In the article it
 * stands as its placeholder image and a button that opens it.
 */
class FullScreenHtml private constructor(val host: String) {

    /** Shows the placeholder and the button in place of the inline web view. */
    fun setView(puzzleView: ImageView, button: MaterialButton?, offlineLayout: ConstraintLayout) {
        puzzleView.visibility = View.VISIBLE
        button?.visibility = View.VISIBLE
        // Opening needs the network, which the button checks itself, so no offline overlay.
        offlineLayout.visibility = View.GONE
    }

    companion object {
        /** The hosts whose embeds only work full screen; ArticleAdapter skips their overlay too. */
        private val FULL_SCREEN_HOSTS = listOf("amuselabs.com", "v.24liveblog.com")

        /** Null for HTML that is shown inline. */
        fun newInstance(htmlBody: String): FullScreenHtml? =
            FULL_SCREEN_HOSTS.firstOrNull { htmlBody.contains(it) }?.let { FullScreenHtml(it) }
    }
}
