/*
 * Shows a podcast's HTML widget in a WebView while hiding the host MainActivity's bottom
 * navigation and toolbar. onCreate hides those controls and makes the close button pop the
 * fragment back stack. onDestroy shows the controls again. playPodcast reads the HTML and provider
 * URL from the podcast data and passes them to updateHtmlWidget, which chooses how to load the
 * page.
 */
package com.welvedex.ui.ui.vu.media

import android.app.Activity
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.welvedex.ui.R
import com.welvedex.ui.ui.activity.MainActivity
import com.welvedex.ui.ui.vu.BaseVu
import com.galravan.sdk.core.model.CosmosPodcastData
import com.galravan.sdk.ui.utils.UiUtils

import io.chthonic.mythos.mvp.FragmentWrapper

import timber.log.Timber

class PodcastPlayerVu(
    inflater: LayoutInflater,
    activity: Activity,
    fragmentWrapper: FragmentWrapper?,
    parentView: ViewGroup?
) : BaseVu(inflater, activity, fragmentWrapper, parentView) {

    /**
     * Lookup and setup run on first access, and the property holds whatever
     * UiUtils.configureWebView returns.
     */
    protected val webview: WebView by lazy {
        val webv = rootView.findViewById<WebView>(R.id.podcast_webview)
        webv.isVerticalScrollBarEnabled = true
        UiUtils.configureWebView(webv, null, false)
    }

    private val closeBtn: ImageView by lazy { rootView.findViewById<ImageView>(R.id.podcast_close) }

    override fun onCreate() {
        super.onCreate()

        // The cast throws if the root view's context is not an AppCompatActivity.
        closeBtn.setOnClickListener {
            (rootView.context as AppCompatActivity).supportFragmentManager.popBackStack()
        }

        // The controls stay hidden until onDestroy shows them again.
        setControlsVisibility(false)
    }

    // Shows or hides the host screen's bottom navigation and toolbar
    private fun setControlsVisibility(visible: Boolean) {
        (activity as MainActivity).mvpDispatcher.vu?.apply {
            bottomNav?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        (activity as MainActivity).mvpDispatcher.vu?.apply {
            toolbar?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override val rootViewLayoutId: Int
        get() = R.layout.fragment_podcast_player

    override fun onDestroy() {
        super.onDestroy()

        setControlsVisibility(true)
    }

    fun playPodcast(podcast: CosmosPodcastData) {
        val html = podcast.widget_data?.data?.html
        val providerUrl = podcast.widget_data?.data?.provider_url

        Timber.d("update: html = $html, url = $providerUrl")
        // A null or empty HTML body leaves the WebView unchanged, even when a provider URL is
        // present.
        if (!html.isNullOrEmpty()) {
            updateHtmlWidget(providerUrl, html)
        }
    }

    fun updateHtmlWidget(url: String?, htmlBody: String) {
        // Protocol-relative sources would otherwise resolve against the base URL's scheme
        val stringToScript = htmlBody.replace("src=\"//", "src=\"https://")

        // A base URL makes relative links in the markup resolve against the provider.
        if (!url.isNullOrEmpty()) {
            webview.loadDataWithBaseURL(
                url,
                stringToScript,
                "text/html; charset=utf-8",
                "UTF-8",
                null
            )
        } else {
            // Without a base URL the markup is base64-encoded, so characters such as '#' or '%'
            // are not read as URL syntax.
            webview.loadData(Base64.encodeToString(stringToScript.toByteArray(), Base64.NO_WRAP), "text/html; charset=utf-8", "base64")
        }
    }
}
