/*
 * Parses the server's JSON with org.json into the core's models, and writes article summaries back
 * out in the same shape for the bookmarks. Each public create function wraps a private parse
 * function in objectSerializer or listSerializer. The parsers compose, so an article pulls in its
 * sections, images, author, companies and widgets. Optional fields go through the null-tolerant
 * helpers, while a few required fields use getString or getLong and throw when absent, which
 * callers treat as a parse failure. articleSummaryListToJson writes summaries with the keys
 * parseSummary reads.
 */
package com.galravan.sdk.core.client

import com.galravan.sdk.core.model.CosmosAccessToken
import com.galravan.sdk.core.model.CosmosArticle
import com.galravan.sdk.core.model.CosmosArticleStub
import com.galravan.sdk.core.model.CosmosArticleSummary
import com.galravan.sdk.core.model.CosmosArticleWidget
import com.galravan.sdk.core.model.CosmosArticleWidgetData
import com.galravan.sdk.core.model.CosmosAuthor
import com.galravan.sdk.core.model.CosmosAuthorSocial
import com.galravan.sdk.core.model.CosmosCompany
import com.galravan.sdk.core.model.CosmosCreateUserResponse
import com.galravan.sdk.core.model.CosmosDisqusAuth
import com.galravan.sdk.core.model.CosmosDisqusThreadMeta
import com.galravan.sdk.core.model.CosmosDisqusThreadMetaData
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosGif
import com.galravan.sdk.core.model.CosmosImage
import com.galravan.sdk.core.model.CosmosPodcastData
import com.galravan.sdk.core.model.CosmosPublication
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.core.model.CosmosUserInfo
import com.galravan.sdk.core.model.CosmosUserResetPassword
import com.galravan.sdk.core.model.CosmosVideoData
import com.galravan.sdk.core.model.CosmosWidgetDataMeta
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject

// JSON keys are the model member names. Absent and null keys give null.

private fun JSONObject.str(k: String): String? = if (isNull(k)) null else getString(k)
/**
 * isNull is true for an absent key and for a JSON null, so both give null; getInt accepts a number
 * or a numeric string, so "12" gives 12, and throws on a value such as "abc".
 */
private fun JSONObject.int(k: String): Int? = if (isNull(k)) null else getInt(k)
private fun JSONObject.long(k: String): Long? = if (isNull(k)) null else getLong(k)
private fun JSONObject.bool(k: String): Boolean? = if (isNull(k)) null else getBoolean(k)
/**
 * optJSONObject gives null when the key is absent or holds something other than an object, so a
 * wrong type yields null here instead of an exception.
 */
private fun <T> JSONObject.obj(k: String, parse: (JSONObject) -> T): T? = optJSONObject(k)?.let(parse)
/**
 * getJSONObject throws if any element is not an object, so one null inside the array fails the
 * whole parse.
 */
private fun <T> JSONArray.objects(parse: (JSONObject) -> T): List<T> = (0 until length()).map { parse(getJSONObject(it)) }
/**
 * An absent key or a non-array value gives null, while a present empty array gives an empty list.
 */
private fun <T> JSONObject.list(k: String, parse: (JSONObject) -> T): List<T>? = optJSONArray(k)?.objects(parse)
/**
 * The body must be a top-level JSON array; an object body makes JSONArray throw.
 */
private fun <T> listSerializer(parse: (JSONObject) -> T) = CosmosSerializer { json -> JSONArray(json).objects(parse) }
private fun <T> objectSerializer(parse: (JSONObject) -> T) = CosmosSerializer { json -> parse(JSONObject(json)) }

/**
 * Every image field is optional, so {} parses to an image with all fields null.
 */
private fun parseImage(o: JSONObject) = CosmosImage(o.str("url"), o.str("blur"), o.int("width"), o.int("height"),
        o.str("title"), o.str("description"), o.str("author"))

private fun parseAuthor(o: JSONObject) = CosmosAuthor(o.str("name"), o.str("title"), o.str("bio"), o.obj("image", ::parseImage),
        o.obj("social") { CosmosAuthorSocial(it.str("facebook"), it.str("twitter"), it.str("instagram")) })

/**
 * The explicit return type is needed because parseSection calls itself for subSections, which may
 * nest to any depth.
 */
private fun parseSection(o: JSONObject): CosmosSection = CosmosSection(o.str("id"), o.str("name"), o.str("link"),
        o.str("cosmosPublicationId"), o.str("cosmosArticleSlug"), o.bool("isSpecialReport"), o.list("subSections", ::parseSection))

private fun parsePublication(o: JSONObject) = CosmosPublication(o.str("id"))

/**
 * A short form of an article, reached from a widget's "article" field.
 */
private fun parseStub(o: JSONObject) = CosmosArticleStub(o.long("key"), o.str("slug"), o.str("pub_url"), o.obj("publication", ::parsePublication),
        o.str("title"), o.str("synopsis"), o.obj("section", ::parseSection), o.obj("image", ::parseImage), o.str("content_type"),
        o.long("published"), o.long("updated"), o.str("sponsor"))

/**
 * Every field is optional, so this one type holds whichever subset a given widget's data carries;
 * unknown keys are ignored.
 */
private fun parseWidgetData(o: JSONObject) = CosmosArticleWidgetData(
        o.obj("meta") { CosmosWidgetDataMeta(it.str("html"), it.str("provider_url"), it.str("url"), it.str("thumbnail"), it.str("title")) },
        o.str("html"), o.str("text"), o.str("title"), o.str("description"), o.str("quote"), o.str("cite"), o.str("url"),
        o.str("provider_url"), o.str("thumbnail"), o.str("thumbnail_url"), o.str("address"), o.str("coordinates"), o.int("zoom"),
        o.obj("image", ::parseImage), o.list("images", ::parseImage), o.obj("gif") { CosmosGif(it.str("embed_url"), it.str("url")) },
        o.obj("article", ::parseStub))

private fun parseWidget(o: JSONObject) = CosmosArticleWidget(o.str("id"), o.str("type"), o.obj("data", ::parseWidgetData))

private fun parseCompany(o: JSONObject) = CosmosCompany(o.str("name"), o.str("type_id"), o.str("symbol"), o.long("created"),
        o.str("state"), o.str("currency_id"), o.str("exchange_id"), o.int("version"), o.str("security_id"), o.str("isin"),
        o.str("equity_company_id"), o.bool("client_fund"))

/**
 * key and slug are required: one summary lacking either throws and fails the whole list. hasVideo
 * becomes false when absent or null, so {"key":7,"slug":"a"} parses to key 7, slug "a", hasVideo
 * false.
 */
private fun parseSummary(o: JSONObject) = CosmosArticleSummary(o.getLong("key"), o.getString("slug"), o.str("pub_url"),
        o.str("title_section_text"), o.obj("image_header", ::parseImage), o.obj("image", ::parseImage), o.obj("section", ::parseSection),
        o.obj("author", ::parseAuthor), o.long("published"), o.long("updated"), o.bool("comments_enabled"), o.bool("hasVideo") ?: false)

/**
 * Unlike a summary, an article may lack key and slug. A missing widgets array becomes an empty
 * list, while a missing companies array stays null.
 */
private fun parseArticle(o: JSONObject) = CosmosArticle(o.long("key"), o.str("slug"), o.str("pub_url"), o.obj("publication", ::parsePublication),
        o.obj("section", ::parseSection), o.obj("subsection", ::parseSection), o.obj("image_header", ::parseImage),
        o.str("ad_tag_custom"), o.str("content_type"), o.obj("author", ::parseAuthor), o.str("title_text"), o.str("title2"),
        o.str("title3Text"), o.str("introText"), o.str("authorsString"), o.long("published"), o.long("updated"),
        o.int("read_duration"), o.str("sponsor"), o.bool("comments_enabled"), o.list("companies", ::parseCompany),
        o.list("widgets", ::parseWidget) ?: emptyList())

/**
 * article_key is read as a string here, whereas summaries read key as a number.
 */
private fun parseVideo(o: JSONObject) = CosmosVideoData(o.str("widget_type"), o.obj("widget_data", ::parseWidget), o.str("article_key"),
        o.str("article_url"), o.str("article_title"), o.str("article_section"), o.str("url"), o.long("published"))

private fun parsePodcast(o: JSONObject) = CosmosPodcastData(o.obj("widget_data", ::parseWidget), o.str("article_key"),
        o.str("article_url"), o.str("article_title"), o.str("article_section"), o.long("published"))

/** An error body {"code": .., "error": ".."}; a missing message is left empty for RestUtils to fill. */
fun createErrorSerializer(): CosmosSerializer<CosmosError> = objectSerializer { CosmosError(it.int("code"), it.str("error") ?: "") }

/**
 * Returns a new MediaType on each call, for the JSON request bodies of login and narratiive
 * traffic.
 */
fun createJsonMediaType(): MediaType = "application/json; charset=utf-8".toMediaType()

fun createCosmosUserSerializer(): CosmosSerializer<CosmosUserInfo> =
        objectSerializer { CosmosUserInfo(it.str("first_name"), it.str("last_name"), it.str("email")) }

fun createCosmosUserResetPasswordSerializer(): CosmosSerializer<CosmosUserResetPassword> =
        objectSerializer { CosmosUserResetPassword(it.str("email")) }

/**
 * Both keys are required; a response missing either fails to parse.
 */
fun createCosmosCreateUserSerializer(): CosmosSerializer<CosmosCreateUserResponse> =
        objectSerializer { CosmosCreateUserResponse(it.getString("activate_token"), it.getString("email")) }

/**
 * A response without access_token throws here, so a login only succeeds with a token.
 */
fun createAccessTokenSerializer(): CosmosSerializer<CosmosAccessToken> = objectSerializer { CosmosAccessToken(it.getString("access_token")) }

fun createDisqusAuthSerializer(): CosmosSerializer<CosmosDisqusAuth> = objectSerializer { CosmosDisqusAuth(it.getString("comment_auth")) }

/**
 * For {"code":0,"response":[{"posts":12}]} this gives code 0 and one entry with posts 12; an
 * absent response gives null.
 */
fun createDisqusThreadMetaSerializer(): CosmosSerializer<CosmosDisqusThreadMeta> =
        objectSerializer { o -> CosmosDisqusThreadMeta(o.int("code"), o.list("response") { CosmosDisqusThreadMetaData(it.int("posts")) }) }

/** The narratiive session answer {"token": ".."}. */
fun createNarratiiveTokenSerializer(): CosmosSerializer<String> = objectSerializer { it.getString("token") }

fun createArticleSerializer(): CosmosSerializer<CosmosArticle> = objectSerializer(::parseArticle)

fun createArticleSummaryListSerializer(): CosmosSerializer<List<CosmosArticleSummary>> = listSerializer(::parseSummary)

fun createSectionListSerializer(): CosmosSerializer<List<CosmosSection>> = listSerializer(::parseSection)

fun createVideoListSerializer(): CosmosSerializer<List<CosmosVideoData>> = listSerializer(::parseVideo)

fun createPodcastListSerializer(): CosmosSerializer<List<CosmosPodcastData>> = listSerializer(::parsePodcast)

// Writing, for the summaries kept on the device; the keys are the ones read above.

private fun JSONObject.putN(k: String, v: Any?): JSONObject = if (v == null) this else put(k, v)

/**
 * putN leaves out null fields, and the reader turns absent keys back into null, so an image
 * survives a write and read unchanged.
 */
private fun imageToJson(i: CosmosImage) = JSONObject().putN("url", i.url).putN("blur", i.blur).putN("width", i.width)
        .putN("height", i.height).putN("title", i.title).putN("description", i.description).putN("author", i.author)

/**
 * Recurses into subSections, mirroring parseSection, so nested sections are stored at full depth.
 */
private fun sectionToJson(s: CosmosSection): JSONObject = JSONObject().putN("id", s.id).putN("name", s.name).putN("link", s.link)
        .putN("cosmosPublicationId", s.cosmosPublicationId).putN("cosmosArticleSlug", s.cosmosArticleSlug)
        .putN("isSpecialReport", s.isSpecialReport).putN("subSections", s.subSections?.let { l -> JSONArray(l.map(::sectionToJson)) })

private fun authorToJson(a: CosmosAuthor) = JSONObject().putN("name", a.name).putN("title", a.title).putN("bio", a.bio)
        .putN("image", a.image?.let(::imageToJson))
        .putN("social", a.social?.let { JSONObject().putN("facebook", it.facebook).putN("twitter", it.twitter).putN("instagram", it.instagram) })

/**
 * key, slug and hasVideo are written with put and no null check, matching the fields parseSummary
 * requires or defaults; the rest go through putN. A summary written here therefore reads back with
 * the same values.
 */
fun articleSummaryListToJson(list: List<CosmosArticleSummary>): String = JSONArray(list.map { s ->
    JSONObject().put("key", s.key).put("slug", s.slug).putN("pub_url", s.pub_url).putN("title_section_text", s.title_section_text)
            .putN("image_header", s.image_header?.let(::imageToJson)).putN("image", s.image?.let(::imageToJson))
            .putN("section", s.section?.let(::sectionToJson)).putN("author", s.author?.let(::authorToJson))
            .putN("published", s.published).putN("updated", s.updated).putN("comments_enabled", s.comments_enabled)
            .put("hasVideo", s.hasVideo)
}).toString()
