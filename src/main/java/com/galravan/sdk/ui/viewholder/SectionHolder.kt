/*
 * Binds one section row of an expandable section list: a title, an expand icon shown only for
 * sections with subsections, and a special-report marker. Each view is looked up lazily and styled
 * from the theme on first access. update sets text and visibility from the section, and expand and
 * collapse rotate the icon before passing on to the group view holder.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

class SectionHolder(itemView: View, theme: CosmosUiConfig) : GroupViewHolder(itemView) {

    companion object {
        /**
         * A custom layoutRes must still hold the ids looked up below, because the non-null lazy
         * views fail if findViewById finds nothing.
         */
        fun createView(parentView: ViewGroup?, @LayoutRes layoutRes: Int? = null): View {
            val layout = layoutRes ?: R.layout.holder_section

            return LayoutInflater.from(parentView?.context).inflate(layout, parentView, false)
        }

        fun newInstance(parentView: ViewGroup?, theme: CosmosUiConfig, @LayoutRes layoutRes: Int? = null): SectionHolder {
            return SectionHolder(createView(parentView, layoutRes), theme)
        }
    }

    private val expandView: AppCompatImageView by lazy {
        itemView.findViewById<AppCompatImageView>(R.id.expand_icon)
    }

    /**
     * The choice is made once, on first access. If the icon is visible then, only the title is the
     * click target; otherwise the whole row is. Later visibility changes made by update do not
     * switch it.
     */
    val clickView: View by lazy {
        when (expandView.visibility) {
            View.VISIBLE -> itemView.findViewById<TextView>(R.id.section_title)
            else -> itemView
        }
    }

    val clickStateBar: View? by lazy {
        itemView.findViewById<View>(R.id.press_state_bar)
    }

    private val sectionTitle: TextView by lazy {
        itemView.findViewById<TextView>(R.id.section_title).apply {
            setTypeface(theme.fontSections)
            setTextColor(theme.colorSection ?: theme.colorText)
        }
    }

    val separator: View by lazy {
        itemView.findViewById<View>(R.id.view_separator).apply {
            theme.colorPrimary?.let {
                setBackgroundColor(it)
            }
        }
    }

    private val specialReportRootView: ConstraintLayout by lazy {
        createSpecialReportRootView(itemView, theme)
    }

    fun update(section: CosmosSection?) {
        // The press bar is optional in the layout, so it is hidden only when present.
        clickStateBar?.visibility = View.GONE

        sectionTitle.text = UiUtils.fromBasicHtml(section?.name ?: "")

        when (section?.hasSubSections) {
            true -> expandView.visibility = View.VISIBLE
            else -> expandView.visibility = View.GONE
        }

        specialReportRootView.visibility = when (section?.isSpecialReport) {
            true -> View.VISIBLE
            else -> View.GONE
        }
    }

    override fun expand() {
        // The icon turns to 45 degrees on expand and back to 0 on collapse, and the animation
        // starts before the group state changes.
        expandView.animate().rotation(45F).start()
        super.expand()
    }

    override fun collapse() {
        expandView.animate().rotation(0F).start()
        super.collapse()
    }
}
