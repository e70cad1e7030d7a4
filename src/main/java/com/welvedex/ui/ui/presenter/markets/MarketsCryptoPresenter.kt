/*
 * Runs the crypto markets screen: onLink shows loading and subscribes to three streams, adding
 * each subscription to rxSubs. When the view reports a load failure, the content is replaced by
 * the API error empty state. A pull to refresh reloads the crypto web view and hides the refresh
 * indicator 4000 ms later. A true value from the connection service shows loading and reloads the
 * web view. onUnlink calls the base unlink and then clears rxSubs.
 */
package com.welvedex.ui.ui.presenter.markets

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.markets.MarketsCryptoVu
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.core
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.kodein.di.generic.instance
import timber.log.Timber

class MarketsCryptoPresenter : BasePresenter<MarketsCryptoVu>() {

    val cosmos: Cosmos by App.kodein.instance()

    override fun onLink(vu: MarketsCryptoVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)
        vu.showLoading()

        rxSubs.add(
            vu.marketsAPILoadFailedObservable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("message is ${it}")
                    // The emitted value is only logged, so every failure shows the same
                    // api_call_error text.
                    vu.setEmptyState(vu.rootView.context.getString(R.string.api_call_error))
                }, {
                    Timber.e(it, "Failed to get url load failure")
                })
        )

        rxSubs.add(
            vu.setPullToRefreshListener()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    vu.setUpCryptoWebView()
                    // The indicator hides after a fixed delay, whether or not the web view has
                    // finished reloading.
                    handler.postDelayed({
                        vu.hideRefreshLoading()
                    }, 4000)
                }, {
                    Timber.e(it, "setRefreshListener failed")
                })
        )

        rxSubs.add(
            cosmos.core.connectionService.getConnectionChangedObserver()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // False values are ignored, so only a true emission triggers a reload.
                    if(it) {
                        vu.showLoading()
                        vu.setUpCryptoWebView()
                    }
                },{
                    Timber.e(it,"Connection Changed Observer failed")
                })
        )

    }

    override fun onUnlink() {
        super.onUnlink()
        rxSubs.clear()
    }
}
