/*
 * Shows a web-based markets widget in an article row, driven by the article's first company
 * symbol. update hides the view or builds a URL from a string resource plus that symbol.
 * updateHtmlWidget then styles the lazily configured view and loads the URL. The same view is
 * exposed as onlineView.
 */
package com.galravan.sdk.ui.viewholder

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils

class ArticleMarketsHolder(
    itemView: View,
    theme: CosmosUiConfig,
    openAppWithPredefinedIntent: Boolean = false
) : ArticleHolder(itemView, theme), OnlineSensitiveViewHolder {
    companion object {
        val LOG_TAG: String by lazy { WebWrapperHolder::class.java.simpleName }

        fun createView(parentView: ViewGroup): View = LayoutInflater.from(parentView.context).inflate(
            R.layout.widget_markets_webview,
            parentView, false
        )

        /**
         * The flag is not passed here, so holders made by this factory use the default of false.
         */
        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig): ArticleMarketsHolder {
            return ArticleMarketsHolder(createView(parentView), theme)
        }
    }

    /**
     * Lookup and configuration run once, on first access; the value kept is whatever
     * UiUtils.configureWebView returns.
     */
    protected val webview by lazy {
        val webv: WebView = itemView.findViewById(R.id.web_widget)
        webv.isVerticalScrollBarEnabled = true
        UiUtils.configureWebView(webv, openAppWithPredefinedIntent = openAppWithPredefinedIntent)
    }

    override val onlineView: View get() = webview

    override fun update(article: CosmosArticle?, listInfo: CosmosArticleListInfo?) {
        val companies = article?.companies
        // A null article, null list or empty list all hide the view, so an earlier page does not
        // stay visible.
        if (companies.isNullOrEmpty()) {
            webview.visibility = View.GONE
        } else {
            webview.visibility = View.VISIBLE
            // Only the first company is shown.
            val company = companies.first()
            // The symbol is appended with no separator, so symbol XYZ yields the base string
            // immediately followed by XYZ.
            val url = itemView.context.getString(R.string.markets_widget_base_url) + company.symbol
            updateHtmlWidget(url)
        }
    }

    fun updateHtmlWidget(url: String?) {
        // A null or empty URL leaves the current page and styling as they were.
        if (url.isNullOrEmpty()) {
            return
        }

        webview.setBackgroundColor(Color.TRANSPARENT)
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        webview.loadUrl(url)
    }
}
