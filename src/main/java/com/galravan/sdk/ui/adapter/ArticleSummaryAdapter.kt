/*
 * Extends the shared summary list with a header row, featured big rows, per-type ad sizes and
 * full-screen interscroller rows. rowKindOf picks each row's kind, and SummaryListAdapter turns
 * that kind into a view type and a holder. While binding, the base class calls back into
 * bindTopHolder for the header and bindInterScroller for interscroller rows. Most constructor
 * arguments go straight to SummaryListAdapter; only those this class reads itself are kept as
 * fields.
 */
package com.galravan.sdk.ui.adapter

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.core.model.CosmosHuaweiAdConfig
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.viewholder.HeaderHolder
import com.google.android.gms.ads.AdSize

/**
 * The article list: the header row, then the summaries. The first (with bigFirstArticle) and every
 * Nth summary are big, unless onlyShowSmallArticleView. Ad rows take the first size that adSizeMap
 * gives their type; the interscroller row is a window on the app's ad, reporting its impression
 * and clicks, and collapses once its config is forceHide.
 */
class ArticleSummaryAdapter(
    articleClickListener: OnClickListener<CosmosArticleSummary>,
    private val interScrollerClickListener: OnClickListener<Boolean>?,
    private val interScrollerImpressionListener: OnClickListener<Boolean>?,
    private val bigFirstArticle: Boolean,
    private val headerTitle: String?,
    private val headerBackgroundColour: Int,
    private val headerTextColour: Int,
    emptyStateTitle: String,
    emptyStateMessage: String,
    emptyStateIcon: Int?,
    emptyStateNoInternetMsg: String?,
    tintEmptyStateIcon: Boolean,
    uiConfig: CosmosUiConfig,
    getTreatment: ((CosmosArticleSummary) -> Int?)?,
    getArticleSummaryBackground: ((CosmosArticleSummary) -> Boolean)?,
    publisherToSmallSummaryLayoutResource: Map<String, Int>?,
    private val publisherToBigLayoutLayoutResource: Map<String, Int>?,
    private val everyNthArticleToBeFeaturedArticle: Int?,
    private val onlyShowSmallArticleView: Boolean,
    articleSummaryImagePlaceHolderRes: Int?,
    adUnitId: String?,
    private val activity: Activity,
    private val linkUrlPrefix: String?,
    private val linkPackageName: String?,
    onAuthorClickListener: OnClickListener<CosmosAuthor>?,
    enableFreelabel: Boolean,
    private val adSizeMap: List<Pair<String, List<AdSize>>>,
    private val huaweiAdConfig: CosmosHuaweiAdConfig?,
    hasBigSummaryCaptionView: Boolean,
    showUpdatedTime: Boolean,
    showCustomNoInternet: Boolean
) : SummaryListAdapter(
    articleClickListener, emptyStateTitle, emptyStateMessage, emptyStateIcon,
    emptyStateNoInternetMsg, tintEmptyStateIcon, uiConfig, getTreatment,
    getArticleSummaryBackground, publisherToSmallSummaryLayoutResource,
    articleSummaryImagePlaceHolderRes, adUnitId, onAuthorClickListener, enableFreelabel,
    hasBigSummaryCaptionView, showUpdatedTime, showCustomNoInternet
) {

    // The order of the checks matters. Interscroller ads come first, then any other ad goes to the
    // base class as an AD row, and only plain articles can be big. The index counts from the first
    // article after the header, and ads count toward it. Example: with bigFirstArticle and nth =
    // 5, indices 0, 5 and 10 are big. Without bigFirstArticle, index 0 is small because the Nth
    // rule needs index > 0.
    override fun rowKindOf(index: Int, summary: CosmosArticleSummary): RowKind {
        // A null setting becomes 0, which turns off the every-Nth rule, since the check below
        // needs nth > 0. That check also keeps the modulo from dividing by zero.
        val nth = everyNthArticleToBeFeaturedArticle ?: 0
        return when {
            summary.adConfig?.adType == CosmosAdTypeConfig.AdType.Interscoller ->
                RowKind(INTER_SCROLLER)
            // An ad at a featured index stays an ad row. The featured slot is not passed on to the
            // next article.
            summary.adConfig != null -> super.rowKindOf(index, summary)
            !onlyShowSmallArticleView && ((bigFirstArticle && index == 0) || (nth > 0 && index > 0 && index % nth == 0)) ->
                RowKind(BIG, layoutFor(publisherToBigLayoutLayoutResource, summary))
            else -> super.rowKindOf(index, summary)
        }
    }

    // Uses the first entry in list order whose key equals the config's typeKey, and takes the
    // first size in it. The result is null when no key matches or that entry's size list is empty.
    // The size is part of RowKind, so ads of different sizes get different view types.
    override fun adSizeOf(adConfig: CosmosAdTypeConfig): AdSize? =
        adSizeMap.firstOrNull { it.first == adConfig.typeKey }?.second?.firstOrNull()

    override fun createTopHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        HeaderHolder.newInstance(parent, uiConfig, headerBackgroundColour, headerTextColour)

    // The cast holds because the base class sends only the top row's holder here, and
    // createTopHolder made that holder.
    override fun bindTopHolder(holder: RecyclerView.ViewHolder) {
        (holder as HeaderHolder).update(headerTitle)
    }

    // Layout params are set again on every bind, because a recycled holder may move between a
    // hidden and a shown interscroller.
    override fun bindInterScroller(holder: InterScrollerHolder, summary: CosmosArticleSummary) {
        val hidden = summary.adConfig?.forceHide == true
        // A shown row is as tall as the display, so the ad behind the list is visible for one full
        // screen of scrolling. A hidden row has height 0 and collapses.
        holder.itemView.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            if (hidden) 0 else activity.resources.displayMetrics.heightPixels
        )
        if (hidden) {
            // Clears any listener left from an earlier bind, so a collapsed row reports no clicks.
            holder.itemView.setOnClickListener(null)
        } else {
            holder.itemView.setOnClickListener { interScrollerClickListener?.onClick(true) }
            // Fires on every bind of a shown row, so scrolling back to the row can report the
            // impression again.
            interScrollerImpressionListener?.onClick(true)
        }
    }
}
