/*
 * Stand-in for the publisher's backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers, from the data file stubs/server/backend-data.json, the calls the core SDK makes:
 * under /apiv1/ the articles, sections, videos, podcasts and user endpoints; under /disqus/ the
 * comment-count lookup of the Disqus threads API; under /narratiive/ the analytics session and
 * traffic events. Point CosmosCoreConfig at it: baseUrl = baseUrl, disqusApiUrl = "$baseUrl/disqus",
 * narratiiveHost = "$baseUrl/narratiive".
 *
 * From a test: val server = StubBackend(0).start(); ...; server.stop()
 * From the command line (port from -Dstub.port, default 8080, or the first argument):
 *   mvn -q compile exec:java -Dexec.mainClass=server.StubBackend -Dexec.classpathScope=compile -Dstub.port=8080
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StubBackend(port: Int = 0, dataFile: File = File(System.getProperty("stub.data", DEFAULT_DATA))) {

    companion object {
        const val DEFAULT_DATA = "stubs/server/backend-data.json"
        const val PAGE_SIZE = 20
        // Error codes the app knows (ErrorUtils).
        const val USER_NOT_FOUND = 10
        const val USER_EXISTS = 11
        const val PASSWORD_INVALID = 220

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: Integer.getInteger("stub.port", 8080)
            val server = StubBackend(port).start()
            println("Stub backend listening on ${server.baseUrl}")
        }
    }

    private class Fail(val status: Int, val code: Int, message: String) : Exception(message)

    private val data = JSONObject(dataFile.readText())
    private val articles = data.getJSONArray("articles").list().sortedByDescending { it.optLong("published") }
    private val users = ConcurrentHashMap<String, JSONObject>().apply { data.getJSONArray("users").list().forEach { put(it.getString("email"), it) } }
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val narratiiveSessions = ConcurrentHashMap<String, AtomicInteger>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): StubBackend = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange.requestMethod, exchange.requestURI.path, query(exchange.requestURI.rawQuery), exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (f: Fail) {
            f.status to JSONObject().put("code", f.code).put("error", f.message).toString()
        } catch (t: Throwable) {
            400 to JSONObject().put("code", 400).put("error", t.message ?: "Bad request").toString()
        }
        // Image addresses in the data name this server as {backend}, so pictures are asked of it, not of the outside.
        var bytes = body.replace("{backend}", baseUrl).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        if (exchange.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true) {
            bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
            exchange.responseHeaders.add("Content-Encoding", "gzip")
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, body: String): String = when (path.trimEnd('/')) {
        "/apiv1/articles" -> page(articles.filter { matches(it, q) }, q.int("page", 1), q.int("page_size", PAGE_SIZE)) { summary(it) }
        "/apiv1/article" -> fullArticle(q["slug"]?.let { slug -> articles.find { it.getString("slug") == slug } }
                ?: q["key"]?.let { key -> articles.find { it.getLong("key").toString() == key } }
                ?: throw Fail(404, 404, "Article not found"), q)
        "/apiv1/sections" -> data.getJSONArray("sections").toString()
        "/apiv1/videos" -> page(data.getJSONArray("videos").list(), q.int("page", 1), PAGE_SIZE) { video(it) }
        "/apiv1/podcasts" -> page(data.getJSONArray("podcasts").list(), q.int("page", 1), PAGE_SIZE) { podcast(it) }
        "/apiv1/user/login" -> login(if (method == "POST") JSONObject(body) else JSONObject(q))
        "/apiv1/user/me" -> userOf(q).let { u -> JSONObject().put("first_name", u.opt("first_name")).put("last_name", u.opt("last_name")).put("email", u.getString("email")) }.toString()
        "/apiv1/user/create" -> createUser(q.required("email"))
        "/apiv1/user/resetmail" -> q.required("email").let { email ->
            users[email] ?: throw Fail(404, USER_NOT_FOUND, "User does not exist")
            JSONObject().put("email", email).toString()
        }
        "/apiv1/user/disqusauth" -> JSONObject().put("comment_auth", commentAuth(userOf(q))).toString()
        "/disqus/threads/list.json" -> threads(q)
        "/narratiive/session" -> q.required("host_key").let {
            UUID.randomUUID().toString().also { token -> narratiiveSessions[token] = AtomicInteger() }.let { JSONObject().put("token", it).toString() }
        }
        "/narratiive/traffic" -> JSONObject(body).let { event ->
            val count = narratiiveSessions[event.optString("token")] ?: throw Fail(401, 401, "Unknown narratiive session")
            JSONObject().put("path", event.getString("path")).put("events", count.incrementAndGet()).toString()
        }
        else -> throw Fail(404, 404, "No endpoint $path")
    }

    private fun JSONArray.list(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun query(raw: String?): Map<String, String> = raw?.split("&")?.filter { it.isNotEmpty() }?.associate {
        val parts = it.split("=", limit = 2)
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    } ?: emptyMap()

    private fun Map<String, String>.int(name: String, default: Int) = this[name]?.toInt() ?: default

    private fun Map<String, String>.required(name: String) = this[name]?.takeIf { it.isNotEmpty() } ?: throw Fail(400, 400, "Missing $name")

    private fun page(items: List<JSONObject>, page: Int, size: Int, map: (JSONObject) -> JSONObject): String =
            JSONArray(items.drop((page - 1).coerceAtLeast(0) * size).take(size).map(map)).toString()

    // --- articles ---

    private fun article(key: Long) = articles.find { it.getLong("key") == key }

    private fun section(id: String?): JSONObject? {
        fun find(list: List<JSONObject>): JSONObject? = list.firstNotNullOfOrNull { s ->
            if (s.optString("id") == id) s else s.optJSONArray("subSections")?.let { find(it.list()) }
        }
        return id?.let { find(data.getJSONArray("sections").list()) }?.let { JSONObject(it.toString()).apply { remove("subSections") } }
    }

    private fun widgetText(a: JSONObject) = a.getJSONArray("widgets").list().joinToString(" ") { it.optJSONObject("data")?.optString("text").orEmpty() }

    private fun matches(a: JSONObject, q: Map<String, String>): Boolean {
        val query = q["query"]?.lowercase()
        // The app sends a sub-section's own id as its section too.
        return (q["section"] == null || a.optString("section") == q["section"] || a.optString("subsection") == q["section"]) &&
                (q["subsection"] == null || a.optString("subsection") == q["subsection"]) &&
                (q["publication"] == null || a.optString("publication") == q["publication"]) &&
                (q["author"] == null || a.optJSONObject("author")?.optString("name") == q["author"]) &&
                (query == null || listOf(a.optString("title_text"), a.optString("introText"), widgetText(a)).any { it.lowercase().contains(query) })
    }

    private fun summary(a: JSONObject) = JSONObject().put("key", a.getLong("key")).put("slug", a.getString("slug"))
            .put("pub_url", a.opt("pub_url")).put("title_section_text", a.opt("title_text")).put("image_header", a.opt("image_header"))
            .put("image", a.opt("image_header")).put("section", section(a.optString("section"))).put("author", a.opt("author"))
            .put("published", a.opt("published")).put("updated", a.opt("updated")).put("comments_enabled", a.opt("comments_enabled"))
            .put("hasVideo", a.getJSONArray("widgets").list().any { it.optString("type") == "youtube" })

    private fun stub(a: JSONObject) = JSONObject().put("key", a.getLong("key")).put("slug", a.getString("slug")).put("pub_url", a.opt("pub_url"))
            .put("publication", JSONObject().put("id", a.opt("publication"))).put("title", a.opt("title_text"))
            .put("synopsis", a.opt("introText")).put("section", section(a.optString("section"))).put("image", a.opt("image_header"))
            .put("content_type", a.opt("content_type")).put("published", a.opt("published")).put("updated", a.opt("updated"))

    /** The stored article with its section, sub-section and publication expanded and related articles filled in. */
    private fun fullArticle(a: JSONObject, q: Map<String, String>): String {
        val out = JSONObject(a.toString()).put("section", section(a.optString("section"))).put("subsection", section(a.optString("subsection")))
                .put("publication", JSONObject().put("id", a.opt("publication")))
        out.remove("comment_count")
        out.getJSONArray("widgets").list().forEach { w ->
            val d = w.optJSONObject("data")
            if (w.optString("type") == "related_article_widget" && d != null) {
                d.put("article", article(d.getLong("article_key"))?.let { stub(it) })
            }
        }
        // Gated content: a premium article, or a registration one to a reader who is not signed in, keeps its
        // first widget and its related cards; the rest of its body becomes the roadblock widget "no-access".
        val type = a.optString("content_type")
        if (type == "premium" || (type == "registration" && q["access_token"]?.let { accessTokens[it] } == null)) {
            val widgets = out.getJSONArray("widgets").list()
            out.put("widgets", JSONArray(widgets.take(1) + JSONObject().put("type", "no-access") +
                    widgets.drop(1).filter { it.optString("type") == "related_article_widget" }))
        }
        return out.toString()
    }

    // --- media: each entry points at the article it belongs to ---

    private fun media(m: JSONObject, widget: JSONObject): JSONObject {
        val a = article(m.getLong("article_key"))
        return JSONObject().put("widget_data", widget).put("article_key", m.getLong("article_key").toString())
                .put("article_url", a?.opt("pub_url")).put("article_title", a?.opt("title_text"))
                .put("article_section", section(a?.optString("section"))?.opt("name")).put("published", m.opt("published"))
    }

    private fun video(v: JSONObject): JSONObject {
        val id = v.getString("video_id")
        val url = "https://www.youtube.com/watch?v=$id"
        val meta = JSONObject().put("title", v.opt("title")).put("thumbnail", v.opt("thumbnail")).put("url", url)
        return media(v, JSONObject().put("id", id).put("type", "youtube").put("data", JSONObject().put("meta", meta).put("url", url)))
                .put("widget_type", "youtube").put("url", url)
    }

    private fun podcast(p: JSONObject): JSONObject {
        val html = "<iframe width=\"100%\" height=\"166\" src=\"${p.getString("player_url")}\"></iframe>"
        val d = JSONObject().put("html", html).put("provider_url", p.opt("provider_url")).put("thumbnail_url", p.opt("thumbnail_url")).put("title", p.opt("title"))
        return media(p, JSONObject().put("type", "soundcloud").put("data", d))
    }

    // --- users ---

    private fun login(body: JSONObject): String {
        val user = users[body.optString("username")] ?: throw Fail(404, USER_NOT_FOUND, "User does not exist")
        if (!user.has("password") || user.getString("password") != body.optString("password")) throw Fail(401, PASSWORD_INVALID, "Password invalid")
        val token = UUID.randomUUID().toString()
        accessTokens[token] = user.getString("email")
        return JSONObject().put("access_token", token).toString()
    }

    private fun userOf(q: Map<String, String>): JSONObject =
            q["access_token"]?.let { accessTokens[it] }?.let { users[it] } ?: throw Fail(401, 401, "Invalid access token")

    private fun createUser(email: String): String {
        val user = JSONObject().put("email", email).put("activate_token", UUID.randomUUID().toString())
        if (users.putIfAbsent(email, user) != null) throw Fail(409, USER_EXISTS, "User already exists")
        return JSONObject().put("activate_token", user.getString("activate_token")).put("email", email).toString()
    }

    /** Disqus single sign-on: base64(user json), its HMAC-SHA1 under the data file's secret, and the time. */
    private fun commentAuth(user: JSONObject): String {
        val message = Base64.getEncoder().encodeToString(JSONObject().put("id", user.getString("email")).put("email", user.getString("email"))
                .put("username", listOf(user.optString("first_name"), user.optString("last_name")).joinToString(" ").trim()).toString().toByteArray())
        val timestamp = System.currentTimeMillis() / 1000
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(data.getString("disqus_secret").toByteArray(), "HmacSHA1")) }
        val signature = mac.doFinal("$message $timestamp".toByteArray()).joinToString("") { "%02x".format(it) }
        return "$message $signature $timestamp"
    }

    /** The threads of the forum that match the article's identifier (slug) or link; posts is its comment count. */
    private fun threads(q: Map<String, String>): String {
        // Any non-empty api_key is accepted here, and a missing key or forum gets a 400 with a
        // body of code and error, while the real Disqus threads API checks the key and reports
        // failures as code and response.
        q.required("api_key")
        val forum = q.required("forum")
        val link = q["thread:link"]?.trimEnd('/')
        // Every stored article is searched whatever the forum, and the forum given is only echoed
        // back in each thread. A request with neither thread:ident nor thread:link matches nothing
        // and returns an empty response. The real Disqus API returns only that forum's threads,
        // and lists them all when no thread filter is given.
        val found = articles.filter { a ->
            a.getString("slug") == q["thread:ident"] || (link != null && a.optString("pub_url").isNotEmpty() && link.endsWith(a.getString("pub_url").trimEnd('/')))
        }
        // There is no cursor or paging: every match comes back in one response. Each thread
        // carries only forum, identifiers and posts, and posts is the article's comment_count from
        // the data file, or 0 if it has none.
        return JSONObject().put("code", 0).put("response", JSONArray(found.map { a ->
            JSONObject().put("forum", forum).put("identifiers", JSONArray().put(a.getString("slug"))).put("posts", a.optInt("comment_count"))
        })).toString()
    }
}
