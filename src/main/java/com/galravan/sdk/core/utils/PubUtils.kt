package com.galravan.sdk.core.utils

import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleStub
import com.galravan.sdk.core.model.CosmosArticleSummary

object PubUtils {

    /**
     * The web address of an article: base URL and pub_url joined by one slash, with no trailing
     * slash. For "https://site/" and "/pub/sec/slug/" this gives "https://site/pub/sec/slug".
     */
    fun getArticleUrl(baseUrl: String, pubUrl: String): String =
            baseUrl.trimEnd('/') + "/" + pubUrl.trim('/')

    /**
     * A summary-only article (no body widgets) is not complete.
     */
    fun isArticleComplete(article: CosmosArticle): Boolean = !article.widgets.isNullOrEmpty()

    fun summaryFromStub(stub: CosmosArticleStub): CosmosArticleSummary = CosmosArticleSummary(
            key = stub.key ?: 0L,
            slug = stub.slug ?: "",
            pub_url = stub.pub_url,
            title_section_text = stub.title,
            image = stub.image,
            section = stub.section,
            published = stub.published,
            updated = stub.updated
    )
}
