package com.galravan.sdk.core.model

/**
 * A failed request: the backend's error code (null when none was sent) and a message that is
 * never null.
 */
data class CosmosError(
        val code: Int?,
        val error: String
)
