/*
 * Draws a horizontal rule in theme colours, with an icon shown only on the end-of-article rule.
 * The colours are set once in init: the rule and the icon use colorPrimaryDark, or colorText when
 * it is null. update only switches the icon's visibility based on the widget id. Tapping the icon
 * smoothly scrolls the parent list to the top and then runs the optional callback. newInstance
 * passes the parent both as the inflation parent and as the scroll target.
 */
package com.galravan.sdk.ui.viewholder

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import android.widget.ImageView

class ArticleHorizontalRuleHolder(
        itemView: View,
        theme: CosmosUiConfig,
        private val endOfArticleBehaviour: (() -> Unit?)? = null,
        private val parentView: ViewGroup
) : ArticleWidgetHolder(itemView, theme) {

    private val endOfArticleIconView: AppCompatImageView by lazy { itemView.findViewById(R.id.hr_widget_hr_icon) as AppCompatImageView }

    private val ruleBackground: ConstraintLayout? by lazy { itemView.findViewById(R.id.bg_hr) as ConstraintLayout? }

    private val bottomIcon: ImageView? by lazy { itemView.findViewById(R.id.hr_widget_hr_icon) as ImageView? }

    init {
        ruleBackground?.setBackgroundColor(theme.colorBackground)
        itemView.findViewById<View>(R.id.hr_widget_hr).setBackgroundColor(theme.colorPrimaryDark ?: theme.colorText)
        // SRC_IN tints only the icon's opaque pixels, so its shape keeps the same colour as the
        // rule.
        bottomIcon?.setColorFilter(theme.colorPrimaryDark ?: theme.colorText, PorterDuff.Mode.SRC_IN)

        // Tapping the end-of-article icon scrolls back to the top
        endOfArticleIconView.setOnClickListener {
            // If the parent is not a RecyclerView, the tap does nothing and the callback is not
            // run.
            if (parentView is RecyclerView) {
                parentView.smoothScrollToPosition(0)
                // smoothScrollToPosition only starts an animated scroll, so the callback runs
                // before the list reaches the top.
                endOfArticleBehaviour?.invoke()
            }
        }
    }

    override fun update(widget: ProcessedWidget<*>) {
        // Any other id hides the icon. This also clears it on a holder recycled from the
        // end-of-article row.
        if (widget.id == END_OF_ARTICLE_ID) {
            endOfArticleIconView.visibility = View.VISIBLE
        } else {
            endOfArticleIconView.visibility = View.GONE
        }
    }

    companion object {

        val LOG_TAG by lazy { ArticleHorizontalRuleHolder::class.java.simpleName }
        const val END_OF_ARTICLE_ID = "not_important"

        fun createView(parentView: ViewGroup): View {
            return LayoutInflater.from(parentView.context).inflate(R.layout.widget_hr, parentView, false);
        }

        /**
         * The arguments are put in the constructor's order here, and the parent is passed both to
         * createView and as the scroll target.
         */
        fun newInstance(parentView: ViewGroup, endOfArticleBehaviour: (() -> Unit?)? = null, theme: CosmosUiConfig): ArticleHorizontalRuleHolder {
            return ArticleHorizontalRuleHolder(createView(parentView), theme, endOfArticleBehaviour, parentView)
        }
    }
}
