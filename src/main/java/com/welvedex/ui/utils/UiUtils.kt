package com.welvedex.ui.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welvedex.ui.R
import com.galravan.sdk.core.model.CosmosArticleSummary
import io.reactivex.subjects.PublishSubject

object UiUtils {

    /** Request code of the article pager; the same on every call, and within 16 bits. */
    private const val ARTICLE_PAGER_REQUEST_CODE = 0x0A21

    /**
     * Makes the toolbar the action bar showing the publication logo for the day/night mode;
     * showIcon shows the up arrow.
     */
    fun initLogoToolbar(activity: AppCompatActivity, toolbar: Toolbar, showIcon: Boolean = true) {
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(showIcon)
        }
        toolbar.logo = ContextCompat.getDrawable(activity, logoRes(activity))
    }

    fun setBDLogoForNightMode(ctx: Context, iv: ImageView) {
        iv.setImageResource(logoRes(ctx))
    }

    private fun logoRes(ctx: Context): Int =
        if (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
            R.drawable.ic_logo_bd else R.drawable.ic_logo_bd_black_day

    fun genRequestCode(): Int = ARTICLE_PAGER_REQUEST_CODE

    fun createLoadingIndicator(activity: Activity): PopupWindow =
        PopupWindow(ProgressBar(activity), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

    /**
     * Shows the spinner centred over anchor's window; a modal one takes the touches.
     */
    fun showLoading(modal: Boolean, popup: PopupWindow?, anchor: View, activity: Activity, fragment: Fragment?) {
        if (popup == null || popup.isShowing || activity.isFinishing || fragment?.isAdded == false) return
        anchor.post {
            if (!popup.isShowing && anchor.windowToken != null && !activity.isFinishing) {
                popup.isFocusable = modal
                popup.isTouchable = modal
                popup.showAtLocation(anchor, Gravity.CENTER, 0, 0)
            }
        }
    }

    fun hideLoading(popup: PopupWindow?, async: Boolean, activity: Activity, fragment: Fragment?) {
        if (popup == null) return
        if (async) activity.runOnUiThread { popup.dismiss() } else popup.dismiss()
    }

    fun getThemeColor(@AttrRes attr: Int, ctx: Context): Int {
        val value = TypedValue()
        ctx.theme.resolveAttribute(attr, value, true)
        return value.data
    }

    /** The list without the articles of the publications in filteredPubs. */
    fun filterArticlesFromAltPubs(filteredPubs: List<String>, list: List<CosmosArticleSummary>): List<CosmosArticleSummary> =
        list.filterNot { it.section?.cosmosPublicationId in filteredPubs }

    /** A list with a header title has a dark header row. */
    fun isHeader(title: String?): Boolean = !title.isNullOrEmpty()

    fun getWebLinkColour(ctx: Context): Int = ContextCompat.getColor(ctx, R.color.colorAccent)

    /**
     * Markets widget web view: JavaScript on, onPageFinished after each load, and the failing URL
     * published when a page fails to load.
     */
    fun configureMarketsWebView(wv: WebView, marketsAPILoadFailedPublisher: PublishSubject<String>, onPageFinished: () -> Unit): WebView {
        wv.settings.javaScriptEnabled = true
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                onPageFinished()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame != false) marketsAPILoadFailedPublisher.onNext(request?.url?.toString() ?: "")
            }
        }
        return wv
    }
}
