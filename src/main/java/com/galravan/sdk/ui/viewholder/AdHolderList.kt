/*
 * Holder for banner ads placed in a list, where the ad unit comes with each update call rather
 * than at construction, so one holder can show different units as it is rebound. Construction
 * inflates the given layout or the default one and paints the container and root with the theme
 * background. update then hides the container or swaps in a newly loaded ad view.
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

class AdHolderList(
    itemView: View,
    val theme: CosmosUiConfig,
    private val adSize: AdSize?
) : RecyclerView.ViewHolder(itemView) {

    companion object {

        fun newInstance(
            parentView: ViewGroup,
            theme: CosmosUiConfig,
            adLayoutRes: Int? = null,
            adSize: AdSize? = null
        ): AdHolderList {
            return AdHolderList(
                createView(parentView, adLayoutRes),
                theme,
                adSize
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

    private val adContainer by lazy {
        itemView.findViewById<FrameLayout>(R.id.ad_framelayout)
    }

    private val adRoot by lazy {
        itemView.findViewById<ConstraintLayout>(R.id.ad_bg)
    }

    var adView: PublisherAdView? = null

    init {
        adContainer.setBackgroundColor(theme.colorBackground)
        adRoot?.setBackgroundColor(theme.colorBackground)
    }

    fun update(adUnitId: String? = null) {
        // A null or empty unit hides the container and leaves any earlier adView as it is, without
        // destroying it.
        if ((adUnitId == null || adUnitId.isEmpty())) {
            adContainer.visibility = View.GONE
        } else {
            adContainer.visibility = View.VISIBLE
            adView?.destroy()
            adView = PublisherAdView(this.itemView.context).apply {
                // The size falls back to AdSize.BANNER when none was given at construction.
                adSizes = arrayOf(this@AdHolderList.adSize ?: AdSize.BANNER)
                // this. is needed because inside apply the parameter adUnitId would otherwise
                // shadow the view's property.
                this.adUnitId = adUnitId
                this@AdHolderList.adContainer.removeAllViews()
                this@AdHolderList.adContainer.addView(this)
                loadAd(PublisherAdRequest.Builder().build())
            }
        }
    }

}
