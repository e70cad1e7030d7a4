/*
 * Handles the forgot-password form. onLink fills the email field from the arguments and wires the
 * reset, login and exit events. resetPassword logs the request, shows loading, calls the user
 * service, and posts the outcome message back through the main-thread handler.
 */
package com.welvedex.ui.ui.presenter

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.AnalyticsService
import com.welvedex.ui.business.UserService
import com.welvedex.ui.ui.vu.ForgotPasswordVu
import com.welvedex.ui.utils.AuthUtils
import com.welvedex.ui.utils.ErrorUtils
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosUserResetPassword
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber

/** Asks the backend to mail a password reset for the email that passes the form rules. */
class ForgotPasswordPresenter(kodein: Kodein = App.kodein) : BasePresenter<ForgotPasswordVu>() {

    private val userService: UserService by kodein.instance()
    private val analyticsService: AnalyticsService by kodein.instance()

    override fun onLink(vu: ForgotPasswordVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)
        // A value the field already holds, such as one kept across a relink, is not overwritten by
        // the arguments.
        if (vu.inputEmail == null) vu.inputEmail = args.getString(AuthUtils.EMAIL_KEY)

        rxSubs.add(vu.onResetSubmit.subscribe({ resetPassword(it.email) }, { Timber.e(it, "onResetSubmit failed") }))
        rxSubs.add(vu.onLoginClicked.subscribe { this.vu?.gotoLogin() })
        rxSubs.add(vu.onExitButtonClicked.subscribe { this.vu?.dismiss() })
    }

    private fun resetPassword(email: String) {
        // The request is logged to analytics before the call, whatever its outcome.
        analyticsService.evtRequestUserPassword(email)
        vu?.showLoading(true)
        // The callback arrives off the main thread.
        userService.forgotPassword(email, object : AsyncResponse<CosmosUserResetPassword> {
            override fun onSuccess(result: CosmosUserResetPassword?) {
                // If the presenter unlinked first, the posted runnable is removed; if the Vu is
                // gone, the safe call skips the update.
                handler.post { vu?.apply { hideLoading(); showMessage(R.string.msg_reset_sent) } }
            }

            override fun onFail(error: CosmosError) {
                Timber.w("forgotPassword failed: $error")
                // Only the missing-user code gets its own message, and every other error shows the
                // generic API error.
                val msg = if (error.code == ErrorUtils.CODE_USER_NOT_EXIST) R.string.msg_user_not_exist else R.string.api_call_error
                handler.post { vu?.apply { hideLoading(); showMessage(msg) } }
            }
        })
    }
}
