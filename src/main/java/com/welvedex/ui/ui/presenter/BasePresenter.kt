package com.welvedex.ui.ui.presenter

import android.os.Handler
import android.os.Looper
import com.welvedex.ui.ui.vu.BaseVu
import io.chthonic.mythos.mvp.Presenter
import io.reactivex.disposables.CompositeDisposable

/**
 * Base presenter: a main-thread handler and the subscriptions of one link, both dropped on unlink.
 */
abstract class BasePresenter<V : BaseVu> : Presenter<V>() {

    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    val rxSubs: CompositeDisposable by lazy { CompositeDisposable() }

    override fun onUnlink() {
        rxSubs.clear()
        handler.removeCallbacksAndMessages(null)
        super.onUnlink()
    }
}
