/*
 * Shows an info block: a title and a description rendered from HTML with clickable links, framed
 * by two coloured rules on a themed background. The text views are themed in their lazy
 * initialisers, on first access during update, while the background and rules are coloured once in
 * init. update then fills each text view or hides it when its text is null or empty.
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

class ArticleInfoBlockHolder (itemView: View, theme: CosmosUiConfig): ArticleWidgetHolder(itemView, theme) {

    companion object {
        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig) =
            ArticleInfoBlockHolder(createView(parentView), theme)

        fun createView(parentView: ViewGroup): View {
            val inflater = LayoutInflater.from(parentView.context)
            return inflater.inflate(R.layout.widget_info_block, parentView, false)
        }
    }

    /**
     * Falls back to the main text colour and the accent font when the theme has no quote-specific
     * values.
     */
    val titleView by lazy {
        itemView.findViewById<TextView>(R.id.infob_widget_title).apply {
            setTextColor(theme.colorQuote ?: theme.colorText)
            typeface = theme.fontQuote ?: theme.fontAccent
            UiUtils.makeTextViewLinksClickable(this)
        }
    }

    private val descriptView by lazy {
        itemView.findViewById<TextView>(R.id.infob_widget_descript).apply {
            setTextColor(theme.colorText)
            typeface = theme.fontRegular
            UiUtils.makeTextViewLinksClickable(this)
        }
    }

    /**
     * Nullable so layouts without bg_info_block still bind; init then skips the background colour.
     */
    private val infoBackground: ConstraintLayout? by lazy {
        itemView.findViewById(R.id.bg_info_block)
    }

    init {
        infoBackground?.setBackgroundColor(theme.colorBackground)
        // The top rule prefers the block-quote colour and the bottom rule the dark primary colour,
        // each falling back to the text colour.
        itemView.findViewById<View>(R.id.infob_widget_hr_top).apply {
            setBackgroundColor(theme.colorBlockQuote ?: theme.colorText)
        }
        itemView.findViewById<View>(R.id.infob_widget_hr_bottom).apply {
            setBackgroundColor(theme.colorPrimaryDark ?: theme.colorText)
        }
    }

    override fun update(widget: ProcessedWidget<*>) {
        val data = widget.data
        val title = data?.title
        val description = data?.description

        // Null or empty text hides its view, so a block with only a title leaves no gap for the
        // description; both texts go through UiUtils.fromHtmlAndLinkify with the same argument 3.
        if (!title.isNullOrEmpty()) {
            titleView.text = UiUtils.fromHtmlAndLinkify(titleView, title, 3)
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        if (!description.isNullOrEmpty()) {
            descriptView.text = UiUtils.fromHtmlAndLinkify(titleView, description, 3)
            descriptView.visibility = View.VISIBLE
        } else {
            descriptView.visibility = View.GONE
        }
    }
}
