/*
 * Shows the title of an accordion header widget in an inflated layout, styled from a
 * CosmosUiConfig. The init block resolves the two lazy container views right away and paints them
 * with the theme background. The title view is looked up and given the accent color and font only
 * when update first reads it. The companion inflates the header layout and builds holders from it,
 * and its static update sets a title on any such view without styling it.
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

class ArticleAccordionHeaderHolder(
    itemView: View,
    theme: CosmosUiConfig
) : ArticleWidgetHolder(itemView, theme) {

    val titleView by lazy {
        itemView.findViewById<TextView>(R.id.accordion_title).also {
            it.setTextColor(theme.colorAccent)
            it.typeface = theme.fontAccent
        }
    }

    val accordionHeader by lazy { itemView.findViewById<ConstraintLayout>(R.id.widget_accordian_header) }
    val titleBackground by lazy { itemView.findViewById<ConstraintLayout>(R.id.accordion_title_root) }

    init {
        accordionHeader?.setBackgroundColor(theme.colorBackground)
        titleBackground?.setBackgroundColor(theme.colorBackground)
    }
    override fun update(widget: ProcessedWidget<*>) {
        // A null data or a null title shows an empty string, and reading titleView here is what
        // first looks it up and styles it.
        titleView.text = widget.data?.title ?: ""
    }

    companion object {

        fun createView(parentView: ViewGroup): View {
            // The view is inflated with the parent for its layout params but not attached, which
            // leaves attaching it to the caller.
            return LayoutInflater.from(parentView.context).inflate(R.layout.widget_accordion_header, parentView, false)
        }

        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig) = ArticleAccordionHeaderHolder(
            createView(parentView),
            theme
        )

        /**
         * This sets only the text and, unlike the instance update, applies no theme color or font.
         */
        fun update(itemView: View, title: String) {
            val titleView = itemView.findViewById<TextView>(R.id.accordion_title)
            titleView.text = title
        }

    }
}
