package com.galravan.sdk.core.callback;

import com.galravan.sdk.core.model.CosmosError;

/**
 * Result callback of every core request. Written in Java so that implementations may declare the
 * result either nullable or non-null. Both methods are called on an OkHttp dispatcher thread.
 */
public interface AsyncResponse<T> {
    void onSuccess(T result);

    void onFail(CosmosError error);
}
