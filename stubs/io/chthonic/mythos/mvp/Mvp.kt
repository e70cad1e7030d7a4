// Stand-in for the MVP library io.chthonic.mythos.mvp, which no registry serves: written from the
// app's own calls only (Vu, Presenter, PresenterCache, MVPDispatcher, FragmentWrapper, MVPFragment).
package io.chthonic.mythos.mvp

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** Gives a Vu its hosting fragment. */
class FragmentWrapper(fragment: Fragment) {
    val support: Fragment? = fragment
    val isDetached: Boolean get() = support?.isDetached ?: true
}

/** The view half: inflates its layout lazily into (but not attached to) parentView. */
abstract class Vu(
    private val layoutInflater: LayoutInflater,
    val activity: Activity,
    val fragmentWrapper: FragmentWrapper?,
    val parentView: ViewGroup?
) {
    abstract val rootViewLayoutId: Int

    val rootView: View by lazy { layoutInflater.inflate(rootViewLayoutId, parentView, false) }

    var destroyed = false
        private set

    open fun onCreate() {}

    open fun onDestroy() {
        destroyed = true
    }
}

/** The logic half: holds its Vu only while linked. */
abstract class Presenter<V : Vu> {
    var vu: V? = null
        private set

    open fun onLink(vu: V, inState: Bundle?, args: Bundle) {
        this.vu = vu
    }

    open fun onUnlink() {
        vu = null
    }

    open fun onSaveState(outState: Bundle) {}

    open fun onDestroy() {}
}

interface PresenterCache<P : Presenter<*>> {
    /** The cached presenter, made on first call. */
    fun get(): P?

    /** Destroys and forgets the cached presenter. */
    fun remove()
}

/** Joins a Vu made by vuInit with the cached presenter over the host's lifecycle. */
class MVPDispatcher<P : Presenter<V>, V : Vu>(
    val uid: Int,
    val presenterCache: PresenterCache<P>,
    val vuInit: (LayoutInflater, Activity, FragmentWrapper?, ViewGroup?) -> V
) {
    var vu: V? = null
        private set

    val presenter: P? get() = presenterCache.get()

    private var presenterState: Bundle? = null

    private val stateKey get() = "presenter_$uid"

    @Suppress("UNCHECKED_CAST")
    @JvmName("getVuAs")
    fun <T> getVu(): T? = vu as T?

    fun restorePresenterState(inState: Bundle?) {
        presenterState = inState?.getBundle(stateKey)
    }

    fun createVu(inflater: LayoutInflater, activity: Activity, fragmentWrapper: FragmentWrapper? = null, parentView: ViewGroup? = null) {
        vu = vuInit(inflater, activity, fragmentWrapper, parentView).also { it.onCreate() }
    }

    /** Links the presenter to the Vu with the given bundles merged (later ones win). */
    fun linkPresenter(vararg args: Bundle?) {
        val merged = Bundle()
        args.forEach { it?.let(merged::putAll) }
        val v = vu ?: return
        presenter?.onLink(v, presenterState, merged)
    }

    fun unlinkPresenter() {
        presenter?.onUnlink()
    }

    fun savePresenterState(outState: Bundle) {
        val state = Bundle()
        presenter?.onSaveState(state)
        outState.putBundle(stateKey, state)
    }

    fun destroyVu() {
        vu?.onDestroy()
        vu = null
    }
}

/** A fragment whose view is a Vu; the presenter is linked from onResume to onPause. */
abstract class MVPFragment<P : Presenter<V>, V : Vu> : Fragment() {

    val mvpDispatcher: MVPDispatcher<P, V> by lazy { createMVPDispatcher() }

    abstract fun createMVPDispatcher(): MVPDispatcher<P, V>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mvpDispatcher.restorePresenterState(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mvpDispatcher.createVu(inflater, requireActivity(), FragmentWrapper(this), container)
        return mvpDispatcher.vu?.rootView
    }

    override fun onResume() {
        super.onResume()
        mvpDispatcher.linkPresenter(activity?.intent?.extras, arguments)
    }

    override fun onPause() {
        mvpDispatcher.unlinkPresenter()
        super.onPause()
    }

    override fun onDestroyView() {
        mvpDispatcher.destroyVu()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mvpDispatcher.savePresenterState(outState)
    }
}
