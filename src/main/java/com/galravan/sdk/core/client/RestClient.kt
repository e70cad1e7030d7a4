/*
 * Builds API and playlist URLs, creates OkHttp GET and POST calls, and runs them either
 * asynchronously through AsyncResponse callbacks or synchronously into a CosmosSyncResponse. All
 * calls share one lazily built OkHttpClient whose logging level and timeouts come from config.
 * Async results pass one path: read the body (decompressing gzip by hand), close the response,
 * then either deserialize into onSuccess or build a CosmosError with errorSerializer, report it to
 * the analytics client and call onFail. Callers first get a Call from get or post, then hand it to
 * a request method.
 */
package com.galravan.sdk.core.client

import android.net.Uri
import com.galravan.sdk.core.callback.AsyncCompleted
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosSyncResponse
import com.galravan.sdk.core.utils.RestUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.GzipSource
import okio.buffer
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.TimeUnit

class RestClient(val config: CosmosCoreConfig) {

    companion object {
        const val API_VERSION_URL_PREFIX = "apiv"
        val LOG_TAG: String by lazy { RestClient::class.java.simpleName }
    }

    /**
     * Used on every failure path to turn a raw error body into a CosmosError.
     */
    private val errorSerializer: CosmosSerializer<CosmosError> by lazy { createErrorSerializer() }
    private val jsonMediaType: MediaType by lazy { createJsonMediaType() }

    /**
     * Adds one path segment made of the prefix and config.apiVersion to config.baseUrl, so
     * apiVersion 3 gives a final segment apiv3; computed once on first use.
     */
    val basePath: String by lazy {
                                    Uri.parse(config.baseUrl)
                                                .buildUpon()
                                                .appendPath(API_VERSION_URL_PREFIX + config.apiVersion)
                                                .build()
                                                .toString()
    }

    /**
     * Parses and rebuilds config.baseM3U8FileUrl without adding any segment, for playlist URLs.
     */
    val baseM3U8FilePath: String by lazy {
        Uri.parse(config.baseM3U8FileUrl)
                .buildUpon()
                .build()
                .toString()
    }

    /**
     * Built once and reused, so config changes after first use do not reach it; Debug logs full
     * bodies, Info logs request lines only, any other level logs nothing.
     */
    private val httpClient: OkHttpClient by lazy {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = when (config.logLevel) {
                CosmosCoreConfig.LogLevel.Debug -> HttpLoggingInterceptor.Level.BODY
                CosmosCoreConfig.LogLevel.Info -> HttpLoggingInterceptor.Level.BASIC
                else -> HttpLoggingInterceptor.Level.NONE
            }
        }
        OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(config.connectionTimeout,
                        TimeUnit.MILLISECONDS)
                .readTimeout(config.readTimeout,
                        TimeUnit.MILLISECONDS)
                .writeTimeout(config.writeTimeout,
                        TimeUnit.MILLISECONDS)
                .build()
    }

    /**
     * Paths and query parameters are joined onto basePath by RestUtils.buildUri.
     */
    fun buildUrl(paths: Array<String>, queryParams: Map<String, Any>? = null): String =
        RestUtils.buildUri(basePath, paths, queryParams).toString()

    fun buildM3U8FileUrl(paths: Array<String>, queryParams: Map<String, Any>? = null): String =
            RestUtils.buildUri(baseM3U8FilePath, paths, queryParams).toString()

    /**
     * Because Accept-Encoding is set here, OkHttp leaves the body compressed, which is why the
     * async reader checks Content-Encoding and decompresses gzip itself.
     */
    fun get(url: String): Call {
        val request = Request.Builder()
                .addHeader("Accept-Encoding","gzip")
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; en-us; SCH-I535 Build/KOT49H) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
                .url(url)
                .get()
                .build()
        return httpClient.newCall(request)
    }

    /**
     * Unlike get, adds no custom headers, so OkHttp handles any compression itself.
     */
    fun post(url: String, requestBody: RequestBody): Call {
        val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
        return httpClient.newCall(request)
    }

    /**
     * For callers that need no body: with a null serializer, the success path sees an
     * AsyncCompleted and passes null to onSuccess.
     */
    fun requestAsync(call: Call, asyncCompleted: AsyncCompleted) {
        @Suppress("UNCHECKED_CAST")
        _requestAsync(call, asyncCompleted as AsyncResponse<Any?>, null)
    }

    fun <T> requestAsync(call: Call, asyncResponse: AsyncResponse<T>, serializer: CosmosSerializer<T>) =
        _requestAsync(call, asyncResponse, serializer)

    private fun <T> _requestAsync(
        call: Call,
        asyncResponse: AsyncResponse<T>,
        serializer: CosmosSerializer<T>?
    ) {
        // Both callbacks run on OkHttp's background thread, so asyncResponse must not assume the
        // main thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Timber.w(e, "_requestAsync: onFailure, Rest IO failure")
                // Network-level failures such as timeouts or refused connections come here, with
                // no HTTP body to parse.
                asyncResponse.onFail(RestUtils.getCosmosError(null, errorSerializer, e.message, "Rest IO failure"))
            }

            override fun onResponse(call: Call, response: Response) {
                Timber.d("_requestAsync: onResponse, response = $response")

                // If reading or decompression fails with an IOException, the body becomes null and
                // the response falls into the error branch.
                val responseBodyStr = if (response.headers.get("Content-Encoding") == "gzip"){
                    try {
                                                val source = response.body!!.source()
                                                        // The body is read through a gzip decompressor
                                                        val responseBodyStr = GzipSource(source).buffer().readUtf8()
                        Timber.d("response body")
                                                responseBodyStr
                    }catch (e: IOException){
                        Timber.e(e, "Gzip failure")
                        null
                    }
                } else {
                    try {
                        val source = response.body!!.source()
                        val responseBodyStr = source.readUtf8()
                        Timber.d("cannot get here")
                        responseBodyStr
                    } catch (e: IOException) {
                        Timber.e(e, "Read failure")
                        null
                    }
                }
                // The body is fully read into a string above, so closing here frees the connection
                // before parsing or callbacks run.
                response.close()

                // Success needs both a non-empty body and a 2xx status, so an empty 200 goes to
                // the error branch as well.
                if (responseBodyStr.isNullOrEmpty().not() and response.isSuccessful) {
                    try {
                        // For other responses a missing serializer throws here, and the catch
                        // below turns that into onFail instead of letting it escape the callback.
                        val responseBody = if (asyncResponse is AsyncCompleted) null
                                            else      {
                                                if( serializer == null) {
                                                    throw  RuntimeException("response serializer is null")
                                                }
                                                responseBodyStr?.let { serializer.fromJson(it) }
                        }
                        asyncResponse.onSuccess(responseBody)
                    } catch (t: Throwable) {
                        Timber.w(t, "_requestAsync: onResponse, Response parsing failed")
                        asyncResponse.onFail(RestUtils.getCosmosError(null, errorSerializer, t.message, "Response parsing failed"))

                    }
                } else {
                    // rawResponseBody may be null when reading failed or the body was empty;
                    // response.message (the HTTP reason phrase) is passed as the exception text.
                    val error = RestUtils.getCosmosError(errorSerializer = errorSerializer, rawResponseBody = responseBodyStr, exception =  response.message)
                    Timber.d("_requestAsync: error = $error")
                    // Reported only when config has an analytics client.
                    config.analyticsClient?.evtError(error.error)
                    asyncResponse.onFail(error)
                }
            }
        })
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread; it never throws, and any
     * exception is returned in error.
     */
    fun <T> requestSync(call: Call, serializer: CosmosSerializer<T>): CosmosSyncResponse<T> {
        var body: T? = null
        var error: Throwable? = null
        var isSuccessful = false
        try {
            call.execute().use { response ->
                isSuccessful = response.isSuccessful
                // If fromJson throws, isSuccessful is already true, so the result carries true, a
                // null body and the error.
                if (response.isSuccessful) {
                    response.body?.string()?.let { responseValue ->
                        body = serializer.fromJson(responseValue)
                    }
                }
            }
        } catch (t: Throwable) {
            error = t
        }
        return CosmosSyncResponse(isSuccessful, body, error)
    }


    /**
     * Passes the raw body text to onSuccess without deserializing and without decoding gzip, so a
     * gzip response would reach the caller compressed.
     */
    fun requestM3u8File(call: Call,asyncResponse: AsyncResponse<String>) {
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Timber.w(e, "_requestAsync: onFailure, Rest IO failure")
                asyncResponse.onFail(RestUtils.getCosmosError(null, errorSerializer, e.message, "Rest IO failure"))
            }

            override fun onResponse(call: Call, response: Response) {

                // An IOException while reading yields null, which sends the response to the error
                // branch below.
                val responseBodyStr: String? = try { response.body?.string() } catch (e: IOException) { null }
                if (responseBodyStr.isNullOrEmpty().not() and response.isSuccessful) {
                                                asyncResponse.onSuccess(responseBodyStr)

                } else {
                    val error = RestUtils.getCosmosError(errorSerializer = errorSerializer, rawResponseBody = responseBodyStr, exception =  response.message)
                    Timber.d("_requestAsync: error = $error")
                    config.analyticsClient?.evtError(error.error)
                    asyncResponse.onFail(error)
                }
            }
        })
    }
}
