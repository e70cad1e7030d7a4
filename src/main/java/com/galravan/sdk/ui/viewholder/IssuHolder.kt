/*
 * Renders an embedded publication widget in a WebView and opens it full screen on a tap. update
 * picks the HTML and a base URL from the widget data and prefixes a link-colour style. It then
 * hands the result to updateHtmlWidget, which rewrites and loads the markup; empty HTML hides the
 * WebView instead. A touch listener turns short presses into clicks, and the click opens either
 * HtmlWidgetFragment or an offline empty state over the activity content.
 */
package com.galravan.sdk.ui.viewholder

import android.annotation.SuppressLint
import android.util.Base64
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.fragment.EmptyStateFragment
import com.galravan.sdk.ui.fragment.HtmlWidgetFragment
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.galravan.sdk.ui.utils.ArticleUtils
import com.galravan.sdk.ui.utils.NetUtils
import timber.log.Timber

class IssuHolder(itemView: View, theme: CosmosUiConfig) :
  WebWrapperHolder(itemView, theme) {

  companion object {
    private const val MAX_CLICK_DURATION = 200

    fun createView(parentView: ViewGroup): View {
      return LayoutInflater.from(parentView.context)
        .inflate(R.layout.widget_issu, parentView, false)
    }

    fun newInstance(parentView: ViewGroup, theme: CosmosUiConfig): WebWrapperHolder {
      return IssuHolder(itemView = createView(parentView), theme = theme)
    }
  }

  private val issuRoot: ConstraintLayout? by lazy {
    itemView.findViewById(R.id.bg_issu)
  }
  private val webContainer: FrameLayout? by lazy {
    itemView.findViewById(R.id.web_container)
  }

  init {
    issuRoot?.setBackgroundColor(theme.colorBackground)
    webContainer?.setBackgroundColor(theme.colorBackground)
  }

  override fun update(widget: ProcessedWidget<*>) {
    val data = widget.data
    // Metadata wins: meta.html over html, and meta.provider_url over meta.url. Either value may
    // end up null.
    val html = data?.meta?.html ?: data?.html
    val url = data?.meta?.provider_url ?: data?.meta?.url
    Timber.d("update: html = $html, url = $url")
    if (html.isNullOrEmpty().not()) {
      webview.visibility = View.VISIBLE
      // The style block precedes the widget HTML so links take the theme colour without underline.
      val htmlBody = "<style> a {color:${theme.webLinkColour}; text-decoration:none}</style>$html"
      Timber.d("Not crossword and htmlBody: $htmlBody")
      updateHtmlWidget(url = url, htmlBody = htmlBody)
    } else {
      webview.visibility = View.GONE
    }

    // Listeners are rebound on every update, even when the WebView is hidden.
    webviewClick(widget = widget)
  }

  override fun updateHtmlWidget(url: String?, htmlBody: String) {
    button?.visibility = View.GONE

    val html = ArticleUtils.htmlWidgetStyleRemoval(
      htmlBody = htmlBody.replace(
        oldValue = "src=\"//",
        newValue = "src=\"https://"
      )
    )
    // With a URL, relative links resolve against it. Without one, the markup is base64 encoded so
    // that characters like # and % are not read as URL syntax by loadData.
    if (url.isNullOrEmpty().not()) {
      webview.loadDataWithBaseURL(
        url,
        html,
        "text/html; charset=utf-8",
        "UTF-8",
        null
      )
    } else {
      webview.loadData(Base64.encodeToString(html.toByteArray(), Base64.NO_WRAP), "text/html; charset=utf-8", "base64")
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  fun webviewClick(widget: ProcessedWidget<*>) {
    webview.isClickable = true
    webview.isFocusable = true

    // A short press (down then up within MAX_CLICK_DURATION) is treated as a click
    var startClickTime = 0L
    webview.setOnTouchListener { _, event ->
      when (event.action) {
        MotionEvent.ACTION_DOWN -> {
          startClickTime = System.currentTimeMillis()
        }

        MotionEvent.ACTION_UP -> {
          // Example: down at 1000 ms and up at 1150 ms gives 150 < 200, so a click fires; up at
          // 1250 ms gives 250 and no click. UP is consumed either way, while other events return
          // false and reach the WebView.
          if (System.currentTimeMillis() - startClickTime < MAX_CLICK_DURATION)
            webview.performClick()
          return@setOnTouchListener true
        }
      }
      false
    }

    webview.setOnClickListener {
      openFullScreen(widget = widget)
    }
  }

  private fun openFullScreen(widget: ProcessedWidget<*>) {
    val data = widget.data
    // The offline message comes from resources here rather than from a parameter. Null data opens
    // nothing.
    val emptyStateMessage = itemView.context.getString(R.string.empty_state_no_internet_msg)
    data?.let {
      val fragment = if (NetUtils.isOnline(itemView.context)) {
        HtmlWidgetFragment.newInstance(data, theme, false, true)
      } else EmptyStateFragment.newInstance(content = emptyStateMessage, showBackgroundImage = false, theme = theme)
      (itemView.context as AppCompatActivity).supportFragmentManager.beginTransaction()
        .add(android.R.id.content, fragment, HtmlWidgetFragment.TAG)
        .addToBackStack(null)
        .commit()
    }
  }
}
