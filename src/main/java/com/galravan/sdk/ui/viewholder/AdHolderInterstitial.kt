/*
 * Holder that shows a single Publisher ad in the interstitial layout, with its unit and size fixed
 * at construction. newInstance always inflates fragment_interstitial_ad, and init paints the
 * container and root with the theme background. update takes no arguments. It hides the container
 * when no unit is set, and otherwise replaces any earlier ad view with a new one and loads it.
 */
package com.galravan.sdk.ui.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galravan.sdk.ui.R
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import timber.log.Timber

class AdHolderInterstitial(
    itemView: View,
    theme: CosmosUiConfig,
    private val adSize: AdSize?,
    private val adUnitId: String?
) : RecyclerView.ViewHolder(itemView) {

    companion object {

        val LOG_TAG: String = AdHolder::class.java.simpleName

        fun newInstance(
            parentView: ViewGroup,
            theme: CosmosUiConfig,
            adLayoutRes: Int? = null,
            adSize: AdSize? = null,
            adUnitId: String? = null
        ): AdHolderInterstitial {
            return AdHolderInterstitial(
                createView(parentView, adLayoutRes),
                theme,
                adSize,
                adUnitId
            )
        }

        fun createView(parentView: ViewGroup, adLayoutRes: Int? = null): View {
            val inflater = LayoutInflater.from(
                parentView.context
            )
            return inflater.inflate(
                R.layout.fragment_interstitial_ad,
                parentView,
                false
            )
        }
    }

    private val adContainer by lazy {
        itemView.findViewById<FrameLayout>(R.id.ad_framelayout)
    }

    private val adRoot by lazy {
        itemView.findViewById<ConstraintLayout>(R.id.interstitial_root)
    }

    var adView: PublisherAdView? = null

    init {
        adContainer.setBackgroundColor(theme.colorBackground)
        // Here a plain call is used rather than ?., so the layout is expected to contain
        // interstitial_root for construction to complete.
        adRoot.setBackgroundColor(theme.colorBackground)
    }

    fun update() {
        Timber.d("ad unit: $adUnitId")
        // A null or empty unit such as "" gives a GONE container and no request.
        if ((adUnitId == null || adUnitId.isEmpty())) {
            adContainer.visibility = View.GONE
        } else {
            Timber.d("ad unit not null: $adUnitId")
            adContainer.visibility = View.VISIBLE
            // Destroying the old view first keeps one live ad view per holder across repeated
            // update calls.
            adView?.destroy()
            adView = PublisherAdView(this.itemView.context).apply {
                // A null adSize falls back to AdSize.BANNER, so the view is always given exactly
                // one size.
                adSizes = arrayOf(this@AdHolderInterstitial.adSize ?: AdSize.BANNER)
                adUnitId = this@AdHolderInterstitial.adUnitId
                adContainer.removeAllViews()
                adContainer.addView(this)
                loadAd(PublisherAdRequest.Builder().build())
            }
        }
    }

}
