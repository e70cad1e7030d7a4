/*
 * Shows an embedded tweet by loading the HTML from widget.data.meta.html into a WebView.
 * newInstance inflates widget_twitter and wraps it in this holder. Construction paints the holder,
 * root and web view with the theme background. Touching them also runs their lazy lookups, and the
 * web view configuration, at construction. Each view is nullable, so a missing id is skipped.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.UiUtils

internal class ArticleTwitterHolder(itemView: View, theme: CosmosUiConfig) :
    ArticleWidgetHolder(itemView, theme) {

    private val twitterHolder:ConstraintLayout? by lazy {
        itemView.findViewById<ConstraintLayout>(R.id.twitter_holder)
    }

    private val twitterRoot:FrameLayout? by lazy {
        itemView.findViewById<FrameLayout>(R.id.twitter_root)
    }

    /**
     * The web view is configured once, with zoom disabled, on first access, which happens during
     * init.
     */
    private val twitterWebView: WebView? by lazy {
        itemView.findViewById<WebView>(R.id.twitter_webview).apply {
            UiUtils.configureWebView(this, zoomEnabled = false)
        }
    }

    init {
        twitterHolder?.setBackgroundColor(theme.colorBackground)
        twitterRoot?.setBackgroundColor(theme.colorBackground)
        twitterWebView?.setBackgroundColor(theme.colorBackground)
    }

    override fun update(widget: ProcessedWidget<*>) {
        // If meta or html is null, nothing loads, and a reused holder keeps its previous page.
        widget.data?.meta?.html?.let {
            // The twitter.com base URL makes relative links in the embed resolve against that
            // origin; no history URL is recorded.
            twitterWebView?.loadDataWithBaseURL("https://twitter.com", it, "text/html", "UTF-8", null)
        }
    }

    companion object {
        /**
         * Inflates without attaching, so the caller decides when the view joins parentView.
         */
        fun createView(parentView: ViewGroup) =
            LayoutInflater.from(parentView.context)
                .inflate(R.layout.widget_twitter, parentView, false)

        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig) =
            ArticleTwitterHolder(createView(parentView), theme)
    }
}
