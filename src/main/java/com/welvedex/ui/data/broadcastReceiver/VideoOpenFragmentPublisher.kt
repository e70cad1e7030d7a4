package com.welvedex.ui.data.broadcastReceiver

import com.galravan.sdk.core.model.CosmosVideoData
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A video picked in the list, to be opened in the player over Home.
 */
object VideoOpenFragmentPublisher {

    private val publisher = PublishSubject.create<CosmosVideoData>()

    fun publish(video: CosmosVideoData) {
        publisher.onNext(video)
    }

    fun listen(): Observable<CosmosVideoData> = publisher.hide()
}
