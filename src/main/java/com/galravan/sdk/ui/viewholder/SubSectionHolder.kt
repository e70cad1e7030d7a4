/*
 * Binds one sub-section row under an expandable group, with the section name, an accent-tinted
 * marker icon and a separator shown only on the last row. newInstance inflates holder_sub_section
 * and wraps it, and update fills the row on each bind.
 */
package com.galravan.sdk.ui.viewholder

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.utils.UiUtils
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder

/**
 * Helper class to load each section item on sections list
 */
class SubSectionHolder(itemView: View, private val theme: CosmosUiConfig) : ChildViewHolder(itemView) {
  private val markerIcon by lazy {
    itemView.findViewById<AppCompatImageView>(R.id.marker_icon)
  }
  init {
    // Reading markerIcon here resolves its lazy lookup during construction, so the MULTIPLY tint
    // with theme.colorAccent is applied once per holder and not on every bind.
    markerIcon?.setColorFilter(theme.colorAccent, PorterDuff.Mode.MULTIPLY)
  }
  fun update(section: CosmosSection?, isLastSubSection: Boolean = false) {
    // A null section or a null name shows as empty text.
    itemView.findViewById<TextView>(R.id.sub_section_title).text = UiUtils.fromBasicHtml(section?.name.orEmpty())
    itemView.findViewById<View>(R.id.separator).visibility = if(isLastSubSection) View.VISIBLE else View.GONE
  }

  companion object {
    fun createView(parentView: ViewGroup?): View {
      return LayoutInflater.from(parentView?.context).inflate(R.layout.holder_sub_section, parentView, false)
    }
    fun newInstance(parentView: ViewGroup?, theme: CosmosUiConfig): SubSectionHolder {
      return SubSectionHolder(SubSectionHolder.createView(parentView), theme)
    }
  }
}
