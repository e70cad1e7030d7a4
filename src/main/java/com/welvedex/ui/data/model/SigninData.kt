/*
 * Immutable email and password pair, equal only when both fields match.
 */
package com.welvedex.ui.data.model

data class SigninData(val email: String, val password: String)
