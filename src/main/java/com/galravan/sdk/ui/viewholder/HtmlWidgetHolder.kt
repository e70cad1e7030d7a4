/*
 * Binds an HTML widget row in a RecyclerView. The row shows a themed launcher button and a puzzle
 * image, and tapping the button opens a full-screen fragment over the activity content. Views are
 * looked up lazily: init paints the layout and container with the theme background, and the button
 * gets its tint and label on first use in update. Each update either collapses the row or gives it
 * full width, then rebinds the click handler to the current widget's data.
 */
package com.galravan.sdk.ui.viewholder

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.fragment.EmptyStateFragment
import com.galravan.sdk.ui.fragment.HtmlWidgetFragment
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.NetUtils
import com.google.android.material.button.MaterialButton
import timber.log.Timber

class HtmlWidgetHolder(
  itemView: View,
  theme: CosmosUiConfig,
  private val hideHtmlWidget: Boolean,
  private val emptyStateNoInternetMsg: String? = null,
  private val showCustomNoInternet: Boolean
) : ArticleWidgetHolder(itemView, theme) {

  private val htmlLayout: FrameLayout by lazy { itemView.findViewById(R.id.html_layout_root) }
  private val htmlContainer: ConstraintLayout? by lazy { itemView.findViewById(R.id.html_container) }
  /**
   * The tint and label are applied once, when the button is first accessed, which happens in
   * update.
   */
  private val button: MaterialButton by lazy {
    itemView.findViewById<MaterialButton>(R.id.html_launcher).apply {
      supportBackgroundTintList =
        ColorStateList(
          arrayOf(intArrayOf(android.R.attr.state_enabled)),
          intArrayOf(theme.colorAccent)
        )
      text = itemView.resources.getText(R.string.holder_play_puzzle)
    }
  }
  private val puzzleView: AppCompatImageView by lazy {
    itemView.findViewById(R.id.puzzle_view)
  }

  init {
    htmlLayout.setBackgroundColor(theme.colorBackground)
    htmlContainer?.setBackgroundColor(theme.colorBackground)
  }

  override fun update(widget: ProcessedWidget<*>) {
    htmlLayout.visibility = if (hideHtmlWidget) View.GONE else View.VISIBLE

    // A 0×0 LayoutParams is set alongside GONE so a hidden row takes no space in the list.
    // Otherwise the row spans the parent's width and wraps its height.
    htmlLayout.layoutParams =
      if (hideHtmlWidget)
        RecyclerView.LayoutParams(0, 0)
      else
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    // The listener is replaced on every update, so a recycled holder launches the widget it was
    // last bound to.
    button.setOnClickListener {
      Timber.d("html_text clicked")
      // The chosen fragment is added over android.R.id.content under HtmlWidgetFragment.TAG and
      // pushed on the back stack, so Back closes it. The cast requires itemView's context to be an
      // AppCompatActivity.
      widget.data?.let { data ->
        button.visibility = View.VISIBLE
        // Connectivity is checked at tap time. Offline taps show the empty state, using the
        // message and background flag given to this holder.
        val fragment = if (NetUtils.isOnline(itemView.context)) {
          HtmlWidgetFragment.newInstance(data, theme = theme)
        } else {
          EmptyStateFragment.newInstance(
            content = emptyStateNoInternetMsg,
            showBackgroundImage = showCustomNoInternet,
            theme = theme
          )
        }
        (itemView.context as AppCompatActivity).supportFragmentManager.beginTransaction()
          .add(android.R.id.content, fragment, HtmlWidgetFragment.TAG)
          .addToBackStack(null)
          .commit()
      } ?: run {
        // With no data, a tap only hides the button.
        button.visibility = View.GONE
      }
    }

    // The puzzle image is shown on every update, even when the row is hidden.
    puzzleView.visibility = View.VISIBLE
  }

  companion object {
    val LOG_TAG: String by lazy { HtmlWidgetHolder::class.java.simpleName }

    fun createView(parentView: ViewGroup): View {
      return LayoutInflater.from(parentView.context)
        .inflate(R.layout.widget_html, parentView, false)
    }

    /**
     * Inflates widget_html without attaching it, leaving attachment to the RecyclerView.
     */
    fun newInstance(
      parentView: ViewGroup,
      theme: CosmosUiConfig,
      hideHtmlWidget: Boolean,
      emptyStateNoInternetMsg: String? = null,
      showCustomNoInternet: Boolean,
    ): HtmlWidgetHolder {
      return HtmlWidgetHolder(
        itemView = createView(parentView),
        theme = theme,
        hideHtmlWidget = hideHtmlWidget,
        emptyStateNoInternetMsg = emptyStateNoInternetMsg,
        showCustomNoInternet = showCustomNoInternet,
      )
    }
  }
}
