/*
 * Holds one full article as parsed from the backend. Unlike the other article models it is not
 * Parcelable, so it cannot be put into a Bundle or Intent as is. Two getters derive read-only
 * values from the stored fields.
 */
package com.galravan.sdk.core.model

/**
 * A full article. widgets is the body, taken from widgetsPayload.
 */
data class CosmosArticle(
        val key: Long? = null,
        val slug: String? = null,
        val pub_url: String? = null,
        val publication: CosmosPublication? = null,
        val section: CosmosSection? = null,
        val subsection: CosmosSection? = null,
        val image_header: CosmosImage? = null,
        val ad_tag_custom: String? = null,
        val content_type: String? = null,
        val author: CosmosAuthor? = null,
        val title_text: String? = null,
        val title2: String? = null,
        val title3Text: String? = null,
        val introText: String? = null,
        val authorsString: String? = null,
        val published: Long? = null,
        val updated: Long? = null,
        val read_duration: Int? = null,
        val sponsor: String? = null,
        val comments_enabled: Boolean? = null,
        val companies: List<CosmosCompany>? = null,
        val widgetsPayload: List<CosmosArticleWidget> = emptyList()
) {
    /**
     * Returns widgetsPayload itself, which is non-null and defaults to an empty list, so this
     * nullable type is wider than the value.
     */
    val widgets: List<CosmosArticleWidget>?
        get() = widgetsPayload

    /**
     * Null when section is null or when its name is null.
     */
    val articleSection: String?
        get() = section?.name
}
