package com.welvedex.ui.business

import com.welvedex.ui.R
import com.welvedex.ui.utils.AppUtils
import com.galravan.sdk.Cosmos
import com.galravan.sdk.ui.model.CosmosUiConfig

/**
 * The app's publication (Business Day) over the Cosmos SDK: its UI settings and the SDK itself.
 * The summary layout maps are empty, so the SDK draws its own summary layouts.
 */
class CosmosService(val cosmos: Cosmos, override val uiConfig: CosmosUiConfig) : PublicationUi {

    override val publication: String = BusinessPubType.PUB_BUSINESS_DAY.publication

    override var businessPub: String = publication

    override val adUnitId: Int = if (AppUtils.enableTestAds) R.string.ad_unit_test else R.string.ad_unit_id_live

    override val smallSummaryLayoutMap: Map<String, Int> = emptyMap()

    override val bigSummaryLayoutMap: Map<String, Int> = emptyMap()

    override val articleListWidgetHeaderLayoutMap: Map<String, Int> = emptyMap()

    override val articleHeaderHolderLayoutMap: Map<String, Int> = emptyMap()

    override val relatedArticleLayoutMap: Map<String, Int> = emptyMap()

    /** The sister publications whose articles this app leaves out. */
    val filteredPubs: List<String>
        get() = BusinessPubType.values().map { it.publication }.filter { it.isNotEmpty() && it != businessPub }
}
