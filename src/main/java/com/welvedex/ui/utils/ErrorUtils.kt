/*
 * Numeric error codes for missing user, existing user and invalid password.
 */
package com.welvedex.ui.utils

object ErrorUtils {

    const val CODE_USER_NOT_EXIST = 10
    const val CODE_USER_EXISTS = 11
    const val CODE_PASSWORD_INVALID = 220
}
