package com.welvedex.ui.ui.activity

import androidx.appcompat.app.AppCompatActivity
import com.welvedex.ui.App
import com.welvedex.ui.business.AnalyticsService
import com.welvedex.ui.business.CosmosService
import com.galravan.sdk.Cosmos
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import org.kodein.di.generic.instance
import timber.log.Timber

/**
 * Base of every screen: the shared services, the subscriptions of one resume (cleared on pause)
 * and the screen-title publisher that reports each screen view to analytics.
 */
abstract class BaseActivity : AppCompatActivity() {

    val cosmos: Cosmos by App.kodein.instance()

    val cosmosService: CosmosService by App.kodein.instance()

    val analyticsService: AnalyticsService by App.kodein.instance()

    val rxSubs: CompositeDisposable by lazy { CompositeDisposable() }

    val evtScreenPublisher: PublishSubject<String> by lazy { PublishSubject.create<String>() }

    override fun onResume() {
        super.onResume()
        rxSubs.add(evtScreenPublisher.subscribe({ analyticsService.evtScreen(it) },
            { t -> Timber.e(t, "evtScreenPublisher failed") }))
    }

    override fun onPause() {
        rxSubs.clear()
        super.onPause()
    }
}
