package com.galravan.sdk.ui.model

import com.galravan.sdk.core.model.CosmosArticleWidgetData

/**
 * One row of the article view: the widget type (a key of ArticleAdapter.WIDGETS), its id and data,
 * and what ArticleWidgetUtils made of it for the holder (a CosmosArticleStub for article cards).
 */
data class ProcessedWidget<T>(
    val type: String,
    val id: String?,
    val data: CosmosArticleWidgetData?,
    val processedData: T
)
