/*
 * Handles the registration form. onLink fills the email from the arguments and wires send, exit,
 * terms and privacy. createUser shows loading, calls the user service, posts the message through
 * the main-thread handler and, on success, closes the screen after a delay. The terms and privacy
 * links start the hidden-article screen with a static article's slug.
 */
package com.welvedex.ui.ui.presenter

import android.os.Bundle
import com.welvedex.ui.App
import com.welvedex.ui.R
import com.welvedex.ui.business.UserService
import com.welvedex.ui.ui.activity.CoreFragmentContainerActivity
import com.welvedex.ui.ui.vu.RegisterVu
import com.welvedex.ui.utils.ArticleUtils
import com.welvedex.ui.utils.AuthUtils
import com.welvedex.ui.utils.ErrorUtils
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.ArticleType
import com.galravan.sdk.core.model.CosmosCreateUserResponse
import com.galravan.sdk.core.model.CosmosError
import org.kodein.di.Kodein
import org.kodein.di.generic.instance
import timber.log.Timber

/**
 * Creates a user for the email that passes the form rules; the terms and privacy links open their
 * static articles.
 */
class RegisterPresenter(kodein: Kodein = App.kodein) : BasePresenter<RegisterVu>() {

    companion object {
        /** How long the success message shows before the screen closes. */
        private const val DISMISS_DELAY_MS = 2000L
    }

    private val userService: UserService by kodein.instance()

    override fun onLink(vu: RegisterVu, inState: Bundle?, args: Bundle) {
        super.onLink(vu, inState, args)
        if (vu.inputEmail == null) vu.inputEmail = args.getString(AuthUtils.EMAIL_KEY)

        // Only the email from the submitted form is sent, and createUser takes nothing else.
        rxSubs.add(vu.onSendSubmit.subscribe({ createUser(it.email) }, { Timber.e(it, "onSendSubmit failed") }))
        rxSubs.add(vu.onExitButtonClicked.subscribe { this.vu?.dismiss() })
        // The terms and privacy links go through gotoStaticArticle, each with its own static slug.
        rxSubs.add(vu.onTermsClicked.subscribe { gotoStaticArticle(ArticleUtils.TERMS_AND_CONDS_ARTICLE_SLUG) })
        rxSubs.add(vu.onPrivacyClicked.subscribe { gotoStaticArticle(ArticleUtils.PRIVACY_POLICY_ARTICLE_SLUG) })
    }

    private fun createUser(email: String) {
        vu?.showLoading(true)
        // The callback arrives off the main thread.
        userService.createUser(email, object : AsyncResponse<CosmosCreateUserResponse> {
            override fun onSuccess(result: CosmosCreateUserResponse?) {
                handler.post { vu?.apply { hideLoading(); showMessage(R.string.msg_register_success) } }
                // The delay is counted from the callback. If the presenter unlinks first, onUnlink
                // removes this runnable and the screen is not closed.
                handler.postDelayed({ vu?.dismiss() }, DISMISS_DELAY_MS)
            }

            override fun onFail(error: CosmosError) {
                Timber.w("createUser failed: $error")
                // Only the user-exists code gets its own message, and every other failure shows
                // the generic API error.
                val msg = if (error.code == ErrorUtils.CODE_USER_EXISTS) R.string.msg_user_exists else R.string.api_call_error
                handler.post { vu?.apply { hideLoading(); showMessage(msg) } }
            }
        })
    }

    private fun gotoStaticArticle(slug: String) {
        // With no Vu there is no activity to start from, so nothing opens.
        val activity = vu?.activity ?: return
        activity.startActivity(CoreFragmentContainerActivity.gotoHiddenArticle(activity).apply {
            // These extra names are the same strings as ArticlePresenter's SLUG_KEY and TYPE_KEY.
            putExtra("slug_key", slug)
            putExtra("type_key", ArticleType.StaticArticle.code)
        })
    }
}
