package io.teldano.hq_core;

/**
 * The backend refused a request; Utils.retryIOOnException stops retrying on it.
 */
public class HQSdkServerException extends Exception {
    public HQSdkServerException(String message) {
        super(message);
    }
}
