/*
 * Shows an accordion item: a title row that, when tapped, expands or collapses an ExpandableLayout
 * holding the body text and rotates an arrow icon to match. The init block paints the container
 * backgrounds and tints the arrow with the theme text color. Each update first puts the item back
 * into a collapsed state with a one-line title, then binds the title and text and installs a click
 * listener that switches between the two states. The companion inflates the layout and builds the
 * rotation animation that both click branches use.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.UiUtils

import net.cachapa.expandablelayout.ExpandableLayout

import timber.log.Timber

class ArticleAccordionHolder(itemView: View, theme: CosmosUiConfig) : ArticleWidgetHolder(itemView, theme) {
    /**
     * The view is looked up and styled on first access, which happens in update and not in init.
     */
    private val titleView by lazy {
        itemView.findViewById<TextView>(R.id.accordion_item_title).also {
            it.setTextColor(theme.colorText)
            it.typeface = theme.fontTitle
        }
    }
    private val textView by lazy {
        itemView.findViewById<TextView>(R.id.accordion_item_text).also {
            it.setTextColor(theme.colorText)
            it.typeface = theme.fontRegular
        }
    }
    val expandableLayout by lazy { itemView.findViewById<ExpandableLayout>(R.id.accordion_expandable_layout) }
    val accordionItem by lazy { itemView.findViewById<LinearLayout>(R.id.widget_accordian_item) }
    val expandableContainerBackground by lazy { itemView.findViewById<ConstraintLayout>(R.id.expandable_container) }

    init {
        expandableLayout?.setBackgroundColor(theme.colorBackground)
        accordionItem?.setBackgroundColor(theme.colorBackground)
        expandableContainerBackground?.setBackgroundColor(theme.colorBackground)

        val arrow = itemView.findViewById<AppCompatImageView>(R.id.accordion_arrow)

        // If the drawable can't be loaded, the arrow keeps the image its layout gives it;
        // otherwise it shows the drawable tinted via UiUtils with the theme text color.
        ResourcesCompat.getDrawable(
            arrow.resources,
            R.drawable.ic_expand_more_black_24dp,
            arrow.context.theme
        )?.also {
            arrow.setImageDrawable(UiUtils.tintDrawable(it, theme.colorText))
        }
    }

    override fun update(widget: ProcessedWidget<*>) {
        // Collapsing without animation and clearing the arrow's animation removes the 90-degree
        // rotation that fillAfter keeps after an earlier expand, so every bind starts collapsed
        // with a single-line title.
        expandableLayout.setExpanded(false, false)
        titleView.maxLines = 1
        itemView.findViewById<AppCompatImageView>(R.id.accordion_arrow).clearAnimation()
        Timber.d("update: title = ${widget.data?.title}, text = ${widget.data?.text}")
        titleView.text = widget.data?.title ?: ""
        textView.text = widget.data?.text ?: ""
        // Each update replaces the previous listener, and the branch is chosen from isExpanded at
        // the moment of the click, not at bind time.
        itemView.findViewById<LinearLayout>(R.id.widget_accordian_item).setOnClickListener {
            if (!expandableLayout.isExpanded) {
                // when the expandable layout is collapsed
                // show the content of expandable layout
                expandableLayout.expand()
                val rotate = genRotateArrowAnimation(true)
                // start animation with view
                itemView.findViewById<AppCompatImageView>(R.id.accordion_arrow).startAnimation(rotate)
                // An expanded item shows the whole title, and collapsing it cuts the title back to
                // one line.
                titleView.maxLines = Int.MAX_VALUE
            } else {
                titleView.maxLines = 1
                // when the expandable layout is expanded
                // hide the content of expandable layout
                expandableLayout.collapse()

                // create an instance of the rotate configuration of the icon used
                val rotate = genRotateArrowAnimation(false)

                // start animation with view
                itemView.findViewById<AppCompatImageView>(R.id.accordion_arrow).startAnimation(rotate)
            }
        }
    }


    companion object {
        val LOG_TAG: String by lazy { ArticleAccordionHolder::class.java.simpleName }

        fun createView(parentView: ViewGroup, theme: CosmosUiConfig): View {
            // The view is inflated with the parent for its layout params but not attached; the
            // theme argument plays no part in inflation.
            return LayoutInflater.from(parentView.context).inflate(R.layout.widget_accordion_holder, parentView, false)
        }

        fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig) = ArticleAccordionHolder(createView(parentView, theme), theme)

        private fun genRotateArrowAnimation(isExpanding: Boolean): RotateAnimation {
            // Expanding turns the arrow from 0 to 90 degrees and collapsing turns it from 90 to 0,
            // so once the collapse animation ends the arrow rests unrotated.
            val start = if (isExpanding) 0f else 90f
            val end = if (isExpanding) 90f else 0f
            // rotate between 0 and 90 degrees around the view's center
            val rotate = RotateAnimation(
                start, end, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            )

            // set the duration for the rotation
            rotate.duration = 100

            // keep the rotated state only when expanding
            rotate.fillAfter = isExpanding

            return rotate
        }
    }



}
