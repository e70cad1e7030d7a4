/*
 * Builds the screen's Vu in onCreate, links the presenter on resume, unlinks it on pause and
 * destroys the Vu in onDestroy.
 */
package com.welvedex.ui.ui.activity

import android.os.Bundle
import com.welvedex.ui.ui.vu.BaseVu
import io.chthonic.mythos.mvp.MVPDispatcher
import io.chthonic.mythos.mvp.Presenter

/**
 * A screen whose whole content is one Vu, linked to its presenter from onResume to onPause.
 */
abstract class MVPActivity<P : Presenter<V>, V : BaseVu> : BaseActivity() {

    val mvpDispatcher: MVPDispatcher<P, V> by lazy { createMVPDispatcher() }

    protected abstract fun createMVPDispatcher(): MVPDispatcher<P, V>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Presenter state is restored before the Vu exists, so the first link in onResume sees the
        // restored state.
        mvpDispatcher.restorePresenterState(savedInstanceState)
        mvpDispatcher.createVu(layoutInflater, this)
        // The Vu's root view is the whole content of the activity.
        setContentView(mvpDispatcher.vu?.rootView)
    }

    override fun onResume() {
        super.onResume()
        // The intent extras are the presenter's arguments on every link, not only the first.
        mvpDispatcher.linkPresenter(intent.extras)
    }

    override fun onPause() {
        // Unlinking before super.onPause lets the presenter drop its subscriptions while the Vu is
        // still attached.
        mvpDispatcher.unlinkPresenter()
        super.onPause()
    }

    override fun onDestroy() {
        mvpDispatcher.destroyVu()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mvpDispatcher.savePresenterState(outState)
    }
}
