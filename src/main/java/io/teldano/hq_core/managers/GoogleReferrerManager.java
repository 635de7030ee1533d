/*
 * Connects to the Play install-referrer service and, on an OK response, hands the referrer string
 * to Utils.parseReferrer. A DEVELOPER_ERROR response instead logs a one-time event under
 * Props.GOOGLE_REF_DEVELOPER_ERROR. Errors during setup or in the callback go to
 * Utils.handleException and a "GRTracker" telemetry report rather than to the caller. The
 * connection result arrives later, on the listener, not inside setupListener.
 */
package io.teldano.hq_core.managers;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import io.teldano.hq_core.Props;
import io.teldano.hq_core.Utils;
import io.teldano.hq_core.main.HQApi;
import io.teldano.hq_core.main.TelemetryManager;

import java.util.HashMap;

/**
 * Reads the Google Play install referrer and passes it to Utils.parseReferrer with the "_gp" suffix.
 */
class GoogleReferrerManager {
    static void setupListener(final Context context) {
        try {
            // Using the class literal makes the JVM resolve it. If the install-referrer library is
            // not packaged, a NoClassDefFoundError (an Error, not an Exception) lands in the catch
            // below, which is why Throwable is caught.
            InstallReferrerClient.class.getSimpleName();
        } catch (Throwable ignored) {
            Utils.ld("Install referrer not installed");
            return;
        }
        try {
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        // Response codes other than OK and DEVELOPER_ERROR log nothing and go
                        // straight to endConnection.
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            String referrer = client.getInstallReferrer().getInstallReferrer();
                            Utils.ld("Google referrer received");
                            Utils.parseReferrer(context, referrer, "_gp");
                        } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR) {
                            // doOnce keys on the prop name, so a repeated developer error logs the
                            // event only once; utc holds the wall clock in milliseconds at
                            // logging.
                            Utils.doOnce(context, Props.GOOGLE_REF_DEVELOPER_ERROR, () -> HQApi.logEvent(Props.GOOGLE_REF_DEVELOPER_ERROR, new HashMap<String, Object>() {
                                {
                                    put("utc", System.currentTimeMillis());
                                }
                            }));
                        }
                        // The connection is needed only for this single read, so it is closed once
                        // the response has been handled.
                        client.endConnection();
                    } catch (Throwable e) {
                        Utils.handleException(e);
                        TelemetryManager.report("GRTracker", "Google referrer failed", e.toString());
                    }
                }

                // Nothing reconnects here; reading the referrer again takes another setupListener
                // call.
                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Throwable e) {
            Utils.handleException(e);
            TelemetryManager.report("GRTracker", "Google referrer failed", e.toString());
        }
    }
}
