/*
 * A task whose run may throw any Throwable, checked ones included.
 */
package io.teldano.hq_core;

public interface ThrowingRunnable {
    void run() throws Throwable;
}
