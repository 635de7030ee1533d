/*
 * Receives an asynchronous result: onSuccess with the value, onError with the failure.
 */
package io.teldano.hq_core.interfaces;

public interface HQCallback<T> {
    void onSuccess(T result);

    void onError(Throwable throwable);
}
