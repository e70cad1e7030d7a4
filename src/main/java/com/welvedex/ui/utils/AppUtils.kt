package com.welvedex.ui.utils

import com.welvedex.ui.BuildConfig
import com.welvedex.ui.R

object AppUtils {
    val isProd: Boolean by lazy { BuildConfig.FLAVOR == "prod" }
    val isBeta: Boolean by lazy { BuildConfig.FLAVOR == "beta" }
    val isDev: Boolean by lazy { BuildConfig.FLAVOR == "dev" }
    val isDebug: Boolean by lazy { BuildConfig.DEBUG }
    val isHuawei: Boolean by lazy { BuildConfig.FLAVOR == "huawei" }
    val isRelease: Boolean by lazy { !isDebug }
    val enableTestAds: Boolean by lazy { BuildConfig.DEBUG }
    /**
     * Prod, beta and huawei builds use the default base URL; every other flavor, including dev,
     * uses staging.
     */
    val defaultBaseUrlRes get() =
        if (isProd || isBeta || isHuawei) R.string.base_url_default else R.string.base_url_staging_default
    /**
     * Shared links always use the default URL, even on staging builds.
     */
    val shareBaseUrlRes get() = R.string.base_url_default
}
