/*
 * Connects a markets indicator view to three event streams once linked. API load failures show an
 * error empty state, pull-to-refresh reloads the list, and gaining a connection shows loading and
 * reloads the list. Every subscription goes into rxSubs, which onUnlink clears so events stop
 * reaching the view.
 */
package com.welvedex.ui.ui.presenter.markets

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.ui.presenter.BasePresenter
import com.welvedex.ui.ui.vu.markets.MarketsIndicatorVu
import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.core
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.kodein.di.generic.instance
import timber.log.Timber

class MarketsIndicatorPresenter : BasePresenter<MarketsIndicatorVu>()
{
    /**
     * Resolved lazily from the app-wide Kodein container on first access.
     */
    val cosmos: Cosmos by App.kodein.instance()

    override fun onLink(vu: MarketsIndicatorVu, inState: Bundle?, args: Bundle)
    {
        super.onLink(vu, inState, args)

        // Handlers are observed on the main thread because they update views.
        rxSubs.add(
            vu.getMarketsAPILoadFailedObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        if (Timber.treeCount() > 0) Timber.d("message is $it")
                        // The emitted value is only logged, and the message shown is always the
                        // fixed api_call_error string.
                        val message = vu.rootView.context.getString(R.string.api_call_error)
                        vu.setEmptyState(message)
                    },
                    {
                        if (Timber.treeCount() > 0) Timber.e(
                            it,
                            "Failed to get url load failure"
                        )
                    }
                )
        )

        rxSubs.add(
            vu.setPullToRefreshListener()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // The reload is not awaited, so the delayed hide below runs after 4000 ms
                        // even if loading is still in progress.
                        vu.setUpIndicatorList()
                        // hide the refresh spinner after a fixed delay
                        handler.postDelayed({ vu.hideRefreshLoading() }, 4000L)
                    },
                    {
                        Timber.e(it, "setRefreshListener failed")
                    }
                )
        )

        rxSubs.add(
            cosmos.core.connectionService.connectionChangedObserver
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Only a true value triggers a reload, and a false value is ignored.
                        if (it)
                        {
                            vu.showLoading()
                            vu.setUpIndicatorList()
                        }
                    },
                    {
                        Timber.e(it, "Connection Changed Observer failed")
                    }
                )
        )
    }

    override fun onUnlink()
    {
        super.onUnlink()

        // Disposing every subscription added in onLink keeps a later onLink from stacking
        // duplicate handlers.
        rxSubs.clear()
    }
}
