/*
 * Shows a markets web widget inside a RecyclerView row. The WebView is looked up and configured
 * the first time it is used. That setup hands the shared failure publisher and an optional
 * page-finished callback to the app's UiUtils, and update then loads a URL into the view.
 */
package com.welvedex.ui.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.welvedex.ui.R
import com.welvedex.ui.utils.UiUtils
import io.reactivex.subjects.PublishSubject

class MarketsWidgetViewHolder(itemView: View,
                              private val marketsAPILoadFailedPublisher: PublishSubject<String>,
                              private val onPageFinished: (() -> Unit)? = null) : RecyclerView.ViewHolder(itemView) {

    /**
     * The lazy delegate runs this setup once per holder. Rebinding a recycled row reuses the
     * configured WebView and only loads the new URL.
     */
    protected val webview: WebView by lazy {
        val webv = itemView.findViewById<WebView>(R.id.web_widget)
        webv.isVerticalScrollBarEnabled = true
        UiUtils.configureMarketsWebView(webv, marketsAPILoadFailedPublisher = marketsAPILoadFailedPublisher) {
            onPageFinished?.invoke()
        }
    }

    fun update(url: String) {
        webview.loadUrl(url)
    }

    companion object {
        /**
         * attachToRoot is false because the RecyclerView attaches the row itself.
         */
        fun createView(parentView: ViewGroup): View {
            val layoutInflater = LayoutInflater.from(parentView.context)
            return layoutInflater.inflate(R.layout.viewholder_markets_widget, parentView, false)
        }
        fun newInstance(parentView: ViewGroup, marketsAPILoadFailedPublisher: PublishSubject<String>, onPageFinished: (() -> Unit)? = null): MarketsWidgetViewHolder {
            return MarketsWidgetViewHolder(createView(parentView), marketsAPILoadFailedPublisher, onPageFinished)
        }
    }
}
