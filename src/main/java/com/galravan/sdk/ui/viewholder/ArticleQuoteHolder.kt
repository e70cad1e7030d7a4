/*
 * Shows a quote widget: a quote and an optional citation on a themed background between two
 * coloured rules. The text views are found and styled lazily, using fallback colours and fonts
 * where the quote-specific theme values are null. The background and rules are coloured once in
 * init. update reads quote and cite from the widget data and shows or hides each view on its own.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.UiUtils

class ArticleQuoteHolder (
        itemView: View,
        theme: CosmosUiConfig):
        ArticleWidgetHolder(itemView, theme) {
    companion object {
        fun createView(parentView: ViewGroup): View = LayoutInflater.from(parentView.context).inflate(
            R.layout.widget_quote,
            parentView, false)

        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig): ArticleQuoteHolder {
            return ArticleQuoteHolder(
                    createView(parentView),
                    theme)
        }
    }

    /**
     * The quote colour falls back to the text colour and the font to the title font when the theme
     * leaves them null. This styling runs only on first access.
     */
    private val quoteView by lazy {
        itemView.findViewById<TextView>(R.id.quote_widget_quote).apply {
            setTextColor(theme.colorQuote ?: theme.colorText)
            typeface = theme.fontQuote ?: theme.fontTitle
            UiUtils.makeTextViewLinksClickable(this)
        }
    }
    private val citeView by lazy {
        itemView.findViewById<TextView>(R.id.quote_widget_cite).apply {
            setTextColor(theme.colorText)
            typeface = theme.fontSubTitle
            UiUtils.makeTextViewLinksClickable(this)
        }
    }
    private val quoteBackground by lazy {
        itemView.findViewById<ConstraintLayout>(R.id.bg_quote)
    }

    /**
     * This runs at construction, before any update, so the frame is coloured even when both text
     * views end up hidden.
     */
    init {
        quoteBackground?.setBackgroundColor(theme.colorBackground)
            itemView.findViewById<View>(R.id.quote_widget_hr_top).setBackgroundColor(theme.colorBlockQuote ?: theme.colorText)
            itemView.findViewById<View>(R.id.quote_widget_hr_bottom).setBackgroundColor(theme.colorPrimaryDark ?: theme.colorText)
    }

    override fun update(widget: ProcessedWidget<*>) {
        val quoteWidget = widget.data
        val quote = quoteWidget?.quote
        val cite = quoteWidget?.cite

        // Null data, a null quote or an empty quote all hide the view, so an earlier quote is not
        // left showing.
        if (quote.isNullOrEmpty())
            quoteView.visibility = View.GONE
        else {
            // Wrap the quote in curly quotation marks.
            val quoteText = "&ldquo; ${quote} &rdquo;"
            quoteView.text = UiUtils.fromHtmlAndLinkify(quoteView, quoteText, 3)
            quoteView.visibility = View.VISIBLE
        }
        // The citation is checked separately from the quote, so it can show even when the quote is
        // hidden.
        if (cite.isNullOrEmpty())
            citeView.visibility = View.GONE
        else {
            // EN DASH
            val citeText = "&#8211; ${cite}"
            citeView.text = UiUtils.fromHtmlAndLinkify(citeView, citeText, 3)
            citeView.visibility = View.VISIBLE
        }
    }
}
