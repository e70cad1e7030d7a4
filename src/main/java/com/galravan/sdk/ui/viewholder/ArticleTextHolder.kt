/*
 * Renders a text widget in an article. newInstance inflates widget_text and wraps it in this
 * holder. Construction paints the optional bg_text container with the theme background. Text
 * styling is deferred until update first reads textView. update converts the widget's HTML or
 * plain text through UiUtils and shows it.
 */
package com.galravan.sdk.ui.viewholder

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.UiUtils
import com.galravan.sdk.ui.view.SelectableTextView

internal class ArticleTextHolder(itemView: View, theme: CosmosUiConfig) :
    ArticleWidgetHolder(itemView, theme) {

    /**
     * On first access this styles the view once from the theme. getDimension returns pixels, so
     * the size is set with COMPLEX_UNIT_PX to avoid scaling it twice.
     */
    private val textView: SelectableTextView by lazy {
        itemView.findViewById<SelectableTextView>(R.id.text_widget_text).apply {
            setTextColor(theme.colorText)
            setLinkTextColor(theme.colorAccent)
            typeface = theme.fontRegular
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                itemView.resources.getDimension(UiUtils.getArticleTextSize(theme.fontSize))
            )
            UiUtils.makeTextViewLinksClickable(this)
        }
    }

    /**
     * This is nullable, so a layout without bg_text leaves the background untouched.
     */
    private val textBackground: ConstraintLayout? by lazy {
        itemView.findViewById<ConstraintLayout>(R.id.bg_text)
    }

    init {
        textBackground?.setBackgroundColor(theme.colorBackground)
    }

    override fun update(widget: ProcessedWidget<*>) {
        val data = widget.data
        // HTML is preferred over plain text. If data has html null and text "Hi", "Hi" is shown;
        // if both are null, an empty string is shown.
        textView.text =
            UiUtils.fromHtmlAndLinkify(textView, data?.html ?: data?.text ?: "", 3)
    }

    companion object {
        /**
         * Passing the parent with attachToRoot false gives the root its layout params without
         * adding it to parentView.
         */
        fun createView(parentView: ViewGroup): View =
            LayoutInflater.from(parentView.context)
                .inflate(R.layout.widget_text, parentView, false)

        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig) =
            ArticleTextHolder(createView(parentView), theme)
    }
}
