/*
 * Exposes user-account operations by forwarding each call to an extension function on the injected
 * Cosmos instance. Asynchronous results reach the caller through AsyncResponse callbacks, while
 * isLoggedIn and logout return directly.
 */
package com.welvedex.ui.business

import com.galravan.sdk.Cosmos
import com.galravan.sdk.core.createUser
import com.galravan.sdk.core.forgotPassword
import com.galravan.sdk.core.getUserInfo
import com.galravan.sdk.core.isLoggedIn
import com.galravan.sdk.core.login
import com.galravan.sdk.core.logout
import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosAccessToken
import com.galravan.sdk.core.model.CosmosCreateUserResponse
import com.galravan.sdk.core.model.CosmosError
import com.galravan.sdk.core.model.CosmosUserInfo
import com.galravan.sdk.core.model.CosmosUserResetPassword

class UserService(private val cosmos: Cosmos) {

    fun isLoggedIn(): Boolean {
        return cosmos.isLoggedIn()
    }

    fun login(username: String, password: String, asyncResponse: AsyncResponse<CosmosAccessToken>) {
        // Wraps the caller's callback in one that forwards failure and success unchanged,
        // including a null token on success. The other methods pass the caller's callback straight
        // through.
        cosmos.login(username, password, object : AsyncResponse<CosmosAccessToken> {
            override fun onFail(error: CosmosError) {
                asyncResponse.onFail(error)
            }

            override fun onSuccess(result: CosmosAccessToken?) {
                asyncResponse.onSuccess(result)
            }

        })
    }

    /**
     * Takes no callback, so the outcome of signing out is not reported to the caller.
     */
    fun logout() {
        cosmos.logout()
    }

    fun getUserInfo(asyncResponse: AsyncResponse<CosmosUserInfo>) {
        cosmos.getUserInfo(asyncResponse)
    }

    fun createUser(email: String,
        asyncResponse: AsyncResponse<CosmosCreateUserResponse>) {
        cosmos.createUser(email, asyncResponse)
    }

    fun forgotPassword(email: String,
        asyncResponse: AsyncResponse<CosmosUserResetPassword>) {
        cosmos.forgotPassword(email, asyncResponse)
    }

}
