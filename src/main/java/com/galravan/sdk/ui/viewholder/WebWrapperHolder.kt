/*
 * Shows a widget's HTML inside a list item's WebView, or, for HTML that FullScreenHtml recognises,
 * a preview whose button opens the content as a full-screen fragment. update reads the HTML, base
 * URL and click URL from the widget, chooses one of the two paths, and then sets up tap handling
 * on the WebView. Every view reference is looked up lazily, but init forces each lookup at
 * construction to apply the theme background colour.
 */
package com.galravan.sdk.ui.viewholder

import android.annotation.SuppressLint
import android.util.Base64
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.fragment.EmptyStateFragment
import com.galravan.sdk.ui.fragment.HtmlWidgetFragment
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.FullScreenHtml
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.NetUtils
import com.galravan.sdk.ui.utils.UiUtils
import com.google.android.material.button.MaterialButton
import timber.log.Timber

open class WebWrapperHolder(
    itemView: View,
    theme: CosmosUiConfig,
    openAppWithPredefinedIntent: Boolean = false,
    private val showCustomNoInternet : Boolean = false
) : ArticleWidgetHolder(itemView, theme), OnlineSensitiveViewHolder {

    companion object {

        /**
         * Computed on first use from the runtime class, so a subclass instance still reports this
         * class's simple name.
         */
        val LOG_TAG: String by lazy { WebWrapperHolder::class.java.simpleName }

        fun createView(parentView: ViewGroup) =
            LayoutInflater.from(parentView.context).inflate(R.layout.widget_web_wrapper, parentView, false)

        /**
         * openAppWithPredefinedIntent keeps its default of false here.
         */
        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig, showCustomNoInternet : Boolean) =
            WebWrapperHolder(createView(parentView), theme, showCustomNoInternet = showCustomNoInternet)

        /**
         * Milliseconds, compared with the gap between ACTION_DOWN and ACTION_UP in manageClick.
         */
        private const val MAX_CLICK_DURATION = 200
    }

    protected val webview: WebView by lazy {
        itemView.findViewById<WebView>(R.id.web_widget).run {
            isVerticalScrollBarEnabled = true
            // run returns its last expression, so the lazy value is whatever configureWebView
            // returns, not the result of findViewById directly.
            UiUtils.configureWebView(this, contactWebview = openAppWithPredefinedIntent)
        }
    }

    protected val button: MaterialButton? by lazy {
        createButton(itemView, theme)
    }
    private val webContainer: FrameLayout? by lazy {
        itemView.findViewById(R.id.web_container)
    }

    private val webWidgetHolder: ConstraintLayout? by lazy {
        itemView.findViewById(R.id.web_widget_holder)
    }

    private val htmlContainer: ConstraintLayout? by lazy {
        createHtmlContainer(itemView)
    }

    private val htmlRoot: FrameLayout? by lazy {
        createHtmlRoot(itemView)
    }

    init {
        webview.setBackgroundColor(theme.colorBackground)
        webContainer?.setBackgroundColor(theme.colorBackground)
        webWidgetHolder?.setBackgroundColor(theme.colorBackground)
        htmlContainer?.setBackgroundColor(theme.colorBackground)
        htmlRoot?.setBackgroundColor(theme.colorBackground)
    }

    override fun getOfflineView(itemView: View): View? = super.getOfflineView(itemView)
    override fun hideOfflineView(itemView: View) = super.hideOfflineView(itemView)
    override fun showOfflineView(itemView: View, text: String, offlineClickListener : OnClickListener<Boolean>) = super.showOfflineView(itemView, text,offlineClickListener)

    /**
     * Returns the WebView as this holder's online content.
     */
    override val onlineView: View get() = webview

    override fun update(widget: ProcessedWidget<*>) {
        val data = widget.data
        val meta = data?.meta
        // HTML from meta wins over HTML on the data itself, and provider_url wins over url as the
        // base URL.
        val htmlBody = meta?.html ?: data?.html
        val url = meta?.provider_url ?: meta?.url
        Timber.d("update: html = $htmlBody, url = $url")
        // When there is no HTML, nothing is loaded, but click handling below is still set up.
        if (!htmlBody.isNullOrEmpty()) {
            val fullScreenHtml = FullScreenHtml.newInstance(htmlBody)
            // A null result means the HTML is not a full-screen kind, so it is rendered inline
            // instead.
            if (fullScreenHtml != null) {
                updateFullScreenHtmlWidget(widget, fullScreenHtml)
            } else {
                Timber.d("Not crossword and htmlBody: ${htmlBody}")
                updateHtmlWidget(url, htmlBody)
            }
        }
        // Uses meta.url only, so a widget with just a provider_url gets no click handling.
        manageClick(meta?.url)
    }

    private fun updateFullScreenHtmlWidget(widget: ProcessedWidget<*>, fullScreenHtml: FullScreenHtml) {
        val puzzleView : ImageView = itemView.findViewById(R.id.puzzle_view)
        val layoutOffline : ConstraintLayout = itemView.findViewById(R.id.offline_widget)
        fullScreenHtml.setView(puzzleView,button,layoutOffline)
        // The string is resolved once, outside the listener, and reused on every click.
        val emptyStateNoInternetMsg = itemView.context.getString(R.string.empty_state_no_internet_msg)
        button?.setOnClickListener { _ ->
            val data = widget.data
            if (data != null) {
                button?.visibility = View.VISIBLE
                // Connectivity is checked at click time, so the same button opens either the HTML
                // fragment or the no-internet empty state.
                val fragment: Fragment? = if (NetUtils.isOnline(itemView.context)) {
                    HtmlWidgetFragment.newInstance(
                        data,
                        theme
                    )
                } else {
                    EmptyStateFragment.newInstance(
                        emptyStateHeader = emptyStateNoInternetMsg,
                        customNoInternet = showCustomNoInternet,
                        theme = theme
                    )

                }
                // The item view's context must be an AppCompatActivity; the cast throws otherwise.
                val fragmentManager = (itemView.context as AppCompatActivity).supportFragmentManager
                fragmentManager?.run {
                    fragment?.let {
                        // The fragment is added over the activity's content view and put on the
                        // back stack, so pressing back removes it and returns to the list.
                        beginTransaction()
                            .add(android.R.id.content, it, HtmlWidgetFragment.TAG)
                            .addToBackStack(null)
                            .commit()
                    }
                }
            } else {
                button?.visibility = View.GONE
            }
        }
    }

    @Suppress("DEPRECATION")
    open fun updateHtmlWidget(url: String?, htmlBody: String){
        // The inline path never shows the full-screen button.
        button?.visibility = View.GONE
        // Rewrites protocol-relative sources to https, so they still resolve when the page has no
        // http or https base URL.
        val data = htmlBody.replace("""src="//""", """src="https://""")
        if (!url.isNullOrEmpty()) {
            // With a base URL, relative links in the HTML resolve against it.
            webview.loadDataWithBaseURL(url, data, "text/html; charset=utf-8", "UTF-8", null)
        } else {
            // Base64 encoding keeps characters such as '#' and '%' from being read as part of the
            // data URI.
            webview.loadData(Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP), "text/html; charset=utf-8", "base64")
        }
    }
    fun manageClick(clickUrl: String?) {
        if (clickUrl != null) {
            webview.isClickable = true
            webview.isFocusable = true
            // A short tap on the web view is turned into a click that opens the url
            webview.setOnTouchListener(object : View.OnTouchListener {
                private var startClickTime: Long = 0

                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            startClickTime =
                                System.currentTimeMillis()
                        }
                        MotionEvent.ACTION_UP -> {
                            val clickDuration: Long =
                                System.currentTimeMillis() - startClickTime
                            if (clickDuration < MAX_CLICK_DURATION) {
                                webview.performClick()
                            }
                            return true
                        }
                    }
                    return false
                }
            })
            webview.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    UiUtils.viewUrl(clickUrl = clickUrl, context = webview.context)
                }
            })
        } else {
            // Clearing the listeners matters when this holder is updated again with a widget that
            // has no URL, so an earlier URL cannot still open.
            webview.isClickable = false
            webview.isFocusable = false
            webview.setOnTouchListener(null)
            webview.setOnClickListener(null)
        }
    }
}
