/*
 * Hosts a pager of articles, wiring an MVP dispatcher to a presenter and vu, and tells the
 * launching screen which article to scroll back to. While resumed, each summary emitted on
 * articlePresentedPublisher is handled on the main thread: it goes to onPresenterPublishedNext, is
 * logged to analytics when its pub_url is non-empty, and triggers a comment-count request. The
 * count comes back through commentsResponse, which posts to handler to update the toolbar badge.
 * onBackPressed compares the pager position with the position passed in the intent and sets the
 * result before finishing.
 */
package com.welvedex.ui.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.data.model.NullableWrapper
import com.welvedex.ui.ui.fragment.BookmarksFragment
import com.welvedex.ui.ui.presenter.ArticlePagerPresenter
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.vu.ArticlePagerVu
import com.welvedex.ui.utils.UiUtils
import com.galravan.sdk.core.getCore
import com.galravan.sdk.core.getDisqusThreadInfo
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.client.ArticlePersistService
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.model.CosmosDisqusThreadMeta
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.utils.PubUtils
import com.galravan.sdk.ui.model.CosmosArticleListInfo

import io.chthonic.mythos.mvp.MVPDispatcher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import kotlinx.coroutines.Dispatchers

import org.kodein.di.generic.instance

import timber.log.Timber

class ArticlePagerActivity : ToolbarMVPActivity<ArticlePagerPresenter, ArticlePagerVu>(), ArticlePresenterActivity {

    override val coreConfig: CosmosCoreConfig by App.kodein.instance()

    override fun createMVPDispatcher(): MVPDispatcher<ArticlePagerPresenter, ArticlePagerVu> {
        // MVP_UID lives in the companion object, so every instance of this activity passes the
        // same id; the presenter is built lazily and the vu through its constructor reference.
        return MVPDispatcher(
            MVP_UID,
            PresenterCacheLazy { ArticlePagerPresenter() },
            ::ArticlePagerVu
        )
    }

    override val coroutineContext get() = Dispatchers.Default

    override val articlePresentedPublisher: PublishSubject<NullableWrapper<CosmosArticleSummary>> by lazy {
        PublishSubject.create<NullableWrapper<CosmosArticleSummary>>()
    }

    override val articlePersistService: ArticlePersistService
        get() {
            return cosmos.getCore().articlePersistService
        }

    /**
     * Volatile makes a write on one thread visible to reads on another.
     */
    @Volatile override var currentArticleSummary: CosmosArticleSummary? = null

    /**
     * Created in onCreate with the no-argument constructor, so it posts to the main thread's
     * looper; its pending callbacks are dropped in onDestroy.
     */
    var handler: Handler? = null
    private var isBookmarks = false
    private val commentsResponse: AsyncResponse<CosmosDisqusThreadMeta> by lazy {
        object : AsyncResponse<CosmosDisqusThreadMeta> {
            override fun onSuccess(result: CosmosDisqusThreadMeta?) {
                // Only the first response entry is used; a null result or an empty response gives
                // null, and the posted block then leaves the badge as it is. Posting through
                // handler runs the UI update on the main thread whatever thread the callback
                // arrives on, and nothing is posted if handler is null.
                val numComments = result?.response?.getOrNull(0)?.posts
                handler?.post {
                    if (numComments != null && numComments > 0) {
                        setComments(numComments)
                    }
                }
                Timber.d("Success getting comment thread info:  $result")
            }

            override fun onFail(error: CosmosError) {
                Timber.d("Failure getting comment thread info:  $error")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handler = Handler()
        // Missing extras give null, which leaves isBookmarks false.
        val isBook = intent.extras?.getBoolean(BookmarksFragment.IS_BOOKMARKS)
        if (isBook == true) {
            isBookmarks = true
        }

        val toolbar = mvpDispatcher.vu?.toolbar
        if (toolbar != null) {
            UiUtils.initLogoToolbar(this, toolbar)
            toolbar.setBackgroundColor(toolbar.context.resources.getColor(R.color.color_toolbar))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        onArticleMenuCreate(menu, this, cosmosService)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        onArticleMenuPrepare(menu, this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        Timber.d("onOptionsItemSelected")
        // onArticleMenuClicked returns false when it did not handle the item; either way this
        // method reports the event as consumed.
        if (!onArticleMenuClicked(item, this)) {
            when (item?.itemId) {
                android.R.id.home -> onSupportNavigateUp()
                else -> super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    override fun onResume() {
        // Results are observed on the main thread so the menu and toolbar can be touched; rxSubs
        // is cleared in onDestroy.
        rxSubs.add(articlePresentedPublisher
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onPresenterPublishedNext(it, this)

                    // Analytics
                    it.wrapped?.pub_url?.let { pubUrl ->
                        if (pubUrl.isNotEmpty())
                            analyticsService.evtArticle(pubUrl)
                    }
                    it.wrapped?.let { articleSummary -> updateCommentsCount(articleSummary) }
                },
                {t -> Timber.e(t, "articlePresentedPublisher failed")}
            ))

        super.onResume()
    }

    override fun onDestroy() {
        rxSubs.clear()
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        Timber.d("onSupportNavigateUp")
        if (!super.onSupportNavigateUp()) {
            onBackPressed()
        }
        return true
    }

    override fun onBackPressed() {

        // Previous position has changed if the listInfo position does not match
        // currentArticlePosition set by the user scrolling article pages.
        // We use that fact to determine if we'll ask for a position scroll when we return.
        val currentArticlePosition = mvpDispatcher.vu?.getCurrentArticlePosition()
        // Example: a list position of 5 and a pager position of 4 satisfy 5 - 1 == 4, so no scroll
        // is requested; a missing listInfo or a null pager position counts as a change.
        val parElem = intent.getParcelableExtra<Parcelable>("list_info_key")
        val listInfo = parElem as? CosmosArticleListInfo?
        val positionChanged = !(listInfo != null &&
                (currentArticlePosition != null &&
                        listInfo.position - 1 == currentArticlePosition))

        Timber.d("onBackPressed: listInfo = $listInfo, currentPos = $currentArticlePosition")

        val resultIntent = Intent()
        if (positionChanged) {
            Timber.d("onBackPressed: pos change, request scroll")
            mvpDispatcher.vu?.getFocusedArticle()?.let { focusedArticle ->
                resultIntent.putExtra(
                    "current_article_key",
                    focusedArticle.key
                )
            }
        } else {
            Timber.d("onBackPressed: no pos change, ignore scroll")
        }

        if (isBookmarks) {
            // The value stored under IS_BOOKMARKS is the bookmarks request code, not a boolean.
            resultIntent.putExtra(BookmarksFragment.IS_BOOKMARKS, BookmarksFragment.BOOKMARKS_REQUEST_CODE)
        }

        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(Activity.RESULT_OK, resultIntent)
        super.onBackPressed()
    }

    private fun updateCommentsCount(summary: CosmosArticleSummary) {
        val pubUrl = summary.pub_url
        val commentsEnabled = summary.comments_enabled
        // Comment counts are fetched only when pub_url is present and comments_enabled is true.
        // The article URL is the default base URL joined with pub_url plus a trailing slash; the
        // !! throws if resources is null.
        if (pubUrl != null && commentsEnabled != null && commentsEnabled == true) {
            val baseUrl = resources?.getString(R.string.base_url_default)!!
            val articleUrl = PubUtils.getArticleUrl(baseUrl, pubUrl) + "/"
            val slug = summary.slug
            val disqusApiKey = resources?.getString(R.string.disqus_api_key)
            val disqusPublicationName = resources?.getString(R.string.disqus_publication_name)
            // The Disqus request is skipped when either the API key or the publication name is
            // empty.
            if (!disqusApiKey.isNullOrEmpty() && !disqusPublicationName.isNullOrEmpty()) {
                cosmos.getDisqusThreadInfo(
                    disqusApiKey,
                    disqusPublicationName,
                    articleUrl,
                    slug,
                    commentsResponse)
            }
        }
    }

    fun setComments(numComments: Int?) {
        // Set comments badge
        val toolbar = mvpDispatcher.vu?.toolbar
        val menu = toolbar?.menu
        val commentItem = menu?.findItem(R.id.menu_article_comments)
        val view = commentItem?.actionView

        val commentCountTextView = view?.findViewById<TextView>(R.id.textview_comments_count)
        // Example: 42 shows "42", while 150 or null shows "99+". If the toolbar, menu item or text
        // view is missing, the safe calls make this a no-op.
        val commentsText = if (numComments != null && numComments <= 99) numComments.toString()
        else MAX_COMMENTS

        commentCountTextView?.text = commentsText
        Timber.d("Comment: $view")
    }

    companion object {

        /**
         * hashCode of the companion object, computed once on first use and shared by all
         * instances.
         */
        private val MVP_UID by lazy { hashCode() }

        /**
         * Generated once on first access, then reused for the rest of the process.
         */
        val REQUEST_CODE by lazy { UiUtils.genRequestCode() }

        const val MAX_COMMENTS = "99+"
    }
}
