/*
 * Exposes the core's calls on Cosmos as extensions. Each forwards to cosmosCore, or for
 * getUserInfo, createUser and forgotPassword to its userClient, with no logic added here.
 * Behaviour, threads and callbacks are therefore those of CosmosCore and UserClient.
 */
package com.galravan.sdk.core

import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosAccessToken
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosCreateUserResponse
import com.galravan.sdk.core.model.CosmosDisqusThreadMeta
import com.galravan.sdk.core.model.CosmosPodcastData
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.core.model.CosmosUserInfo
import com.galravan.sdk.core.model.CosmosUserResetPassword
import com.galravan.sdk.core.model.CosmosVideoData

// The receiver-style calls (cosmos.getX(...)); the plain forms (getX(cosmos, ...)) are in CosmosFunctions.kt.

val Cosmos.core: CosmosCore
    get() = cosmosCore

/**
 * The core property's getter already compiles to a JVM method getCore(Cosmos), so this function is
 * renamed coreOf for Java to avoid a clash; Kotlin callers still write cosmos.getCore().
 */
@JvmName("coreOf")
fun Cosmos.getCore(): CosmosCore = cosmosCore

fun Cosmos.isLoggedIn(): Boolean = core.isLoggedIn()

fun Cosmos.getAccessToken(): String? = core.getAccessToken()

/**
 * Answers only after the follow-up comment auth request has finished, and reports success even
 * when that follow-up fails.
 */
fun Cosmos.login(username: String, password: String, asyncResponse: AsyncResponse<CosmosAccessToken>) =
        core.login(username, password, asyncResponse)

fun Cosmos.logout() = core.logout()

fun Cosmos.getUserInfo(asyncResponse: AsyncResponse<CosmosUserInfo>) = core.userClient.getUserInfo(asyncResponse)

fun Cosmos.createUser(email: String, asyncResponse: AsyncResponse<CosmosCreateUserResponse>) =
        core.userClient.createUser(email, asyncResponse)

fun Cosmos.forgotPassword(email: String, asyncResponse: AsyncResponse<CosmosUserResetPassword>) =
        core.userClient.forgotPassword(email, asyncResponse)

/**
 * author and refresh keep their defaults here so Kotlin callers may leave them out; the core drops
 * null filters before building the query.
 */
fun Cosmos.getArticleList(asyncResponse: AsyncResponse<List<CosmosArticleSummary>>, page: Int, pageSize: Int, section: String?,
                          subSection: String?, query: String?, publication: String?, author: String? = null, refresh: Boolean = false) =
        core.getArticleList(asyncResponse, page, pageSize, section, subSection, query, publication, author, refresh)

fun Cosmos.getArticleWithSlug(slug: String, asyncResponse: AsyncResponse<CosmosArticle>) = core.getArticleWithSlug(slug, asyncResponse)

fun Cosmos.getArticleWithKey(key: Long, asyncResponse: AsyncResponse<CosmosArticle>) = core.getArticleWithKey(key, asyncResponse)

fun Cosmos.getSections(asyncResponse: AsyncResponse<List<CosmosSection>>) = core.getSections(asyncResponse)

fun Cosmos.getVideos(page: Int, asyncResponse: AsyncResponse<List<CosmosVideoData>>) = core.getVideos(page, asyncResponse)

fun Cosmos.getPodcastsList(page: Int, asyncResponse: AsyncResponse<List<CosmosPodcastData>>) = core.getPodcastsList(page, asyncResponse)

fun Cosmos.getDisqusThreadInfo(apiKey: String, forum: String, articleUrl: String, slug: String,
                               asyncResponse: AsyncResponse<CosmosDisqusThreadMeta>) =
        core.getDisqusThreadInfo(apiKey, forum, articleUrl, slug, asyncResponse)

/**
 * The token passed in is only checked for being null or empty; it is not compared with the token
 * the stored comment auth was fetched for.
 */
fun Cosmos.getDisqusCommentAuth(accessToken: String?): String? = core.getDisqusCommentAuth(accessToken)
