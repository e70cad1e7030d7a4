/*
 * Builds the ad setup for a Cosmos ads SDK from app string and layout resources, choosing test or
 * live unit IDs by AppUtils.enableTestAds. Banner type configs and their allowed AdSize lists
 * share the same type keys, and at construction they are gathered into one CosmosAdsConfig in
 * adConfig. Kotlin runs property initializers and the init block in source order, so every value
 * adConfig reads is set before it is built. The two interscroller getters instead resolve their
 * resources on each call.
 */
package com.welvedex.ui.business

import android.content.res.Resources
import com.welvedex.ui.R
import com.welvedex.ui.utils.AppUtils
import com.galravan.sdk.core.model.CosmosAdTypeConfig
import com.galravan.sdk.core.model.CosmosAdsConfig
import com.google.android.gms.ads.AdSize

class CosmosAdService(var resources: Resources, var cosmosService: CosmosService) {

    private val BANNER_1 = "banner-1"
    private val BANNER_2 = "banner-2"
    private val BANNER_3 = "banner-3"
    private val BANNER_4 = "banner-4"
    private val NATIVE_1 = "native-1"

    /**
     * Read once at construction, so changing AppUtils.enableTestAds later does not update this
     * value or the configs already built from it.
     */
    var adBaseUnitId : String = if (AppUtils.enableTestAds) {
        resources.getString(R.string.ad_unit_test)
    } else {
        resources.getString(R.string.ad_unit_id_live)
    }

    /**
     * Each pair links a type key to the sizes that slot may request, for example "banner-2" to
     * BANNER, LARGE_BANNER and MEDIUM_RECTANGLE.
     */
    var homeListAdSizeMap = mutableListOf<Pair<String, List<AdSize>>>()

    private val banner1 = Pair(BANNER_1, listOf(AdSize.BANNER, AdSize.LARGE_BANNER))
    /**
     * Although lazy, this is forced during construction because homeListAdConfig lists it, and
     * adBaseUnitId is declared above, so it is already set by then.
     */
    private val listAdBannerConfig1 by lazy {
        CosmosAdTypeConfig(
            typeKey = BANNER_1,
            adType = CosmosAdTypeConfig.AdType.Banner,
            adUnitId = adBaseUnitId,
            adUnitLayout = R.layout.small_widget_ad,
            autoReload = true,
            position = CosmosAdTypeConfig.AdPosition.Below,
            offset = 0,
        )
    }

    private val banner2 = Pair(BANNER_2, listOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE))
    private val listAdBannerConfig2 by lazy {
        CosmosAdTypeConfig(
            typeKey = BANNER_2,
            adType = CosmosAdTypeConfig.AdType.Banner,
            adUnitId = adBaseUnitId,
            adUnitLayout = R.layout.small_widget_ad,
            autoReload = false,
            position = CosmosAdTypeConfig.AdPosition.Below,
            offset = 3,
        )
    }

    private val banner3 = Pair(BANNER_3, listOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE))
    private val listAdBannerConfig3 by lazy {
        CosmosAdTypeConfig(
            typeKey = BANNER_3,
            adType = CosmosAdTypeConfig.AdType.Banner,
            adUnitId = adBaseUnitId,
            adUnitLayout = R.layout.small_widget_ad,
            autoReload = true,
            position = CosmosAdTypeConfig.AdPosition.Below,
            offset = 7,
        )
    }

    private val banner4 = Pair(BANNER_4, listOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE))
    private val listAdBannerConfig4 by lazy {
        CosmosAdTypeConfig(
            typeKey = BANNER_4,
            adType = CosmosAdTypeConfig.AdType.Banner,
            adUnitId = adBaseUnitId,
            adUnitLayout = R.layout.small_widget_ad,
            autoReload = true,
            position = CosmosAdTypeConfig.AdPosition.Below,
            offset = 10,
        )
    }

    private val interstitialAdConfig by lazy {
        CosmosAdTypeConfig(
            typeKey = NATIVE_1,
            adType = CosmosAdTypeConfig.AdType.Interstitial,
            autoReload = false,
            position = CosmosAdTypeConfig.AdPosition.Below,
            offset = 6,
        )
    }

    val interstitialAdList = interstitialAdConfig

    /**
     * Nullable and reassignable, but adConfig is built from the list held at construction, so a
     * later assignment here does not reach adConfig.
     */
    var homeListAdConfig: List<CosmosAdTypeConfig>? = listOf(
        listAdBannerConfig1,
        listAdBannerConfig2,
        listAdBannerConfig3,
    )
    /**
     * Holds the same list object as homeListAdConfig at construction, and reassigning either
     * property afterwards leaves the other unchanged.
     */
    var sectionListAdConfig: List<CosmosAdTypeConfig>? = homeListAdConfig

    /**
     * Runs before the adConfig initializer below, so defaultAdSizeMap already holds all four pairs
     * when it is passed.
     */
    init {
        homeListAdSizeMap.addAll(listOf(banner1, banner2, banner3, banner4))
    }

    /**
     * Built once at construction from the property values current at that moment.
     */
    val adConfig = CosmosAdsConfig(
        homeListAdConfig = homeListAdConfig,
        sectionListAdConfig = sectionListAdConfig,
        interstitialAdConfig = listOf(interstitialAdList),
        defaultAdSizeMap = homeListAdSizeMap,
    )

    /**
     * The flag is checked on every call, so its current value decides whether the test or live ID
     * is returned.
     */
    fun getInterscrollerId() : String{
        return if (AppUtils.enableTestAds) {
            resources.getString(R.string.interscroller_test_ad_id)
        } else {
            resources.getString(R.string.interscroller_ad_id_live)
        }
    }

    fun getInterscrollerTemplateId() : String{
        return if (AppUtils.enableTestAds) {
            resources.getString(R.string.interscroller_test_template_id)
        } else {
            resources.getString(R.string.interscroller_template_id)
        }
    }
}
