package com.galravan.sdk.core.client

/**
 * Turns a response body into a model. It may throw; callers treat a throw as a parse failure.
 */
fun interface CosmosSerializer<T> {
    fun fromJson(json: String): T
}
