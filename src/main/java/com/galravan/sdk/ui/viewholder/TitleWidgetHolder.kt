/*
 * Binds an article's header widget, which has a title and a description styled from the theme and
 * sits on header containers painted with the theme background. newInstance inflates widget_header
 * and passes it to the constructor. update then fills or hides each text from the widget's data,
 * handling each text separately.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galravan.sdk.core.model.CosmosArticleWidgetData
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget

class TitleWidgetHolder(itemView: View, theme: CosmosUiConfig) : ArticleWidgetHolder(itemView, theme) {
  val titleView by lazy {
    // The color and typeface are applied once, the first time the lazy view is accessed.
    itemView.findViewById<TextView>(R.id.flattened_widget_title).apply {
      setTextColor(theme.colorText)
      typeface = theme.fontTitle
    }
  }
  private val descriptView by lazy {
    itemView.findViewById<TextView>(R.id.flattened_widget_description).apply {
      setTextColor(theme.colorText)
      typeface = theme.fontRegular
    }
  }
  private val headerRoot by lazy {
    itemView.findViewById<LinearLayout>(R.id.root_header)
  }
  private val headerBackground by lazy {
    itemView.findViewById<ConstraintLayout>(R.id.bg_header)
  }
  init {
    // Both containers are looked up and painted during construction, and the safe calls skip any
    // container that findViewById does not find.
    headerBackground?.setBackgroundColor(theme.colorBackground)
    headerRoot?.setBackgroundColor(theme.colorBackground)
  }

  override fun update(widget: ProcessedWidget<*>) {
    val data: CosmosArticleWidgetData? = widget.data
    val title = data?.title
    // A missing or empty title hides the view. Setting VISIBLE in the other branch shows it again
    // if an earlier update hid it.
    if (title.isNullOrEmpty()) {
      titleView.visibility = View.GONE
    } else {
      titleView.text = title
      titleView.visibility = View.VISIBLE
    }
    val description = data?.description
    if (description.isNullOrEmpty()) {
      descriptView.visibility = View.GONE
    } else {
      descriptView.text = description
      descriptView.visibility = View.VISIBLE
    }
  }

  companion object {
    fun createView(parentView: ViewGroup): View {
      return LayoutInflater.from(parentView.context).inflate(R.layout.widget_header, parentView, false)
    }
    fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig): TitleWidgetHolder {
      return TitleWidgetHolder(createView(parentView), theme)
    }
  }
}
