package com.welvedex.ui.ui.presenter

import io.chthonic.mythos.mvp.Presenter
import io.chthonic.mythos.mvp.PresenterCache

/**
 * Makes the presenter with [creator] on the first get() and keeps it until remove().
 */
class PresenterCacheLazy<P : Presenter<*>>(private val creator: () -> P) : PresenterCache<P> {

    private var presenter: P? = null

    override fun get(): P = presenter ?: creator().also { presenter = it }

    override fun remove() {
        presenter?.onDestroy()
        presenter = null
    }
}
