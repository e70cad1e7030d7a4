/*
 * Forgot-password screen view that turns user actions into observable streams for a presenter and
 * offers helpers to read or fill the email field, hide the keyboard and move to login. A reset
 * submission comes from either the keyboard's Done action or the reset button. Each one carries
 * the email text read at that moment, hides the keyboard and passes only if validation succeeds.
 * Streams and views are lazy and resolve through rootView, so they must be first used after the
 * layout is inflated.
 */
package com.welvedex.ui.ui.vu

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.welvedex.ui.R
import com.welvedex.ui.data.model.ForgotPasswordData
import com.welvedex.ui.ui.activity.LoginActivity
import com.welvedex.ui.utils.AuthUtils
import com.welvedex.ui.utils.UiUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.thedeadpixelsociety.passport.Passport
import com.thedeadpixelsociety.passport.Rules
import com.thedeadpixelsociety.passport.passport
import com.thedeadpixelsociety.passport.validators.TextInputLayoutValidator
import io.chthonic.mythos.mvp.FragmentWrapper
import io.reactivex.Observable
import timber.log.Timber

class ForgotPasswordVu(inflater: LayoutInflater, activity: Activity, fragmentWrapper: FragmentWrapper?, parentView: ViewGroup?)
    : BaseVu(inflater, activity, fragmentWrapper, parentView) {

    /**
     * Passport validator with one rule on the email TextInputLayout: a valid email is required.
     */
    internal val validator: Passport by lazy { passport {

        with(
            rootView.findViewById<TextInputLayout>(R.id.forgot_password_auth_email_layout),
            TextInputLayoutValidator()
        ) {
            rule(Rules.emailRequired)
        }
    } }

    /**
     * Both sources read the email field when the event fires, not at subscription.
     */
    val onResetSubmit: Observable<ForgotPasswordData> by lazy {
        RxTextView.editorActionEvents(rootView
            .findViewById<TextInputEditText>(R.id.forgot_password_auth_email))
            .filter { Timber.d("editorActionEvents: actionId = ${it.actionId()}"); it.actionId() == EditorInfo.IME_ACTION_DONE }
            .map { Timber.d("map: $it"); ForgotPasswordData(rootView.findViewById<TextInputEditText>(R.id.forgot_password_auth_email).text.toString()) }
            .mergeWith(RxView.clicks(rootView.findViewById<MaterialButton>(R.id.reset_btn))
                .map {
                    ForgotPasswordData(rootView.findViewById<TextInputEditText>(R.id.forgot_password_auth_email).text.toString())
                })
            .filter {
                // Posted, so the keyboard is hidden after the current event finishes, whether or
                // not validation passes.
                rootView.post { hideKeyboard() }
                // Invalid input is dropped here, so subscribers receive only emails that passed
                // the rule.
                validator.validate(activity)
            }
    }

    val onExitButtonClicked: Observable<Any> by lazy {
        RxView.clicks(rootView.findViewById<AppCompatImageView>(R.id.forgot_password_screen_exit_imagView))
    }

    val onLoginClicked: Observable<Any> by lazy {
        RxView.clicks(rootView.findViewById<TextView>(R.id.forgot_password_signin_view))
    }

    private val logoView: ImageView by lazy {
        rootView.findViewById<ImageView>(R.id.forgot_password_screen_logo)
    }

    var inputEmail: String?
        get() {
            val email: String? = rootView.findViewById<TextInputEditText>(R.id.forgot_password_auth_email).text.toString()
            // An empty field reads as null, so callers such as gotoLogin pass null rather than an
            // empty string.
            return if (email.isNullOrEmpty()) null else email
        }
        set(nuEmail) {
            // Setting null does nothing and leaves the current text in place.
            if (nuEmail != null) with(rootView.findViewById<TextInputEditText>(R.id.forgot_password_auth_email)) {
                setText(nuEmail)
                // Moves the cursor to the end of the new text; a null text gives position 0.
                setSelection(rootView.findViewById<TextInputEditText>(R.id.forgot_password_auth_email).text?.length ?: 0)
            }
        }

    override val rootViewLayoutId: Int get() = R.layout.vu_forgot_password

    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate so that logoView can be looked up in the inflated layout.
        UiUtils.setBDLogoForNightMode(rootView.context, logoView)
    }

    fun dismiss() = activity.finish()

    internal fun hideKeyboard() {
        // Skipped once the view is destroyed, because the call posted from the submit filter can
        // run later than teardown.
        if (!destroyed) with(activity) {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(rootView.windowToken, 0)
        }
    }

    fun gotoLogin() {
        // Hands the current email, or null, to the login screen, then finishes this activity.
        AuthUtils.gotoAuth(activity, LoginActivity::class.java, inputEmail)
        dismiss()
    }
}
