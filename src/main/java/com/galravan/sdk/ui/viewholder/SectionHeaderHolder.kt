/*
 * Shows a group header in an expandable list. newInstance inflates holder_header without attaching
 * it to the parent, and update writes the title into it.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

class SectionHeaderHolder(itemView: View, private val theme: CosmosUiConfig) : GroupViewHolder(itemView) {

    companion object {
        fun createView(parentView: ViewGroup?): View {
            val layout = R.layout.holder_header

            return LayoutInflater.from(parentView?.context).inflate(layout, parentView, false)
        }

        fun newInstance(parentView: ViewGroup?, theme: CosmosUiConfig): SectionHeaderHolder {
            return SectionHeaderHolder(createView(parentView), theme)
        }
    }

    /**
     * The lookup and typeface setup run once, on first use. The header font falls back to the
     * title font when fontHeader is null.
     */
    private val headerView: TextView by lazy {
        itemView.findViewById<TextView>(R.id.header_title).apply {
            setTypeface(theme.fontHeader ?: theme.fontTitle)
        }
    }

    fun update(title: String?) {
        // A null title shows as empty text, so a recycled row does not keep the previous title.
        headerView.text = title ?: ""
    }
}
