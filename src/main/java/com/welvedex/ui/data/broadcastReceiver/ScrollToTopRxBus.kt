package com.welvedex.ui.data.broadcastReceiver

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * In-process bus: listeners get the published events of the type they ask for.
 */
object ScrollToTopRxBus {

    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)
}
