/*
 * Callback that AsyncToken.setResult calls with the token and its result.
 */
package com.tortalia.mobile.job;

public interface IAsyncTokenResultCallback<R> {
    public void onTokenResult(final AsyncToken<R> token, final R result);
}
