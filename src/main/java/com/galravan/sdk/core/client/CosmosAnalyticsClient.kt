package com.galravan.sdk.core.client

/**
 * Receives the REST errors (HTTP or empty body) that the core meets, on an OkHttp thread.
 */
interface CosmosAnalyticsClient {
    fun evtError(message: String)
}
