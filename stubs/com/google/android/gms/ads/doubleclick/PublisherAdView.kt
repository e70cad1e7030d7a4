// Stand-in (shadow) for play-services-ads' PublisherAdView, whose vararg setAdSizes the code
// also assigns as a property. Ads are not rebuilt: this view loads no ad and reports every load
// to its listener as failed (no fill).
package com.google.android.gms.ads.doubleclick

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize

class PublisherAdView(context: Context) : ViewGroup(context) {

    var adSizes: Array<out AdSize> = emptyArray()
        @JvmName("adSizesGet") get
        @JvmName("adSizesSet") set

    var adUnitId: String? = null
        @JvmName("adUnitIdGet") get
        @JvmName("adUnitIdSet") set

    var adListener: AdListener? = null

    fun setAdSizes(vararg sizes: AdSize) {
        adSizes = sizes
    }

    fun setAdUnitId(id: String?) {
        adUnitId = id
    }

    fun loadAd(request: PublisherAdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) }
    }

    fun destroy() {}

    fun resume() {}

    fun pause() {}

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
