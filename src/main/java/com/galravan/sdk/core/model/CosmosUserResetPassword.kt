package com.galravan.sdk.core.model

/**
 * The answer to a reset mail request: the address the mail went to.
 */
data class CosmosUserResetPassword(
        val email: String? = null
)
