/*
 * Base view class that gives each screen a shared loading popup, snackbar messages and a check
 * that the hosting activity and fragment are still usable. Showing and hiding the loading
 * indicator go through UiUtils only while guaranteeUiIsActive holds. Teardown dismisses the popup
 * before the parent's onDestroy runs.
 */
package com.welvedex.ui.ui.vu

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StringRes
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.PublicationUi
import com.welvedex.ui.ui.activity.BaseActivity
import com.welvedex.ui.utils.UiUtils
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.chthonic.mythos.mvp.FragmentWrapper
import io.chthonic.mythos.mvp.Vu
import org.kodein.di.generic.instance

abstract class BaseVu(layoutInflater: LayoutInflater, activity: Activity, fragmentWrapper: FragmentWrapper?, parentView: ViewGroup?) : Vu(layoutInflater, activity, fragmentWrapper, parentView) {
    /**
     * Lazy, so the popup is built on first access rather than when the view is constructed.
     */
    private val loadingIndicator: PopupWindow by lazy { UiUtils.createLoadingIndicator(activity) }
    /**
     * Casts on every access, so any hosting activity must be a BaseActivity or this throws
     * ClassCastException.
     */
    val baseActivity: BaseActivity get() = activity as BaseActivity

    protected val pubUi: PublicationUi by App.kodein.instance()

    fun showLoading(modal: Boolean = false) {
        if (guaranteeUiIsActive())
            UiUtils.showLoading(modal, loadingIndicator, rootView, activity, fragmentWrapper?.support)
    }

    fun hideLoading(async: Boolean = true) {
        if (guaranteeUiIsActive())
            UiUtils.hideLoading(loadingIndicator, async, activity, fragmentWrapper?.support)
    }

    fun showMessage(@StringRes msgRes: Int, message: String) {
        // A zero resource id is ignored and nothing is shown.
        if (msgRes != 0) showMessage(activity.getString(msgRes), message)
    }

    fun showMessage(@StringRes msgRes: Int) {
        if (msgRes != 0) showMessage(activity.getString(msgRes))
    }

    fun showMessage(vararg message: String) {
        // Parts are joined with no separator, e.g. ("Saved ", "3 items") gives "Saved 3 items".
        val msg = message.joinToString("")
        val snackbar = Snackbar.make(rootView, msg, Snackbar.LENGTH_SHORT)
        (snackbar.view.findViewById(R.id.snackbar_text) as? TextView)?.maxLines = 10
        snackbar.show()
    }

    override fun onDestroy() {
        // Any failure while dismissing is recorded to Crashlytics instead of propagating, so
        // super.onDestroy still runs.
        try {
            val width: Int = activity.window.decorView.width
            if (guaranteeUiIsActive() && width >= 0) loadingIndicator.dismiss()
        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance()
                .recordException(t)
        }
        super.onDestroy()
    }

    fun guaranteeUiIsActive(): Boolean {
        // True when the activity is not destroyed and either there is no fragment or the fragment
        // is not detached.
        return !baseActivity.isDestroyed && (fragmentWrapper?.isDetached?.not() ?: true)
    }
}
