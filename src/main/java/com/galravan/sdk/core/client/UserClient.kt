/*
 * Wraps the user endpoints under the path segment user, each as an asynchronous GET. Each method
 * asks RestUtils.newQueryParams to add the shared values held in valueStore to its own parameters,
 * builds the URL through restClient, and hands the call to restClient.requestAsync with the
 * serializer matching the result type. The three serializers are created lazily, each on its first
 * request.
 */
package com.galravan.sdk.core.client

import com.galravan.sdk.core.callback.AsyncResponse
import com.galravan.sdk.core.model.CosmosCoreConfig
import com.galravan.sdk.core.model.CosmosCreateUserResponse
import com.galravan.sdk.core.model.CosmosUserInfo
import com.galravan.sdk.core.model.CosmosUserResetPassword
import com.galravan.sdk.core.utils.RestUtils
import com.galravan.sdk.core.utils.ValueStore

class UserClient(
    private val config: CosmosCoreConfig,
    private val restClient: RestClient,
    private val valueStore: ValueStore
) {
    companion object {
        const val PATH = "user"
        const val PARAM_EMAIL = "email"
        const val CREATE_USER = "create"
        const val RESET_EMAIL = "resetmail"
        const val GET_USER = "me"
        val LOG_TAG: String by lazy { UserClient::class.java.simpleName }
    }

    private val cosmosUserSerializer: CosmosSerializer<CosmosUserInfo> by lazy { createCosmosUserSerializer() }
    private val cosmosUserResetPasswordSerializer: CosmosSerializer<CosmosUserResetPassword> by lazy { createCosmosUserResetPasswordSerializer() }
    private val cosmosCreateUserSerializer: CosmosSerializer<CosmosCreateUserResponse> by lazy { createCosmosCreateUserSerializer() }

    /**
     * Sends email to user/resetmail; the result arrives through asyncResponse on OkHttp's thread.
     */
    fun forgotPassword(email: String, asyncResponse: AsyncResponse<CosmosUserResetPassword>) {
        val queryParams = RestUtils.newQueryParams(valueStore, mapOf(PARAM_EMAIL to email))
        val call = restClient.get(restClient.buildUrl(arrayOf(PATH, RESET_EMAIL), queryParams))
        restClient.requestAsync(call, asyncResponse, cosmosUserResetPasswordSerializer)
    }

    /**
     * Sends email to user/create; despite the action, this is a GET, not a POST.
     */
    fun createUser(email: String, asyncResponse: AsyncResponse<CosmosCreateUserResponse>) {
        val queryParams = RestUtils.newQueryParams(valueStore, mapOf(PARAM_EMAIL to email))
        val call = restClient.get(restClient.buildUrl(arrayOf(PATH, CREATE_USER), queryParams))
        restClient.requestAsync(call, asyncResponse, cosmosCreateUserSerializer)
    }

    fun getUserInfo(asyncResponse: AsyncResponse<CosmosUserInfo>) {
        // Null extras mean only the shared values from valueStore are sent.
        val queryParams = RestUtils.newQueryParams(valueStore, null)
        val call = restClient.get(restClient.buildUrl(arrayOf(PATH, GET_USER), queryParams))
        restClient.requestAsync(call, asyncResponse, cosmosUserSerializer)
    }

}
