package com.galravan.sdk.ui.fragment

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galravan.sdk.ui.utils.UiUtils

/**
 * The comments page: Disqus pages (its sign-in) stay in the web view, links to the publication's
 * articles open in the app, other links in whichever app takes them. After a sign-in the thread
 * is loaded again.
 */
class CommentsWebViewClient(private val fragment: CommentsFragment) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        return when {
            fragment.slugIfArticleIsDeepLink(Intent.ACTION_VIEW, url) != null -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(view.context.packageName)
                fragment.startActivity(intent)
                true
            }
            request.url.host?.endsWith("disqus.com") == true -> false
            else -> {
                UiUtils.viewUrl(url, view.context)
                true
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // Disqus ends its sign-in on this page; the thread is then shown signed in.
        if (url?.contains(LOGIN_SUCCESS) == true) fragment.setUpAndLoadComments()
    }

    companion object {
        private const val LOGIN_SUCCESS = "disqus.com/next/login-success"
    }
}
