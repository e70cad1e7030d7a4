package com.galravan.sdk.core.model

/**
 * How an article screen presents its article. The code travels through a Bundle as "type_key".
 */
sealed class ArticleType(val code: Int) {
    object LiveArticle : ArticleType(0)
    object StaticArticle : ArticleType(1)
    object EditionArticle : ArticleType(2)

    companion object {
        fun fromCode(code: Int): ArticleType? = listOf(LiveArticle, StaticArticle, EditionArticle).find { it.code == code }
    }
}
