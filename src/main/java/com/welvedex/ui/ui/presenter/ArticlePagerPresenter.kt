/*
 * Works out the list of articles for the pager and hands it to the Vu together with the
 * interstitial ad list. The list comes from this presenter's memory, the saved state, the
 * arguments or the list cache, in that order. Only on the first link is the pager moved to the
 * selected article.
 */
package com.welvedex.ui.ui.presenter

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.business.CosmosAdService
import com.welvedex.ui.ui.vu.ArticlePagerVu
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.getCore
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.ui.model.CosmosArticleListInfo
import org.kodein.di.Kodein
import org.kodein.di.generic.instance

/**
 * The list's articles to swipe through, handed over in the extras or through the list cache,
 * opened at the selected one.
 */
class ArticlePagerPresenter(kodein: Kodein = App.kodein) : BasePresenter<ArticlePagerVu>() {

    private val cosmos: Cosmos by kodein.instance()
    private val cosmosAdService: CosmosAdService by kodein.instance()

    private var articles: ArrayList<CosmosArticleSummary>? = null

    override fun onLink(vu: ArticlePagerVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)
        // The first source that is present wins; if none is, the method returns and the Vu gets
        // nothing.
        val list = articles
            ?: inState?.getParcelableArrayList(ARTICLE_LIST_KEY)
            ?: args.getParcelableArrayList(ARTICLE_LIST_KEY)
            ?: args.takeIf { it.containsKey(KEY_CACHE) }
                ?.let { cosmos.getCore().articleListCacheService.get(it.getInt(KEY_CACHE)) }?.let { ArrayList(it) }
            ?: return
        // This is worked out before articles is assigned, so later links do not jump away from the
        // page the reader is on.
        val firstLink = articles == null
        articles = list
        // The list position is one-based: position 3 gives index 2, and missing list info gives
        // index 0.
        val position = (args.getParcelable<CosmosArticleListInfo>(LIST_INFO_KEY)?.position ?: 1) - 1
        vu.updateArticles(list, cosmosAdService.interstitialAdList, position)
        // An index outside the list gives null from getOrNull, and then no navigation happens.
        if (firstLink) list.getOrNull(position)?.let { vu.navToArticlePosition(it) }
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // The saved list is read back first by the next onLink, ahead of the arguments.
        articles?.let { outState.putParcelableArrayList(ARTICLE_LIST_KEY, it) }
    }

    companion object {
        const val ARTICLE_LIST_KEY = "article_list_key"
        const val KEY_CACHE = "key_cache"
        const val LIST_INFO_KEY = "list_info_key"
    }
}
