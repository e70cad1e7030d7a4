/*
 * Lists an author's page on top of SummaryListAdapter: the top row is the author card, and below
 * it are the author's summaries and ads. The constructor fixes some base arguments: the
 * empty-state icon is tinted, there is no author click listener, and updated times are hidden.
 * Because the listener is null, summary holders are created with author clicks off.
 */
package com.galravan.sdk.ui.adapter

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.core.model.CosmosHuaweiAdConfig
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.viewholder.AuthorSummaryHolder

/** An author's page: the author card, then the author's articles. */
class AuthorPageAdapter(
    articleClickListener: OnClickListener<CosmosArticleSummary>,
    private val author: CosmosAuthor?,
    emptyStateTitle: String,
    emptyStateMessage: String,
    emptyStateIcon: Int?,
    emptyStateNoInternetMsg: String?,
    uiConfig: CosmosUiConfig,
    getTreatment: ((CosmosArticleSummary) -> Int?)?,
    getArticleSummaryBackground: ((CosmosArticleSummary) -> Boolean)?,
    publisherToSmallSummaryLayoutResource: Map<String, Int>?,
    articleSummaryImagePlaceHolderRes: Int?,
    private val bigAdLayoutResource: Int?,
    private val smallAdLayoutResource: Int?,
    adUnitId: String?,
    private val activity: Activity,
    private val linkUrlPrefix: String?,
    private val linkPackageName: String?,
    enableFreelabel: Boolean,
    private val huaweiAdConfig: CosmosHuaweiAdConfig?,
    hasBigSummaryCaptionView: Boolean,
    showCustomNoInternet: Boolean
) : SummaryListAdapter(
    articleClickListener, emptyStateTitle, emptyStateMessage, emptyStateIcon,
    emptyStateNoInternetMsg, true, uiConfig, getTreatment, getArticleSummaryBackground,
    publisherToSmallSummaryLayoutResource, articleSummaryImagePlaceHolderRes, adUnitId, null,
    enableFreelabel, hasBigSummaryCaptionView, false, showCustomNoInternet
) {

    /**
     * An ad row whose config gives no layout of its own takes smallAdLayoutResource. layoutRes is
     * part of RowKind, so the value filled in here also decides which view type, and so which
     * holders, the row shares.
     */
    override fun rowKindOf(index: Int, summary: CosmosArticleSummary): RowKind =
        super.rowKindOf(index, summary).let {
            if (it.kind == AD) it.copy(layoutRes = it.layoutRes ?: smallAdLayoutResource) else it
        }

    /**
     * Builds the author card used as the top row.
     */
    override fun createTopHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        AuthorSummaryHolder.newInstance(parent, uiConfig)

    /**
     * The cast holds because only the top row, which createTopHolder made, reaches bindTopHolder.
     */
    override fun bindTopHolder(holder: RecyclerView.ViewHolder) {
        (holder as AuthorSummaryHolder).update(author)
    }
}
