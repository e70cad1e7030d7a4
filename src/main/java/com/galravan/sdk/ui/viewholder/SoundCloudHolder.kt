/*
 * Shows an embedded audio widget as HTML inside the web wrapper it inherits. update takes the HTML
 * from the metadata first, then from the widget itself. It takes the URL from provider_url first,
 * then from url. When there is HTML, it adds a style block in front that colours links from the
 * theme.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galravan.sdk.core.model.CosmosArticleWidgetData
import com.galravan.sdk.core.model.CosmosWidgetDataMeta
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import timber.log.Timber

class SoundCloudHolder(itemView: View, theme: CosmosUiConfig) :
    WebWrapperHolder(itemView, theme, true) {

    companion object {
        val LOG_TAG by lazy { SoundCloudHolder::class.java.simpleName }

        fun createView(parentView: ViewGroup): View {
            return LayoutInflater.from(parentView.context).inflate(R.layout.widget_web_wrapper, parentView, false)
        }

        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig): WebWrapperHolder {
            return SoundCloudHolder(createView(parentView), theme)
        }
    }

    override fun update(widget: ProcessedWidget<*>) {
        val widgetData: CosmosArticleWidgetData? = widget.data
        val metadata: CosmosWidgetDataMeta? = widgetData?.meta
        val html = metadata?.html ?: widgetData?.html

        val url = metadata?.provider_url ?: metadata?.url
        Timber.d("update: html = $html, url = $url")

        // Null or empty HTML returns without touching the view, so earlier content stays.
        if (!html.isNullOrEmpty()) {
            // For example, a webLinkColour of #ff0000 gives the prefix <style> a {color:#ff0000;
            // text-decoration:none}</style>.
            val css = "<style> a {color:${theme.webLinkColour}; text-decoration:none}</style>"
            updateHtmlWidget(url, css + html)
        }
    }
}
