/*
 * Lists the saved articles in the article list Vu's bookmarks mode, with refresh turned off and no
 * ads. A tap passes the whole list and the tapped position to the pager, either directly in the
 * bundle or through the list cache when the list is too big. The list is read again from the
 * persist service on every link.
 */
package com.welvedex.ui.ui.presenter

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.CosmosService
import com.welvedex.ui.ui.vu.ArticleListVu
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.client.ArticleListCacheService
import com.galravan.sdk.core.getCore
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber

/**
 * The saved articles, in the article list's bookmarks mode; a tap opens them in the pager.
 */
class BookmarksPresenter(kodein: Kodein = App.kodein) : ListFocusablePresenter<ArticleListVu>() {

    private val cosmos: Cosmos by kodein.instance()
    private val cosmosService: CosmosService by kodein.instance()

    override fun onLink(vu: ArticleListVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)
        val res = vu.activity.resources
        // In bookmarks mode the list has no ads, and the empty state shows the bookmarks texts and
        // icon.
        vu.setup(cosmos, cosmosService.smallSummaryLayoutMap, cosmosService.bigSummaryLayoutMap, false, null, false,
            res.getString(R.string.bookmarks_empty_title), res.getString(R.string.bookmarks_empty_msg),
            R.drawable.ic_nav_today_selected, isBookmarks = true, listAdConfig = emptyList())
        vu.setRefreshEnabled(false)

        rxSubs.add(vu.articleSelectObservable.subscribe({ article ->
            val articles = vu.articles
            val params = Bundle()
            // The position is one-based: the first article gives position 1 of size. A key that is
            // not in the list gives -1 plus 1, which is 0.
            params.putParcelable("list_info_key", CosmosArticleListInfo(articles.indexOfFirst { it.key == article.key } + 1, articles.size))
            // Lists that need caching go through the cache service, so they are not put into the
            // bundle.
            if (ArticleListCacheService.requireCaching(articles)) {
                ArticleListPresenter.gotoCachedArticles(articles, cosmos.getCore().articleListCacheService, params, rxSubs, vu, isBookmarks = true)
            } else {
                // The key equals ArticlePagerPresenter.ARTICLE_LIST_KEY, just as the list info key
                // above equals its LIST_INFO_KEY.
                params.putParcelableArrayList("article_list_key", ArrayList(articles))
                vu.gotoArticle(params, isBookmarks = true)
            }
        }, { Timber.e(it, "articleSelectObservable failed") }))

        // Reading the persist service on each link picks up bookmarks added or removed while the
        // screen was away.
        vu.showArticles(cosmos, cosmos.getCore().articlePersistService.list(), isBookmarks = true, isRefresh = true,
            isAppReOpening = false, listAdConfig = emptyList())
        // The focus request is resolved after the articles are shown, so the target is already in
        // the list.
        resolveFocusOnArticleRequest()
    }
}
