/*
 * Drives the article menu of a screen that shows one article at a time. The implementer supplies
 * the persist service, the current summary and a coroutine scope, and feeds shown articles into
 * onPresenterPublishedNext. That call stores the summary and invalidates the menu, so
 * onArticleMenuPrepare sets each item's visibility and bookmark state again. Clicks on the
 * comments, bookmark and share items are handled by onArticleMenuClicked, always against the
 * stored summary.
 */
package com.welvedex.ui.ui.activity

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.welvedex.ui.R
import com.welvedex.ui.business.CosmosService
import com.welvedex.ui.data.model.NullableWrapper
import com.welvedex.ui.utils.AppUtils
import com.welvedex.ui.utils.ArticleUtils
import com.galravan.sdk.core.client.ArticlePersistService
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.utils.PubUtils
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A screen that presents articles: the article menu (comments with their count badge, bookmark,
 * share) acts on the article currently shown.
 */
interface ArticlePresenterActivity : CoroutineScope {

    val coreConfig: CosmosCoreConfig

    val articlePresentedPublisher: PublishSubject<NullableWrapper<CosmosArticleSummary>>

    val articlePersistService: ArticlePersistService

    var currentArticleSummary: CosmosArticleSummary?

    fun onArticleMenuCreate(menu: Menu?, activity: Activity, cosmosService: CosmosService) {
        activity.menuInflater.inflate(R.menu.article_menu, menu)
        // The comments item draws its own action view for the count badge, and taps on an action
        // view do not reach onOptionsItemSelected by themselves, so the listener forwards them.
        menu?.findItem(R.id.menu_article_comments)?.let { item ->
            item.actionView?.setOnClickListener { activity.onOptionsItemSelected(item) }
        }
    }

    fun onArticleMenuPrepare(menu: Menu?, activity: Activity) {
        val summary = currentArticleSummary
        // A null summary or a null comments_enabled flag hides the item, because only an exact
        // true shows it.
        menu?.findItem(R.id.menu_article_comments)?.isVisible = summary?.comments_enabled == true
        menu?.findItem(R.id.menu_article_share)?.isVisible = summary != null && ArticleUtils.supportsShare(summary)
        menu?.findItem(R.id.menu_article_bookmark)?.let {
            it.isVisible = summary != null
            // The bookmark shows as saved only when there is a summary and the persist service
            // already holds its key.
            showBookmark(it, summary != null && articlePersistService.has(summary.key))
        }
    }

    private fun showBookmark(item: MenuItem, saved: Boolean) {
        item.isChecked = saved
        item.setIcon(if (saved) R.drawable.ic_bookmark_on else R.drawable.ic_bookmark_off)
    }

    fun onArticleMenuClicked(item: MenuItem?, activity: Activity): Boolean {
        // With no article shown, every item is left unhandled and false is returned.
        val summary = currentArticleSummary ?: return false
        return when (item?.itemId) {
            R.id.menu_article_comments -> {
                activity.startActivity(CoreFragmentContainerActivity.gotoComments(activity, summary.pub_url, summary.slug))
                true
            }
            R.id.menu_article_bookmark -> {
                launch {
                    // The saved state is read from the persist service at click time, not from the
                    // item's checked flag, so the toggle follows the stored truth.
                    val saved = !articlePersistService.has(summary.key)
                    if (saved) articlePersistService.add(summary) else articlePersistService.remove(summary.key)
                    // The item is updated in place: a rebuilt menu would lose the comment count of its badge.
                    activity.runOnUiThread { item?.let { showBookmark(it, saved) } }
                }
                true
            }
            R.id.menu_article_share -> {
                // A summary without a pub_url gives an empty path to getArticleUrl.
                val url = PubUtils.getArticleUrl(activity.getString(AppUtils.shareBaseUrlRes), summary.pub_url ?: "")
                activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, url)
                }, null))
                true
            }
            else -> false
        }
    }

    fun onPresenterPublishedNext(w: NullableWrapper<CosmosArticleSummary>, activity: Activity) {
        // The wrapped value may be null, and then the invalidated menu hides the comments, share
        // and bookmark items.
        currentArticleSummary = w.wrapped
        activity.invalidateOptionsMenu()
    }
}
