/*
 * Answers build questions from the generated BuildConfig flavor and debug flag, and picks the base
 * URL string resource: the default URL for prod, beta and huawei, staging for any other flavor.
 */
package com.welvedex.ui.utils

import com.welvedex.ui.BuildConfig
import com.welvedex.ui.R

object AppUtils {
    fun isProd(): Boolean = BuildConfig.FLAVOR == "prod"
    fun isBeta(): Boolean = BuildConfig.FLAVOR == "beta"
    val isDev: Boolean by lazy { BuildConfig.FLAVOR == "dev" }
    fun isDebug(): Boolean = BuildConfig.DEBUG
    fun isHuawei(): Boolean = BuildConfig.FLAVOR == "huawei"
    fun isRelease(): Boolean = !isDebug()
    val enableTestAds: Boolean by lazy { BuildConfig.DEBUG }
    val defaultBaseUrlRes get() =
        if (isProd() || isBeta() || isHuawei()) R.string.base_url_default else R.string.base_url_staging_default
    /**
     * Share links use the default URL in every flavor, staging included.
     */
    val shareBaseUrlRes get() = R.string.base_url_default
}
