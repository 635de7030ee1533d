package io.teldano.hq_core.clients;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A connection whose binder a caller off the main thread waits for; the bind answers on the main
 * thread.
 */
public class BlockingServiceConnection implements ServiceConnection {
    private final CountDownLatch connected = new CountDownLatch(1);
    private volatile IBinder binder;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        connected.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * The service's binder, or null when none came within the given seconds.
     */
    public IBinder getBinder(long seconds) throws InterruptedException {
        connected.await(seconds, TimeUnit.SECONDS);
        return binder;
    }
}
