/*
 * Holds a user's name and email, all optional; not Parcelable.
 */
package com.galravan.sdk.core.model

data class CosmosUserInfo(
        val first_name: String? = null,
        val last_name: String? = null,
        val email: String? = null
)
