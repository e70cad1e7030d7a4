/*
 * Groups the ad slot configurations for the home list, section lists and interstitials, plus
 * default ad sizes paired with string names.
 */
package com.galravan.sdk.core.model

import com.google.android.gms.ads.AdSize

data class CosmosAdsConfig(
        val homeListAdConfig: List<CosmosAdTypeConfig>?,
        val sectionListAdConfig: List<CosmosAdTypeConfig>?,
        val interstitialAdConfig: List<CosmosAdTypeConfig>,
        val defaultAdSizeMap: List<Pair<String, List<AdSize>>>
)
