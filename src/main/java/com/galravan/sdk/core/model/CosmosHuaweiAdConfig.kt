/*
 * Holds five required ad unit id strings; it is not Parcelable.
 */
package com.galravan.sdk.core.model

data class CosmosHuaweiAdConfig(
        val interstitialAdId: String,
        val banner1AdId: String,
        val banner2AdId: String,
        val blockAdId: String,
        val nativeAdId: String
)
