package com.welvedex.ui.data.broadcastReceiver

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * publish: leave bookmarks for the settings list; publishFragmentPop: show bookmarks again after
 * the article pager returns.
 */
object BookmarksFragmentPopEvent {

    private val popPublisher = PublishSubject.create<Boolean>()

    private val fragmentPopPublisher = PublishSubject.create<Boolean>()

    fun publish(pop: Boolean) {
        popPublisher.onNext(pop)
    }

    fun listen(): Observable<Boolean> = popPublisher.hide()

    fun publishFragmentPop(pop: Boolean) {
        fragmentPopPublisher.onNext(pop)
    }

    fun listenFragmentPop(): Observable<Boolean> = fragmentPopPublisher.hide()
}
