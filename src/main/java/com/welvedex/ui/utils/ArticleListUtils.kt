/*
 * Supports article-list screens by building an ad unit path from section and subsection, gathering
 * Huawei ad unit IDs from string resources into one config, and detecting whether a fetched page
 * repeats articles already shown. The ad path methods chain: the public one rejects a missing
 * section, then the private one joins the parts.
 */
package com.welvedex.ui.utils

import android.content.Context
import android.net.Uri
import com.welvedex.ui.R
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosHuaweiAdConfig

object ArticleListUtils {

    /**
     * Returns null when section is null or empty, so a subsection alone never yields a path.
     */
    fun getSubsectionAdUnitIdPath(section: String?, subsection: String?): String? {
        return when {
            section.isNullOrEmpty() -> null
            else -> configAdUnitPath(section, subsection)
        }
    }

    /**
     * With no subsection the section comes back unchanged; otherwise the subsection is appended as
     * an encoded path segment through Uri's builder.
     */
    private fun configAdUnitPath(section: String, subsection: String?): String {
        return when {
            subsection.isNullOrEmpty() -> section
            else -> Uri.parse(section).buildUpon().appendPath(subsection).build().toString()
        }
    }

    fun getHuaweiAdConfig(context: Context): CosmosHuaweiAdConfig {
        // Argument order matters here: interstitial, two banners, block, then native.
        return CosmosHuaweiAdConfig(
            context.getString(R.string.huawei_ad_id_interstitial),
            context.getString(R.string.huawei_ad_id_banner_1),
            context.getString(R.string.huawei_ad_id_banner_2),
            context.getString(R.string.huawei_ad_id_block),
            context.getString(R.string.huawei_ad_id_native)
        )
    }

    /**
     * Checks whether the first article of [articleList] is already in [oldArticles]
     * (anywhere but its last position) with the same key, published date and,
     * if the old one has one, the same updated date.
     *
     * This cannot happen for bookmarks.
     */
    fun checkIfArticleListAlreadyLoaded(
        oldArticles: List<CosmosArticleSummary>,
        articleList: List<CosmosArticleSummary>?,
        isBookmarks: Boolean
    ): Boolean {
        return articleList?.takeIf { it.isNotEmpty() && !isBookmarks }?.let { newArticles ->
            val oldArticleKeys = oldArticles.map { old -> old.key }
            val newArticleKeys = newArticles.map { new -> new.key }
            val indexOfNewList = oldArticleKeys.indexOf(newArticleKeys[0])
            val newFirstArticle = newArticles[0]
            // Example: old keys [a,b,c] and a new list starting with b give index 1, which is
            // below size-1 = 2, so the result is true if published and updated also match. A new
            // list starting with c gives index 2 and the result is false.
            oldArticles.isNotEmpty()
                    && indexOfNewList >= 0
                    && indexOfNewList < oldArticles.size - 1
                    && oldArticles[indexOfNewList].let { oldArticle ->
                oldArticle.key == newFirstArticle.key
                        && oldArticle.published == newFirstArticle.published
                        && (oldArticle.updated == null || oldArticle.updated == newFirstArticle.updated)
            }
        } ?: false
    }
}
