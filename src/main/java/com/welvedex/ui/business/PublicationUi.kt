/*
 * Declares the per-publication settings a UI implementation supplies: names, an ad unit id,
 * string-keyed Int maps for several layout kinds, and the SDK UI configuration.
 */
package com.welvedex.ui.business

import com.galravan.sdk.ui.model.CosmosUiConfig

interface PublicationUi {

    val publication: String

    var businessPub: String

    val adUnitId:Int
    

    val smallSummaryLayoutMap: Map<String, Int>

    val bigSummaryLayoutMap: Map<String, Int>

    val articleListWidgetHeaderLayoutMap: Map<String, Int>

    val articleHeaderHolderLayoutMap: Map<String, Int>

    val relatedArticleLayoutMap: Map<String, Int>

    val uiConfig: CosmosUiConfig
}
