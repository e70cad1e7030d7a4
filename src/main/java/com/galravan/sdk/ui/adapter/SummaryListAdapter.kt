/*
 * Base adapter for the article lists. Subclasses supply the top row and may override rowKindOf,
 * adSizeOf and bindInterScroller. Each position resolves to a RowKind. That kind is stored once in
 * rowKinds, and its index there becomes the view type. onCreateViewHolder reads the kind back to
 * choose the holder, its layout and its ad size. Binding dispatches on the holder's class, and
 * recycling tears down any ad view. Callers set articles or errorMessage and then notify the
 * RecyclerView themselves.
 */
package com.galravan.sdk.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.viewholder.AdHolderList
import com.galravan.sdk.ui.viewholder.ArticleSummaryHolder
import com.galravan.sdk.ui.viewholder.EmptyStateHolder
import com.google.android.gms.ads.AdSize

/**
 * The rows shared by the article lists: one top row, then the summaries, or the empty state in
 * their place once data has arrived and there is none. A summary with an adConfig is an ad row.
 */
abstract class SummaryListAdapter(
    private val articleClickListener: OnClickListener<CosmosArticleSummary>,
    private val emptyStateTitle: String,
    private val emptyStateMessage: String,
    private val emptyStateIcon: Int?,
    private val emptyStateNoInternetMsg: String?,
    private val tintEmptyStateIcon: Boolean,
    protected val uiConfig: CosmosUiConfig,
    private val getTreatment: ((CosmosArticleSummary) -> Int?)?,
    private val getArticleSummaryBackground: ((CosmosArticleSummary) -> Boolean)?,
    private val publisherToSmallSummaryLayoutResource: Map<String, Int>?,
    private val articleSummaryImagePlaceHolderRes: Int?,
    private val adUnitId: String?,
    private val onAuthorClickListener: OnClickListener<CosmosAuthor>?,
    private val enableFreelabel: Boolean,
    private val hasBigSummaryCaptionView: Boolean,
    private val showUpdatedTime: Boolean,
    private val showCustomNoInternet: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** What a view type stands for; the view type is the index in rowKinds. */
    protected data class RowKind(val kind: Int, val layoutRes: Int? = null, val adSize: AdSize? = null)

    /**
     * Only grows and is never cleared, so a view type keeps its meaning for the adapter's life.
     * Kinds compare by data-class equality: equal kinds share one view type, and kinds that differ
     * only in layout or ad size get separate ones.
     */
    private val rowKinds = mutableListOf<RowKind>()

    /** Any assignment counts as data, so an empty list then shows the empty state. */
    @get:JvmName("getArticlesList")
    var articles: List<CosmosArticleSummary> = emptyList()
        set(nuArticles) {
            field = nuArticles
            hasValidData = true
        }

    /**
     * Stays false until articles or errorMessage is first assigned, or until a subclass sets it.
     */
    var hasValidData = false
        protected set

    /** Like articles, any assignment (null too) counts as data. */
    var errorMessage: String? = null
        set(nuErrorMessage) {
            field = nuErrorMessage
            hasValidData = true
        }

    var isOnline = true

    /** The top row comes before the articles. */
    val articlesOffset: Int get() = 1

    /**
     * Before any data has arrived, an empty list shows only the top row.
     */
    val hasEmptyState: Boolean get() = hasValidData && articles.isEmpty()

    fun getArticles(): List<CosmosArticleSummary> = articles

    /** The list position of the summary with this key, or -1 when it isn't listed. */
    fun getSummaryPositionFromKey(key: Long): Int =
        articles.indexOfFirst { it.key == key }.let { if (it < 0) -1 else it + articlesOffset }

    /**
     * Example: 3 articles give 4 rows. Valid data with no articles gives 2 rows, the top row and
     * the empty state. Before any data there is 1 row.
     */
    override fun getItemCount(): Int = articlesOffset + if (hasEmptyState) 1 else articles.size

    /**
     * onCreateViewHolder depends on this: it only receives view types returned here, so the kind
     * has already been stored.
     */
    override fun getItemViewType(position: Int): Int {
        val kind = when {
            position < articlesOffset -> RowKind(TOP)
            hasEmptyState -> RowKind(EMPTY)
            else -> rowKindOf(position - articlesOffset, articles[position - articlesOffset])
        }
        // Returns the index of an equal stored kind, or appends the kind and returns its new
        // index. Example: TOP first gets 0, then SMALL with no layout gets 1, then SMALL with
        // layout X gets 2.
        return rowKinds.indexOf(kind).takeIf { it >= 0 } ?: rowKinds.run { add(kind); size - 1 }
    }

    /** The row of the article at index in the list. */
    protected open fun rowKindOf(index: Int, summary: CosmosArticleSummary): RowKind {
        val adConfig = summary.adConfig
        return if (adConfig != null) {
            // The layout comes from the ad config, and the size comes from adSizeOf, which is null
            // unless a subclass overrides it.
            RowKind(AD, adConfig.adUnitLayout, adSizeOf(adConfig))
        } else {
            RowKind(SMALL, layoutFor(publisherToSmallSummaryLayoutResource, summary))
        }
    }

    protected open fun adSizeOf(adConfig: CosmosAdTypeConfig): AdSize? = null

    /**
     * Looks up the summary's publication id, then the DEFAULT_PUB key. With no section or id, only
     * the default key is tried, and a null map gives null. Example: with map {default: A, p1: B},
     * a summary of p2 gets A.
     */
    protected fun layoutFor(map: Map<String, Int>?, summary: CosmosArticleSummary): Int? =
        map?.let { it[summary.section?.cosmosPublicationId ?: DEFAULT_PUB] ?: it[DEFAULT_PUB] }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is an index into rowKinds, as given out by getItemViewType.
        val row = rowKinds[viewType]
        return when (row.kind) {
            TOP -> createTopHolder(parent)
            EMPTY -> EmptyStateHolder.newInstance(
                parent, emptyStateTitle, emptyStateMessage, emptyStateIcon, tintEmptyStateIcon,
                emptyStateNoInternetMsg, showCustomNoInternet, true, uiConfig
            )
            AD -> AdHolderList.newInstance(parent, uiConfig, row.layoutRes, row.adSize)
            // A bare frame; bindInterScroller gives it its size.
            INTER_SCROLLER -> InterScrollerHolder(FrameLayout(parent.context))
            else -> ArticleSummaryHolder.newInstance(
                parent, row.kind == BIG, uiConfig, row.layoutRes, onAuthorClickListener != null,
                hasBigSummaryCaptionView, showUpdatedTime
            )
        }
    }

    protected abstract fun createTopHolder(parent: ViewGroup): RecyclerView.ViewHolder

    protected abstract fun bindTopHolder(holder: RecyclerView.ViewHolder)

    /**
     * The top holder's class belongs to the subclass, so it falls to the last branch. Every other
     * row is an article, so its index is the position minus articlesOffset.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is EmptyStateHolder -> holder.update(isOnline, errorMessage)
            is ArticleSummaryHolder -> {
                val summary = articles[position - articlesOffset]
                holder.update(
                    summary, getTreatment, getArticleSummaryBackground,
                    articleSummaryImagePlaceHolderRes, position, onAuthorClickListener, 0,
                    enableFreelabel
                )
                // Set again on every bind, capturing the summary this bind shows.
                holder.clickView.setOnClickListener { articleClickListener.onClick(summary) }
            }
            is AdHolderList -> {
                val adConfig = articles[position - articlesOffset].adConfig
                // A forceHide ad gets null. Otherwise it uses the config's own unit id, falling
                // back to the adapter-wide adUnitId.
                holder.update(if (adConfig?.forceHide == true) null else adConfig?.adUnitId ?: adUnitId)
            }
            is InterScrollerHolder -> bindInterScroller(holder, articles[position - articlesOffset])
            else -> bindTopHolder(holder)
        }
    }

    /**
     * Does nothing by default; the base rowKindOf never returns INTER_SCROLLER.
     */
    protected open fun bindInterScroller(holder: InterScrollerHolder, summary: CosmosArticleSummary) =
        Unit

    /** An empty row through which the app's interscroller ad, behind the list, is seen. */
    class InterScrollerHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        /**
         * Either holder type may carry an ad view.
         */
        val adView = (holder as? AdHolderList)?.adView ?: (holder as? ArticleSummaryHolder)?.adView
        adView?.apply {
            // The listener is dropped before destroy, so no ad callback reaches a holder that is
            // being reused.
            adListener = null
            removeAllViews()
            destroy()
        }
        (holder as? AdHolderList)?.adView = null
        (holder as? ArticleSummaryHolder)?.adView = null
    }

    /**
     * These are kind values stored in RowKind, not view types. View types come from positions in
     * rowKinds.
     */
    companion object {
        /**
         * Fallback key in the publication-to-layout maps.
         */
        const val DEFAULT_PUB = "default"
        const val TOP = 0
        const val EMPTY = 1
        const val SMALL = 2
        const val BIG = 3
        const val AD = 4
        const val INTER_SCROLLER = 5
    }
}
