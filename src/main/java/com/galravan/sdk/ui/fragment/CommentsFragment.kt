/*
 * Shows a Disqus comment thread inside a WebView. newInstance stores the comments metadata in the
 * fragment arguments; onCreateView reads it back, enables JavaScript, zoom and third-party
 * cookies, then builds an HTML page whose inline script configures and loads the Disqus embed.
 * Each metadata value is escaped before it goes into a single-quoted JavaScript literal.
 * slugIfArticleIsDeepLink is separate: it extracts the trailing path of an article URL from a VIEW
 * intent.
 */
package com.galravan.sdk.ui.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.galravan.sdk.core.model.CosmosCommentsMeta
import com.galravan.sdk.ui.R
import java.util.regex.Pattern
import timber.log.Timber

class CommentsFragment : Fragment() {
    companion object {
        /**
         * LOG_TAG and TAG resolve to the same simple class name.
         */
        val LOG_TAG: String by lazy { CommentsFragment::class.java.simpleName }
        val TAG: String by lazy { CommentsFragment::class.java.simpleName }

        private const val KEY_COMMENTS_META = "key_comments_meta"
        private const val DISQUS_THREAD_ID = "disqus_thread"

        fun newInstance(
            commentsMeta: CosmosCommentsMeta
        ): CommentsFragment {
            val fragment = CommentsFragment()
            val args = Bundle()
            args.putParcelable(KEY_COMMENTS_META, commentsMeta)
            fragment.setArguments(args)
            return fragment
        }

        /**
         * With null metadata every field is null and each one ends up as the text "null"; the
         * script URL is built before escaping, so a null publicationName gives the host
         * "null.disqus.com".
         */
        private fun getDisqusThread(commentsMeta: CosmosCommentsMeta?): String {
            val articleUrl = commentsMeta?.articleUrl
            val publicationName = commentsMeta?.publicationName
            val commentAuth = commentsMeta?.commentAuth
            val scriptUrl = "https://" + publicationName + ".disqus.com/embed.js"
            val disqusApiKey = commentsMeta?.disqusApiKey
            val articleSlug = commentsMeta?.articleSlug

            return "<div id='$DISQUS_THREAD_ID'></div>" +
                    "<script>" +
                    "var disqus_config = function () { " +
                    "this.page.remote_auth_s3 = '" + escapeJsString(commentAuth) + "'; " +
                    "this.page.url = '" + escapeJsString(articleUrl) + "'; " +
                    "this.page.identifier = '" + escapeJsString(articleSlug) + "'; " +
                    "this.page.api_key = '" + escapeJsString(disqusApiKey) + "';};" +
                    "( function() { var d = document, s = d.createElement('script'); s.src = '" + escapeJsString(scriptUrl) + "'; " +
                    "s.setAttribute('data-timestamp', +new Date()); " +
                    "(d.head || d.body).appendChild(s);})();</script>"
        }

        private fun escapeJsString(value: String?): String {
            // toString on a null String? returns "null", so null input never throws.
            val text = value.toString()
            val sb = StringBuilder(text.length)
            for (c in text) {
                when (c) {
                    '\\', '\'', '"', '<', '>', '&', '/', '\u2028', '\u2029' ->
                        sb.append(String.format("\\u%04x", c.code))
                    else ->
                        if (c.code < 0x20) sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
                }
            }
            return sb.toString()
        }
    }

    private val articleUrlRegexPattern: Pattern by lazy {
        Pattern.compile("^https?://(?:local|sandbox|www)\\.publisher\\.example/(?:[a-z]*/)*(.*)")
    }
    private val commentsWebViewClient: WebViewClient by lazy { CommentsWebViewClient(this) }
    private var commentsMeta: CosmosCommentsMeta? = null

    /**
     * Assigned in onCreateView; calling setUpAndLoadComments before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var commentsWebview: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_comments, container, false)
        // Must run before setUpAndLoadComments, which builds the page from commentsMeta.
        arguments?.let { commentsMeta = it.getParcelable(KEY_COMMENTS_META) }
        commentsWebview = view.findViewById(R.id.comments_webview)
        commentsWebview.settings?.javaScriptEnabled = true
        commentsWebview.settings?.builtInZoomControls = true
        commentsWebview.requestFocusFromTouch()
        commentsWebview.setWebViewClient(commentsWebViewClient)
        commentsWebview.webChromeClient = WebChromeClient()
        // Third-party cookies are enabled for this WebView only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(commentsWebview, true)
        }
        setUpAndLoadComments()
        return view
    }

    internal fun setUpAndLoadComments() {
        val disqusThread = getDisqusThread(commentsMeta)
        // The page is passed base64-encoded, so loadData receives none of its raw HTML characters.
        commentsWebview.loadData(Base64.encodeToString(disqusThread.toByteArray(), Base64.NO_WRAP), "text/html", "base64")
    }

    /**
     * Returns null unless the action is ACTION_VIEW, the data is non-null and the pattern finds a
     * match.
     */
    fun slugIfArticleIsDeepLink(action: String?, data: String?): String? {
        Timber.d("Newsroom Action is: $action and data is: $data")
        if (Intent.ACTION_VIEW == action && data != null) {
            Timber.d("slugIfArticleIsDeepLink: data = $data")
            val matcher = articleUrlRegexPattern.matcher(data)
            Timber.d("Does matcher match: " + matcher.matches())
            // matches() moves the matcher past the input, so start over before searching
            matcher.reset()
            // Because the pattern is anchored with ^, find succeeds only when the data starts with
            // one of the listed hosts.
            if (matcher.find() && matcher.groupCount() >= 1)
                return matcher.group(1)
        }
        return null
    }
}
