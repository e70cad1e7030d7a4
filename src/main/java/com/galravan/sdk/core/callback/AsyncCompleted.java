package com.galravan.sdk.core.callback;

/**
 * A request whose response body is not parsed: onSuccess is called with null.
 */
public interface AsyncCompleted extends AsyncResponse<Object> {
}
