/*
 * Handles the sign-in form. onLink fills the email and wires the submit, register, forgot-password
 * and exit events to the Vu. login shows loading, calls the user service, and posts the result
 * back through the main-thread handler, either closing the screen or showing an error message.
 */
package com.welvedex.ui.ui.presenter

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.UserService
import com.welvedex.ui.ui.vu.LoginVu
import com.welvedex.ui.utils.AuthUtils
import com.welvedex.ui.utils.ErrorUtils
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosAccessToken
import com.galravan.sdk.core.model.CosmosError
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber

/**
 * Signs in with the email and password that pass the form rules; success closes the screen with
 * RESULT_OK.
 */
class LoginPresenter(kodein: Kodein = App.kodein) : BasePresenter<LoginVu>() {

    private val userService: UserService by kodein.instance()

    override fun onLink(vu: LoginVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)
        // The email handed over by the calling screen fills an empty field only.
        if (vu.inputEmail == null) vu.inputEmail = args.getString(AuthUtils.EMAIL_KEY)

        // A failing event stream is only logged, and after that no more submits reach login.
        rxSubs.add(vu.onSigninSubmit.subscribe({ signin -> login(signin.email, signin.password) },
            { Timber.e(it, "onSigninSubmit failed") }))
        rxSubs.add(vu.onRegisterClicked.subscribe { this.vu?.gotoRegister() })
        rxSubs.add(vu.onForgotClicked.subscribe { this.vu?.gotoForgotPassword() })
        rxSubs.add(vu.onExitButtonClicked.subscribe { this.vu?.dismiss() })
    }

    private fun login(email: String, password: String) {
        vu?.showLoading(true)
        // The callback arrives off the main thread.
        userService.login(email, password, object : AsyncResponse<CosmosAccessToken> {
            override fun onSuccess(result: CosmosAccessToken?) {
                // Both steps run on the main thread, and they are skipped if the Vu is gone by
                // then.
                handler.post { vu?.apply { hideLoading(); dismiss(true) } }
            }

            override fun onFail(error: CosmosError) {
                Timber.w("login failed: $error")
                // An unknown user and a wrong password get their own messages, and every other
                // code shows the generic API error.
                val msg = when (error.code) {
                    ErrorUtils.CODE_USER_NOT_EXIST -> R.string.msg_user_not_exist
                    ErrorUtils.CODE_PASSWORD_INVALID -> R.string.msg_password_invalid
                    else -> R.string.api_call_error
                }
                // The Vu is read when the runnable runs, not when the request was made.
                handler.post { vu?.apply { hideLoading(); showMessage(msg) } }
            }
        })
    }
}
