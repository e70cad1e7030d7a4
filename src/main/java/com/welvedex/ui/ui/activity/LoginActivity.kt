/*
 * Login screen: a lazily made LoginPresenter linked to a LoginVu, and its title reported to
 * analytics on each resume.
 */
package com.welvedex.ui.ui.activity

import com.welvedex.ui.R
import com.welvedex.ui.ui.presenter.LoginPresenter
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.vu.LoginVu
import io.chthonic.mythos.mvp.MVPDispatcher

class LoginActivity : MVPActivity<LoginPresenter, LoginVu>() {

    companion object {
        /**
         * The id is the companion object's hashCode, computed once and then reused.
         */
        private val MVP_UID by lazy { hashCode() }
    }

    override fun createMVPDispatcher() = MVPDispatcher(
        MVP_UID,
        PresenterCacheLazy { LoginPresenter() },
        vuInit = ::LoginVu)

    override fun onResume() {
        super.onResume()
        evtScreenPublisher.onNext(getString(R.string.login_screen_title))
    }
}
