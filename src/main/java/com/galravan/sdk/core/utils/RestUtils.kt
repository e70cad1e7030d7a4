/*
 * Builds request URIs, query maps and a user-agent string, and turns a failed response body into a
 * CosmosError. buildUri and newQueryParams feed each other: the query map is meant to be passed as
 * buildUri's queryParams. The token-aware newQueryParams reads the stored token from a ValueStore.
 * getCosmosError never throws on a bad body and always returns an error with some message.
 */
package com.galravan.sdk.core.utils

import android.net.Uri
import com.galravan.sdk.core.client.CosmosSerializer
import com.galravan.sdk.core.model.CosmosError
import timber.log.Timber

object RestUtils {

    const val ERROR_FALLBACK_MSG = "Unknown rest error"
    const val ACCESS_TOKEN_KEY = "access_token_key"
    const val NARRATIIVE_SESSION_TOKEN = "narratiive_session_token"
    const val ACCESS_TOKEN_PARAM = "access_token"
    const val DISQUS_COMMENT_AUTH = "disqus_comment_auth"

    private val LOG_TAG: String by lazy { RestUtils::class.java.simpleName }

    /**
     * Segments are appended in array order, and Uri.Builder encodes them. Null query values are
     * dropped, and the rest use toString(). For example, paths ["a","b"] with {"x":1,"y":null}
     * yield base/a/b?x=1.
     */
    fun buildUri(basePath: String, paths: Array<String>, queryParams: Map<String, *>? = null ): Uri {
        val builder = Uri.parse(basePath).buildUpon()
        for (path in paths) {
            builder.appendPath(path)
        }
        queryParams?.let {
            for (entry in it) {
                entry.value?.let { value ->
                    builder.appendQueryParameter(entry.key, value.toString())
                }
            }
        }

        return builder.build()
    }

    fun getAgentString(appName: String, appVersion: String, apiVersion: String): String{
          // For example, ("App","1.2","3") gives "App_1.2_droid_v3".
          return "${appName}_${appVersion}_droid_v$apiVersion"
    }

    // Adds the stored access token (if any) before the given params
    @JvmOverloads
    fun newQueryParams(valueStore: ValueStore, params: Map<String, Any>?=null) : Map<String, Any>{
        val queryParams = mutableMapOf<String, Any>()

        val token = valueStore.get(RestUtils.ACCESS_TOKEN_KEY, null)
        token?.let {
            // An empty stored token counts as absent, so no empty access_token parameter is added.
            if (it.isNotEmpty())
                queryParams[RestUtils.ACCESS_TOKEN_PARAM] = it
        }

        // putAll overwrites, so an access_token entry in params replaces the stored token.
        params?.let { queryParams.putAll(it) }
        return queryParams
    }

    /**
     * Returns a new map even when params is null, so the result is never null.
     */
    fun newQueryParams(params: Map<String, Any>?=null) : Map<String, Any>{
        val queryParams = mutableMapOf<String, Any>()

        params?.let { queryParams.putAll(it) }
        return queryParams
    }

    fun getCosmosError(
        rawResponseBody: String?,
        errorSerializer: CosmosSerializer<CosmosError>,
        exception: String?,
        fallbackMessage: String = ERROR_FALLBACK_MSG
    ): CosmosError {
        var cosmosError: CosmosError? = null
        try {
            // A malformed body is caught here and falls through to the default error instead of
            // propagating.
            rawResponseBody?.let{ cosmosError = errorSerializer.fromJson(it) }
        } catch (error: Throwable) {
            Timber.e(error, "getErrorMessage: CosmosError parse failed")
        }

        Timber.d("getErrorMessage: cosmosError = $cosmosError, message = $exception, fallbackMessage = $fallbackMessage")
        val defaultMessage = exception ?: fallbackMessage
        when(cosmosError){
            null ->  cosmosError = CosmosError (
                null,
                defaultMessage
            )

            else -> {
                // An empty or null error text is replaced by exception, else fallbackMessage.
                if (cosmosError!!.error.isNullOrEmpty()) {
                    cosmosError = cosmosError!!.copy(error = exception ?: fallbackMessage)
                }
            }
        }

        // Both when branches leave cosmosError non-null, so this assertion holds.
        return cosmosError!!
    }
}
