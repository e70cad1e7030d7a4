/*
 * Login screen view: it inflates the login layout and exposes user actions as RxJava observables
 * for a subscriber to act on. A sign-in event is a SigninData built from the email and password
 * fields. It comes from either the keyboard Done action on the password field or the submit
 * button, and passes only when the validator accepts both fields. onCreate picks up an optional
 * publication value from the launching intent, which gotoRegister forwards. Each navigation method
 * starts the next auth screen and then finishes this activity.
 */
package com.welvedex.ui.ui.vu

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.welvedex.ui.R
import com.welvedex.ui.data.model.SigninData
import com.welvedex.ui.ui.activity.ForgotPasswordActivity
import com.welvedex.ui.ui.activity.RegisterActivity
import com.welvedex.ui.utils.AuthUtils
import com.welvedex.ui.utils.UiUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.thedeadpixelsociety.passport.Rules
import com.thedeadpixelsociety.passport.passport
import com.thedeadpixelsociety.passport.validators.TextInputLayoutValidator

import io.chthonic.mythos.mvp.FragmentWrapper
import io.reactivex.Observable

import timber.log.Timber

class LoginVu(inflater: LayoutInflater, activity: Activity, fragmentWrapper: FragmentWrapper?, parentView: ViewGroup?) : BaseVu(inflater, activity, fragmentWrapper, parentView) {
    override val rootViewLayoutId = R.layout.vu_login

    /**
     * An empty email field reads as null. Setting null leaves the field untouched, and a non-null
     * value also moves the cursor to the end of the text.
     */
    var inputEmail: String?
        get() {
            return rootView.findViewById<TextInputEditText>(R.id.auth_email).text.toString().let { if (it.isEmpty()) null else it }
        }
        set(nuEmail) {
            if (nuEmail != null) {
                rootView.findViewById<TextInputEditText>(R.id.auth_email).setText(nuEmail)
                rootView.findViewById<TextInputEditText>(R.id.auth_email).setSelection(rootView.findViewById<TextInputEditText>(R.id.auth_email).text?.length ?: 0)
            }
        }

    /**
     * Lazy so the layouts are looked up only once rootView exists. The email layout gets the
     * emailRequired rule and the password layout gets the required rule.
     */
    private val validator by lazy {
        passport {
            with(rootView.findViewById<TextInputLayout>(R.id.auth_email_layout), TextInputLayoutValidator()) {
                rule(Rules.emailRequired)
            }
            with(rootView.findViewById<TextInputLayout>(R.id.auth_password_layout), TextInputLayoutValidator()) {
                rule(Rules.required)
            }
        }
    }

    /**
     * Field text is read when each event fires, not when the stream is built, so the latest input
     * is sent. Editor actions other than IME_ACTION_DONE are dropped before mapping.
     */
    val onSigninSubmit: Observable<SigninData> by lazy {
        RxTextView.editorActionEvents(rootView.findViewById<TextInputEditText>(R.id.auth_password))
                .filter {
                    Timber.d("editorActionEvents: actionId = ${it.actionId()}")
                    it.actionId() == EditorInfo.IME_ACTION_DONE
                }
                .map {
                    Timber.d("map: $it")
                    rootView.findViewById<TextInputEditText>(R.id.auth_email).text.toString().let {
                        val email = it
                        rootView.findViewById<TextInputEditText>(R.id.auth_password).text.toString().let {
                            SigninData(email, it)
                        }
                    }
                }
                .mergeWith(RxView.clicks(rootView.findViewById<MaterialButton>(R.id.auth_submit)).map {
                    rootView.findViewById<TextInputEditText>(R.id.auth_email).text.toString().let {
                        val email = it
                        rootView.findViewById<TextInputEditText>(R.id.auth_password).text.toString().let {
                            SigninData(email, it)
                        }
                    }
                })
                .filter { _ ->
                    // hide soft keyboard and don't emit it for downstream if invalid
                    rootView.post { hideKeyboard() }

                    // This Boolean decides whether the SigninData reaches subscribers.
                    validator.validate(activity)
                }
    }

    val onExitButtonClicked: Observable<Any> by lazy {
        RxView.clicks(rootView.findViewById<AppCompatImageView>(R.id.exit_imagView))
    }

    val onRegisterClicked: Observable<Any> by lazy {
        RxView.clicks(rootView.findViewById<TextView>(R.id.register_view))
    }

    val onForgotClicked: Observable<Any> by lazy {
        RxView.clicks(rootView.findViewById<TextView>(R.id.forgot_password_view))
    }

    private val logoView: ImageView by lazy {
        rootView.findViewById<ImageView>(R.id.login_screen_logo)
    }

    /**
     * Stays null unless the launch extras carry a non-null publication_key string. It is read only
     * by gotoRegister.
     */
    var publication: String? = null


    override fun onCreate() {
        super.onCreate()

        // The extras bundle may be absent, and then publication keeps its current value.
        activity.getIntent().getExtras()?.let { bundle: Bundle ->
            if ((bundle.getString("publication_key") != null)) {
                this.publication = bundle.getString("publication_key");
            }
        }

        UiUtils.setBDLogoForNightMode(rootView.context, logoView);
    }

    /**
     * With the default argument the caller receives RESULT_CANCELED. Only dismiss(true) reports
     * RESULT_OK.
     */
    fun dismiss(success: Boolean = false) {
        activity.setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        activity.finish()
    }

    fun gotoForgotPassword() {
        // Passes the typed email, or null, so the next screen can prefill it. Then dismiss()
        // closes this screen with a cancelled result.
        AuthUtils.gotoAuth(activity, ForgotPasswordActivity::class.java, inputEmail)
        dismiss()
    }

    fun gotoRegister() {
        AuthUtils.gotoAuth(activity, RegisterActivity::class.java, inputEmail, this.publication)
        dismiss()
    }

    internal fun hideKeyboard() {
        // hideKeyboard runs from a posted task, which may execute after the view is destroyed, so
        // it is skipped then.
        if (!destroyed) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(rootView.windowToken, 0);
        }
    }
}
