/*
 * RecyclerView holder that shows one Publisher banner inside a container painted with the theme.
 * newInstance inflates either a caller's layout or the default ad layout and passes in the ad
 * settings. update either hides the container or builds a fresh ad view and loads it.
 * onViewRecycled tears that view down, so a reused holder does not keep the previous ad.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.ProcessedWidget
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import timber.log.Timber

class AdHolder(
    itemView: View,
    theme: CosmosUiConfig,
    private val adUnitId: String?,
    private val hideAd: Boolean,
    private vararg val adSizes: AdSize,
    private val adTagCustom: String? = null
) : ArticleWidgetHolder(itemView, theme) {

    companion object {

        val LOG_TAG: String = AdHolder::class.java.simpleName

        fun newInstance(
            parentView: ViewGroup,
            theme: CosmosUiConfig,
            adLayoutRes: Int? = null,
            adUnitId: String? = null,
            hideAd: Boolean = false,
            adSizes: Array<AdSize>,
            adTagCustom: String? = null
        ): AdHolder {
            // Because adSizes is a vararg, the array is spread with *, and adTagCustom, which
            // comes after it, can only be passed by name.
            return AdHolder(
                createView(parentView, adLayoutRes),
                theme,
                adUnitId,
                hideAd,
                *adSizes,
                adTagCustom = adTagCustom
            )
        }

        fun createView(parentView: ViewGroup, adLayoutRes: Int? = null): View {
            val inflater = LayoutInflater.from(
                parentView.context
            )
            return inflater.inflate(
                adLayoutRes ?: R.layout.fragment_ad,
                parentView,
                false
            )
        }
    }

    /**
     * Lazy, but first read in init, so the lookup runs at construction.
     */
    private val adContainer by lazy {
        itemView.findViewById<FrameLayout>(R.id.ad_framelayout)
    }

    private val adRoot by lazy {
        itemView.findViewById<ConstraintLayout>(R.id.ad_bg)
    }

    var adView: PublisherAdView? = null

    init {
        adContainer.setBackgroundColor(theme.colorBackground)
        // The ?. lets a layout without ad_bg skip this step without failing.
        adRoot?.setBackgroundColor(theme.colorBackground)
    }

    /**
     * The widget argument is not read, so what is shown depends only on the constructor settings.
     * For example, adUnitId "" or hideAd true gives a GONE container and no ad request.
     */
    override fun update(widget: ProcessedWidget<*>) {
        Timber.d("ad unit: $adUnitId")
        if ((adUnitId == null || adUnitId.isEmpty()) || hideAd) {
            adContainer.visibility = View.GONE
        } else {
            adContainer.visibility = View.VISIBLE
            // Each bind destroys the previous ad view before replacing it, so repeated binds of
            // one holder leave a single live ad view.
            adView?.destroy()
            adView = PublisherAdView(this.itemView.context)
            if (adContainer.childCount > 0) {
                adContainer.removeAllViews()
            }
            if (adView?.parent != null) {
                (adView?.parent as ViewGroup).removeView(adView)
            }
            adView?.apply {
                setAdSizes(*adSizes)
                adUnitId = this@AdHolder.adUnitId
                this@AdHolder.adContainer.removeAllViews()
                this@AdHolder.adContainer.addView(this)
                loadAd(
                    if(!adTagCustom.isNullOrEmpty()){
                        PublisherAdRequest.Builder().addCustomTargeting("Article",adTagCustom).build()
                    } else {
                        PublisherAdRequest.Builder().build()
                    }
                )
            }
        }
    }

    /**
     * The listener is cleared and the view destroyed before super runs, so the old ad is detached
     * before the holder is reused.
     */
    override fun onViewRecycled() {
        adView?.let {
            it.adListener = null
            it.removeAllViews()
            it.destroy()
            adView = null
        }
        super.onViewRecycled()
    }
}
