/*
 * Feeds a state-saving pager one ArticleFragment per article summary. Each page's arguments carry
 * its 1-based position and the total count, plus the summary when one is present.
 */
package com.welvedex.ui.ui.adapter

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.welvedex.ui.ui.fragment.ArticleFragment
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.ui.model.CosmosArticleListInfo

class ArticlePagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Null yields a count of zero, so the pager shows no pages.
     */
    var articles: List<CosmosArticleSummary>? = null

    override fun getItem(position: Int): Fragment {
        val fragArgs = Bundle()
        // The position is shifted to 1-based, so position 0 of 5 articles becomes list info (1,
        // 5).
        fragArgs.putParcelable("list_info_key", CosmosArticleListInfo(position + 1, count))
        val summary = articles?.get(position)
        if (summary != null) {
            fragArgs.putParcelable("summary_key", summary)
        }
        return ArticleFragment.newInstance(fragArgs)
    }

    override fun getCount() = articles?.size ?: 0

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Throws ClassCastException if a restored page fragment is not an ArticleFragment.
        return super.instantiateItem(container, position) as ArticleFragment
    }
}
