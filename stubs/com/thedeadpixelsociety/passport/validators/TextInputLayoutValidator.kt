// Stand-in for passport's TextInputLayout validator (see ../Passport.kt).
package com.thedeadpixelsociety.passport.validators

import com.google.android.material.textfield.TextInputLayout
import com.thedeadpixelsociety.passport.Validator

/** The value is the layout's EditText text; the error is the layout's error line. */
class TextInputLayoutValidator : Validator<TextInputLayout>() {
    override fun getValue(view: TextInputLayout): String = view.editText?.text?.toString() ?: ""

    override fun setError(view: TextInputLayout, message: String?) {
        view.error = message
    }
}
