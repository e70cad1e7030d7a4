/*
 * Immutable holder of one email, equal by that email value.
 */
package com.welvedex.ui.data.model

data class ForgotPasswordData(val email: String)
