/*
 * Checks how the SDK settles its uuid. A new install binds another app's HqmUuidService through
 * Props.UUID_SERVICE and adopts that uuid; without one, it makes a random UUID once, keeps it
 * across inits and serves it through its own service. The helpers wrap a real HqmUuidService so
 * that its binder is called as if from another process.
 */
package io.teldano.hq_core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import io.teldano.hq_core.HQSdk;
import io.teldano.hq_core.IHqmUuid;
import io.teldano.hq_core.Props;
import io.teldano.hq_core.Utils;
import io.teldano.hq_core.services.HqmUuidService;
import io.teldano.hq_unity.HqmUnity;

import java.util.UUID;

import org.junit.Test;

public class UuidTest extends SdkTestBase {

    /** Hides the local interface, so that IHqmUuid goes through its Proxy as between two apps. */
    private static IBinder acrossProcesses(final IBinder binder) {
        // A plain forwarding Binder has no local interface attached, so asInterface builds a Proxy
        // and every call is marshalled through a Parcel.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
    }

    private static IBinder serviceOf(final Context appContext) {
        return acrossProcesses(new HqmUuidService() {
            {
                // Gives the service the other app's context, so it reads that app's preferences.
                attachBaseContext(appContext);
            }
        }.onBind(null));
    }

    @Test
    public void aNewInstallAdoptsTheUuidOfAnotherApp() throws Exception {
        // Preferences for this context live under other_app_ names, so its stored uuid stays apart
        // from this app's.
        Context otherApp = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the renamed preferences even when the application context
                // is asked for.
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences("other_app_" + name, mode);
            }
        };
        Utils.getSP(otherApp).edit().putString(Props.HQM_UUID, "uuid-of-the-other-app").commit();
        // Registers the other app's service for Props.UUID_SERVICE and routes its bind to a
        // service reading otherApp's preferences.
        ComponentName service = new ComponentName("com.example.other", HqmUuidService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(Props.UUID_SERVICE));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Props.UUID_SERVICE).setComponent(service), service, serviceOf(otherApp));

        init(API_KEY);
        assertEquals("uuid-of-the-other-app", HQSdk.getUuid());
    }

    @Test
    public void aRandomUuidIsMadeOnceAndServedToOtherApps() throws Exception {
        init(API_KEY);
        String uuid = HQSdk.getUuid();
        assertNotNull(UUID.fromString(uuid));
        // After the reset, the second init has to reuse the stored uuid rather than make a new
        // one.
        NetworkHelper.instance = null;
        HQApi.isReady = false;
        init(API_KEY);
        assertEquals(uuid, HqmUnity.getUuid());
        assertEquals(uuid, HQSdk.getUuid(app));
        // The app's own service, reached through a Proxy, returns the same uuid.
        assertEquals(uuid, IHqmUuid.Stub.asInterface(serviceOf(app)).getUuid());
    }
}
