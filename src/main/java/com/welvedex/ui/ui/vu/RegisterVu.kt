/*
 * Builds the registration screen's view layer by finding widgets in the inflated layout and
 * exposing user actions as RxJava Observables for a subscriber to handle. The email submit stream
 * merges the keyboard Done action with the send button click, hides the keyboard, and passes on
 * only entries that satisfy the Passport email rule. onCreate reads an optional publication extra
 * from the launching intent and makes part of the already-registered text a link. Following that
 * link opens the login activity with the typed email and finishes this activity.
 */
package com.welvedex.ui.ui.vu

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.welvedex.ui.R
import com.welvedex.ui.data.model.RegisterData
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

class RegisterVu(inflater: LayoutInflater, activity: Activity, fragmentWrapper: FragmentWrapper?, parentView: ViewGroup?)
    : BaseVu(inflater, activity, fragmentWrapper, parentView) {

    /**
     * Set in onCreate only when the intent carries a non-null "publication_key" string; otherwise
     * it stays null.
     */
    var publication: String? = null

    /**
     * Built lazily so rootView is inflated first; it checks the email layout against emailRequired
     * and reports failures through the TextInputLayoutValidator.
     */
    internal val validator: Passport by lazy {
        passport {
            val layout = rootView.findViewById<TextInputLayout>(R.id.register_auth_email_layout)
            val validator = TextInputLayoutValidator()

            with(layout, validator) {
                rule(Rules.emailRequired)
            }
        }
    }

    /**
     * Both sources map to a RegisterData holding the email text at that moment, and the shared
     * filter drops items that fail validation, so subscribers never receive an entry rejected by
     * the rule.
     */
    val onSendSubmit: Observable<RegisterData> by lazy {
        // Editor actions other than Done are filtered out here and never submit.
        RxTextView.editorActionEvents(rootView.findViewById<TextInputEditText>(R.id.register_auth_email)).filter {
                it -> Timber.d( "editorActionEvents: actionId = ${it.actionId()}")
            it.actionId() == EditorInfo.IME_ACTION_DONE
        }. map {
            Timber.d("map: $it")
            RegisterData(rootView.findViewById<TextInputEditText>(R.id.register_auth_email).text.toString())
        }. mergeWith(
			RxView.clicks(rootView.findViewById<MaterialButton>(R.id.auth_send)).map {
				RegisterData(rootView.findViewById<TextInputEditText>(R.id.register_auth_email).text.toString())
            }
        ).filter {
            // Posted rather than called directly, and run for every submit attempt, whether or not
            // validation then passes.
            rootView.post { hideKeyboard() }

            validator.validate(activity)
        }
    }

    val onExitButtonClicked: Observable<Any> by lazy {
        RxView.clicks(rootView.findViewById<AppCompatImageView>(R.id.register_exit_imagView))
    }

    val onTermsClicked: Observable<Any> by lazy {
        RxView.clicks(rootView.findViewById<TextView>(R.id.register_terms))
    }

    val onPrivacyClicked: Observable<Any> by lazy {
        RxView.clicks(rootView.findViewById<TextView>(R.id.register_privacy))
    }

    private val logoView: ImageView by lazy {
        rootView.findViewById<ImageView>(R.id.register_screen_logo)
    }

    private val registeredText: TextView by lazy {
        rootView.findViewById<TextView>(R.id.register_already_account_text)
    }

    var inputEmail: String?
        get() {
            // An empty field reads as null, so callers such as gotoLogin pass null instead of "".
            val email = rootView.findViewById<TextInputEditText>(R.id.register_auth_email).text.toString()
            return if (email.isEmpty()) null else email
        }
        set(nuEmail) {
            // A null assignment is ignored and leaves the field's current text unchanged.
            if (nuEmail != null) {
                rootView.findViewById<TextInputEditText>(R.id.register_auth_email).setText(nuEmail)
                rootView.findViewById<TextInputEditText>(R.id.register_auth_email).setSelection(rootView.findViewById<TextInputEditText>(R.id.register_auth_email).text?.length ?: 0)
            }
        }

    override fun onCreate() {
        super.onCreate()

        // Extras are null when the activity was started without any, and the safe calls then skip
        // the lookup.
        val bundle: Bundle? = activity.intent.extras
        if (bundle?.getString("publication_key") != null) {
            publication = bundle?.getString("publication_key")
        }
        setSignInClickable()
        UiUtils.setBDLogoForNightMode(rootView.context, logoView)
    }

    private fun setSignInClickable() {
        // The span below covers characters 63 to 70, so this string must be at least 70 characters
        // long or setSpan throws IndexOutOfBoundsException.
        val signInText = SpannableString(rootView.context.getString(R.string.register_sign_in_text))
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                gotoLogin()
            }
        }
        // fixed character range of the sign-in link inside the text
        signInText.setSpan(clickableSpan, 63, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        registeredText.text = signInText
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        registeredText.movementMethod = LinkMovementMethod.getInstance()
    }

    fun dismiss() {
         activity.finish()
    }

    internal fun hideKeyboard() {
        // Guards against touching the window after teardown, since the submit stream runs this
        // through a post.
        if (!destroyed) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(rootView.windowToken, 0)
        }
    }

    fun gotoLogin() {
        // The login activity receives the current email, which may be null, and this activity then
        // finishes.
        AuthUtils.gotoAuth(activity, LoginActivity::class.java, inputEmail)
        dismiss()
    }

	override val rootViewLayoutId: Int
		get() = R.layout.vu_register
}
