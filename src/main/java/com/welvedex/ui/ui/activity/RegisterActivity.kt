/*
 * Hosts the registration screen by wiring a RegisterPresenter and RegisterVu through an MVP
 * dispatcher, and publishes the screen title on each resume.
 */
package com.welvedex.ui.ui.activity

import com.welvedex.ui.R
import com.welvedex.ui.ui.presenter.PresenterCacheLazy
import com.welvedex.ui.ui.presenter.RegisterPresenter
import com.welvedex.ui.ui.vu.RegisterVu
import io.chthonic.mythos.mvp.MVPDispatcher

class RegisterActivity : MVPActivity<RegisterPresenter, RegisterVu>() {

    companion object {
        /**
         * This hashCode() belongs to the companion object and is computed once, on first access,
         * so every RegisterActivity gets the same uid.
         */
        private val MVP_UID by lazy { hashCode() }
    }

    /*
    * MVP Setup
    * */
    override fun createMVPDispatcher() = MVPDispatcher(
        MVP_UID,
        PresenterCacheLazy{RegisterPresenter()},
        vuInit = ::RegisterVu)

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including returns from other screens, not only on first
        // creation.
        evtScreenPublisher.onNext(getString(R.string.register_screen_title))
    }
}
