/*
 * Holds the access token parsed from a login response.
 */
package com.galravan.sdk.core.model

data class CosmosAccessToken(
        val access_token: String
)
