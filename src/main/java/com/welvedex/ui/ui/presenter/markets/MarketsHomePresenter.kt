/*
 * Runs the markets home screen: onLink shows loading and subscribes to three streams, adding each
 * subscription to rxSubs. When the view reports a load failure, the content is replaced by the API
 * error empty state. A pull to refresh rebuilds the homes list and hides the refresh indicator
 * 4000 ms later. A true value from the connection service shows loading and rebuilds the list.
 * onUnlink calls the base unlink and then clears rxSubs.
 */
package com.welvedex.ui.ui.presenter.markets

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.markets.MarketsHomeVu
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.core
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.kodein.di.generic.instance
import timber.log.Timber

class MarketsHomePresenter : BasePresenter<MarketsHomeVu>() {

    val cosmos: Cosmos by App.kodein.instance()

    override fun onLink(vu: MarketsHomeVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)
        vu.showLoading()

        rxSubs.add(
                vu.marketsAPILoadFailedObservable
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            Timber.d("message is ${it}")
                            // The emitted value only reaches the log, so every failure shows the
                            // same api_call_error text.
                            vu.setEmptyState(vu.rootView.context.getString(R.string.api_call_error))
                        }, {
                            Timber.e(it, "Failed to get url load failure")
                        })
        )

        rxSubs.add(
                vu.setPullToRefreshListener()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            vu.setUpHomesList()
                            // The indicator hides after a fixed 4000 ms, not when the list
                            // finishes loading.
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
                    // False values are ignored, so only a true emission reloads the list.
                    if(it) {
                        vu.showLoading()
                        vu.setUpHomesList()
                    }
                },{
                    Timber.e(it,"Connection Changed Observer failed")
                })
        )
    }

    override fun onUnlink() {
        super.onUnlink()
        // This runs after the base unlink, so the subscriptions stay in rxSubs until that call
        // returns.
        rxSubs.clear()
    }
}
