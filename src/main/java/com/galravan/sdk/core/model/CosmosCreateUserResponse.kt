/*
 * Data holder for an activation token and email returned on user creation.
 */
package com.galravan.sdk.core.model

data class CosmosCreateUserResponse(
        val activate_token: String,
        val email: String
)
