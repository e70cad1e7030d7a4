/*
 * Covers six of the calls: the core, the access token, both article lookups and both Disqus calls.
 * Each hands its cosmos argument to the matching extension and adds nothing of its own.
 */
package com.galravan.sdk.core

import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosDisqusThreadMeta

// The plain calls (getX(cosmos, ...)) of the functions in CosmosExtensions.kt.

fun getCore(cosmos: Cosmos): CosmosCore = cosmos.core

/**
 * Null until a login has stored a token, and again after logout.
 */
fun getAccessToken(cosmos: Cosmos): String? = cosmos.getAccessToken()

fun getArticleWithSlug(cosmos: Cosmos, slug: String, asyncResponse: AsyncResponse<CosmosArticle>) =
        cosmos.getArticleWithSlug(slug, asyncResponse)

fun getArticleWithKey(cosmos: Cosmos, key: Long, asyncResponse: AsyncResponse<CosmosArticle>) =
        cosmos.getArticleWithKey(key, asyncResponse)

fun getDisqusThreadInfo(cosmos: Cosmos, apiKey: String, forum: String, articleUrl: String, slug: String,
                        asyncResponse: AsyncResponse<CosmosDisqusThreadMeta>) =
        cosmos.getDisqusThreadInfo(apiKey, forum, articleUrl, slug, asyncResponse)

/**
 * Null for a null or empty accessToken; otherwise whatever comment auth login stored.
 */
fun getDisqusCommentAuth(cosmos: Cosmos, accessToken: String?): String? = cosmos.getDisqusCommentAuth(accessToken)
