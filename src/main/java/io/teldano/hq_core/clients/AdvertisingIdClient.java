package io.teldano.hq_core.clients;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

/**
 * Reads the advertising id from Google Play services over its Binder. It waits for the bind, so
 * callers run it off the main thread.
 */
public class AdvertisingIdClient {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final long maxWaitSeconds = 10;

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws Exception {
        BlockingServiceConnection connection = new BlockingServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Google Play services not available");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            IBinder binder = connection.getBinder(maxWaitSeconds);
            if (binder == null) {
                throw new IllegalStateException("Advertising id service not connected");
            }
            // Reads in the order the service writes: the status first, then the id.
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return new Info(reply.readString());
        } finally {
            reply.recycle();
            data.recycle();
            context.unbindService(connection);
        }
    }
}
