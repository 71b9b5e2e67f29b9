/*
 * Callback contract: a typed response on success, or an HTTP-style status code and message on
 * error.
 */
package com.app.fallguard.core;

public interface PushettaClientResponseHandler<T> {

    public void onSuccess(T response);

    public void onError(int statusCode, String message);
}
