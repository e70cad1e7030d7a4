/*
 * Displays an article widget's GIF by loading its address into a WebView. The WebView is looked up
 * and configured lazily on first access, either through `onlineView` for OnlineSensitiveViewHolder
 * or through `update`. `update` prefers `embed_url` over `url` and loads nothing when neither is
 * present. Construction paints the background and container with the theme's background color.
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
import timber.log.Timber

class ArticleGifHolder(itemView: View, theme: CosmosUiConfig) : ArticleWidgetHolder(itemView, theme), OnlineSensitiveViewHolder {
    override val onlineView: View
        get() = webview

    companion object {
        val LOG_TAG by lazy { WebWrapperHolder::class.java.simpleName }

        fun createView(parentView: ViewGroup): View {
            return LayoutInflater.from(parentView.context)
                    .inflate(R.layout.widget_web_gif, parentView, false)
        }

        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig): ArticleGifHolder {
            return ArticleGifHolder(createView(parentView), theme)
        }
    }

    /**
     * Nullable lazy lookups; if either view is absent from the layout, the safe calls in `init`
     * skip coloring it.
     */
    private val webContainer: FrameLayout? by lazy {
        itemView.findViewById<FrameLayout>(R.id.web_container)
    }
    private val webBackground: ConstraintLayout? by lazy {
        itemView.findViewById<ConstraintLayout>(R.id.web_background)
    }

    init {
        webBackground?.setBackgroundColor(theme.colorBackground)
        webContainer?.setBackgroundColor(theme.colorBackground)
    }

    /**
     * The stored value is whatever UiUtils.configureWebView returns, not the looked-up view
     * itself.
     */
    private val webview by lazy {
        itemView.findViewById<WebView>(R.id.web_widget).let {
            it.isVerticalScrollBarEnabled = true
            UiUtils.configureWebView(it)
        }
    }

    override fun update(widget: ProcessedWidget<*>) {
        val gif = widget.data?.gif
        // Example: embed_url null and url set loads url; both null loads nothing and leaves
        // earlier content in place.
        val html = gif?.embed_url ?: gif?.url
        if (gif != null && html != null) {
            updateGif(html)
        }
    }

    /**
     * The first call here forces the lazy WebView lookup and configuration before loading.
     */
    private fun updateGif(html: String) {
        Timber.d("html Before edit: " + "$")
        webview.loadUrl(html)
    }
}
