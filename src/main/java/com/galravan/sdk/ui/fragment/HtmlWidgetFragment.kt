package com.galravan.sdk.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.galravan.sdk.core.model.CosmosArticleWidgetData
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils

/** An HTML widget (a puzzle, a live blog, a magazine) shown over the whole screen. */
class HtmlWidgetFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val theme: CosmosUiConfig = args.getParcelable(KEY_THEME) ?: UiUtils.getDefaultUiConfig()
        val webView = UiUtils.configureWebView(
            WebView(inflater.context),
            zoomEnabled = args.getBoolean(KEY_ZOOM),
            contactWebview = args.getBoolean(KEY_CONTACT)
        ).apply {
            setBackgroundColor(theme.colorBackground)
            val html = args.getString(KEY_HTML) ?: ""
            val url = args.getString(KEY_URL)
            // Protocol-relative sources need a scheme, as in the inline widget.
            loadDataWithBaseURL(url, html.replace("src=\"//", "src=\"https://"), "text/html", "UTF-8", null)
        }
        return FrameLayout(inflater.context).apply {
            setBackgroundColor(theme.colorBackground)
            // Shown over the article, so touches must not reach it.
            isClickable = true
            addView(webView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
    }

    companion object {
        val TAG: String by lazy { HtmlWidgetFragment::class.java.simpleName }

        private const val KEY_HTML = "html_widget_html"
        private const val KEY_URL = "html_widget_url"
        private const val KEY_THEME = "html_widget_theme"
        private const val KEY_CONTACT = "html_widget_contact"
        private const val KEY_ZOOM = "html_widget_zoom"

        /**
         * The widget's HTML (meta.html before html) on its provider's address. Links leave for
         * whichever app takes them with contactWebview; zoomEnabled lets the user zoom.
         */
        fun newInstance(
            data: CosmosArticleWidgetData,
            theme: CosmosUiConfig,
            contactWebview: Boolean = false,
            zoomEnabled: Boolean = false
        ) = HtmlWidgetFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_HTML, data.meta?.html ?: data.html)
                putString(KEY_URL, data.meta?.provider_url ?: data.meta?.url)
                putParcelable(KEY_THEME, theme)
                putBoolean(KEY_CONTACT, contactWebview)
                putBoolean(KEY_ZOOM, zoomEnabled)
            }
        }
    }
}
