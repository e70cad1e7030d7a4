/*
 * Shows a section header title in a RecyclerView list. Both colors passed in are color resource
 * ids, resolved through itemView.resources. The init block paints the optional bg_header layout.
 * Each update call sets the text and repaints the title's own background and text color.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig

class HeaderHolder(
    itemView: View,
    private val theme: CosmosUiConfig,
    private val headerBackgroundColour: Int,
    private val headerTextColour: Int
) : RecyclerView.ViewHolder(itemView) {

    private val headerView : TextView by lazy {
        val view : TextView  = itemView.findViewById(R.id.header_title)
        // The accent color set here is overwritten by headerTextColour in update, because update
        // reads headerView first and then sets the color.
        view.setTextColor(theme.colorAccent)
        view.typeface = theme.fontHeader ?: theme.fontTitle
        view
    }

    private val bgHeader: LinearLayout? by lazy {
        itemView.findViewById(R.id.bg_header) as LinearLayout?
    }

    init {
        // headerBackgroundColour is resolved as a resource id, not used as a color value.
        bgHeader?.run { setBackgroundColor(itemView.resources.getColor(headerBackgroundColour)) }
    }

    fun update(title : String?){
        // A null title shows an empty header instead of stale text from an earlier bind.
        headerView.text = title ?: ""
        headerView.setBackgroundColor(itemView.resources.getColor(headerBackgroundColour))
        headerView.setTextColor(itemView.resources.getColor(headerTextColour))
    }

    companion object {
        fun createView(parentView: ViewGroup): View = LayoutInflater.from(parentView.context)
                .inflate(R.layout.holder_header, parentView , false)

        fun newInstance(
            parentView: ViewGroup,
            theme: CosmosUiConfig,
            headerBackgroundColour: Int,
            headerTextColour: Int
        ) = HeaderHolder(createView(parentView),theme,headerBackgroundColour,headerTextColour)
    }
}
