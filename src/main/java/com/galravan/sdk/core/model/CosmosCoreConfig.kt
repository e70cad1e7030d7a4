/*
 * Immutable settings for the SDK core: consumer key, API and playlist base URLs with their version
 * strings, log level, optional analytics client, network timeouts, and the narratiive and Disqus
 * endpoints.
 */
package com.galravan.sdk.core.model

import com.galravan.sdk.core.client.CosmosAnalyticsClient
import java.util.concurrent.TimeUnit

data class CosmosCoreConfig(
        val consumerKey: String,
        val baseUrl: String,
        val publicationDefault: String? = null,
        val apiVersion: String = "1",
        val baseM3U8FileUrl: String,
        val m3u8ApiVersion: String = "1",
        val logLevel: LogLevel = LogLevel.Error,
        val analyticsClient: CosmosAnalyticsClient? = null,
        val connectionTimeout: Long = TimeUnit.SECONDS.toMillis(30),
        val readTimeout: Long = TimeUnit.SECONDS.toMillis(30),
        val writeTimeout: Long = TimeUnit.SECONDS.toMillis(30),
        val narratiiveHost: String,
        val narratiiveHostKey: String,
        val disqusApiUrl: String = "https://disqus.com/api/3.0"
) {
    enum class LogLevel {
        Debug, Info, Error
    }
}
