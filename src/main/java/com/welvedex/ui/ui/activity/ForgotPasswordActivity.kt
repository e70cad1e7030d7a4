/*
 * Forgot-password screen: a lazily made ForgotPasswordPresenter linked to a ForgotPasswordVu, and
 * the screen title reported on each resume.
 */
package com.welvedex.ui.ui.activity

import com.welvedex.ui.R
import com.welvedex.ui.ui.presenter.ForgotPasswordPresenter
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.vu.ForgotPasswordVu
import io.chthonic.mythos.mvp.MVPDispatcher

class ForgotPasswordActivity : MVPActivity<ForgotPasswordPresenter, ForgotPasswordVu>() {

    companion object {
        private val MVP_UID by lazy { hashCode() }
    }

    override fun createMVPDispatcher() = MVPDispatcher(
        MVP_UID,
        PresenterCacheLazy { ForgotPasswordPresenter() },
        vuInit = ::ForgotPasswordVu)

    override fun onResume() {
        super.onResume()
        // This runs after super.onResume has subscribed the analytics listener, so the title is
        // not dropped by the PublishSubject.
        evtScreenPublisher.onNext(getString(R.string.forgot_password_screen_title))
    }
}
