/*
 * Carries a call's success flag together with its body or its error, either of which may be null.
 */
package com.galravan.sdk.core.model

data class CosmosSyncResponse<T>(
        val isSuccessful: Boolean,
        val body: T?,
        val error: Throwable?
)
