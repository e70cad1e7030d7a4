/*
 * Base activity that drives a presenter and its view through a lazily created MVPDispatcher across
 * the Android lifecycle. onCreate restores presenter state, builds the view, makes it the content
 * view, registers the presenter cache as a loader when it is one, and installs the view's toolbar.
 * The presenter is linked with the intent extras in onResume and unlinked in onPause. The view is
 * destroyed in onDestroy, and presenter state is saved in onSaveInstanceState.
 */
package com.welvedex.ui.ui.activity

import android.os.Bundle
import androidx.loader.app.LoaderManager
import com.welvedex.ui.ui.vu.ToolbarVu
import io.chthonic.mythos.mvp.MVPDispatcher
import io.chthonic.mythos.mvp.Presenter
import timber.log.Timber

abstract class ToolbarMVPActivity<P : Presenter<V>, V : ToolbarVu> : BaseActivity() {

    /**
     * Lazy, so the subclass's createMVPDispatcher runs on first access in onCreate rather than
     * during construction.
     */
    val mvpDispatcher: MVPDispatcher<P, V> by lazy { createMVPDispatcher() }

    protected abstract fun createMVPDispatcher(): MVPDispatcher<P, V>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mvpDispatcher.restorePresenterState(savedInstanceState)
        mvpDispatcher.createVu(layoutInflater, this)
        setContentView(mvpDispatcher.vu?.rootView)

        val loaderCallbacks = mvpDispatcher.presenterCache
        // A loader is started only for presenter caches that implement LoaderCallbacks, keyed by
        // the dispatcher uid; the cast to LoaderCallbacks<P> is unchecked.
        if (loaderCallbacks is LoaderManager.LoaderCallbacks<*>) {
            supportLoaderManager.initLoader(
                mvpDispatcher.uid,
                null,
                loaderCallbacks as LoaderManager.LoaderCallbacks<P>
            )
        }
        // Throws if createVu left vu null; a null toolbar just skips the action bar setup.
        val toolbar = mvpDispatcher.vu!!.toolbar
        if (toolbar != null) {
            Timber.d("init toolbar")
            setSupportActionBar(toolbar)
        }
    }

    override fun onResume() {
        super.onResume()
        mvpDispatcher.linkPresenter(intent.extras)
    }

    override fun onPause() {
        // Unlinks before super.onPause, mirroring the link made after super.onResume.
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
