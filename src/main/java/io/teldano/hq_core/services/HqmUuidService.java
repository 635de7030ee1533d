/*
 * A bound Android service that hands out the SDK's UUID through the IHqmUuid binder. Each getUuid
 * call looks the value up again through HQSdk, using the application context.
 */
package io.teldano.hq_core.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import io.teldano.hq_core.HQSdk;
import io.teldano.hq_core.IHqmUuid;
import io.teldano.hq_core.Utils;

public class HqmUuidService extends Service {
    private final IHqmUuid.Stub binder = new IHqmUuid.Stub() {
        @Override
        public String getUuid() {
            String uuid = null;
            // Any throwable from the lookup goes to Utils.handleException, so the binder call
            // returns null instead of passing the error to the caller.
            try {
                uuid = HQSdk.getUuid(getApplicationContext());
            } catch (Throwable e) {
                Utils.handleException(e);
            }
            return uuid;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
