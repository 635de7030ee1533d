/*
 * Reads Kochava attribution data a fixed delay after setup and sends it, along with the Kochava
 * device id, as analytics events. setupListener checks that Kochava can be loaded and schedules
 * getReferrer on a Timer after maxWaitTime. saveId logs the device id. Both go through
 * Utils.doIfDiffer, whose key and value decide what reaches HQApi.logEvent.
 */
package io.teldano.hq_core.managers;

import android.content.Context;

import com.kochava.base.InstallReferrer;
import com.kochava.base.Tracker;

import io.teldano.hq_core.Utils;
import io.teldano.hq_core.main.HQApi;
import io.teldano.hq_core.main.TelemetryManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

class KochavaManager {
    /**
     * Delay in milliseconds (4 seconds) between setupListener and the referrer read.
     */
    private final static long maxWaitTime = 4000;

    private static void getReferrer(Context context) {
        String referrer_str = Tracker.getAttribution();
        Utils.ld("Kochava referrer received");
        // Parses the attribution string with the "_ko" suffix.
        Utils.parseReferrer(context, referrer_str, "_ko");
        InstallReferrer installReferrer = Tracker.getInstallReferrer();
        // With no install referrer, only the attribution string is processed.
        if (installReferrer != null)
            Utils.doIfDiffer(context, "kochavaIRR", installReferrer.referrer,
                    () -> HQApi.logEvent("ko_ref", new HashMap<String, Object>() {
                        {
                            // Double-brace initialization builds the event map as an anonymous
                            // HashMap subclass; each install-referrer field is copied as is, and
                            // the send is keyed "kochavaIRR" with the referrer string as the
                            // value.
                            put("attemptCount", installReferrer.attemptCount);
                            put("duration", installReferrer.duration);
                            put("installBeginTime", installReferrer.installBeginTime);
                            put("isLegacy", installReferrer.isLegacy);
                            put("referrerClickTime", installReferrer.referrerClickTime);
                            put("status", installReferrer.status);
                            put("referrer", installReferrer.referrer);
                        }
                    })
            );
    }

    public static void saveId(Context context) {
        try {
            // Touching the configuration class throws when Kochava is absent, so saveId returns
            // before any Tracker call.
            Tracker.Configuration.class.getSimpleName();
        } catch (Throwable ignored) {
            return;
        }
        try {
            final String id = Tracker.getDeviceId();
            // A null or empty device id sends nothing.
            if (id != null && !id.isEmpty()) {
                Utils.ld("Kochava id received");
                Utils.doIfDiffer(context, "kochava_id", id, () -> HQApi.logEvent("kochava_id", new HashMap<String, Object>() {
                    {
                        put("id", id);
                    }
                }));
            }
        } catch (Throwable e) {
            Utils.handleException(e);
        }
    }

    static void setupListener(final Context context) {
        try {
            Tracker.Configuration.class.getSimpleName();
        } catch (Throwable ignored) {
            Utils.ld("Kochava not installed");
            return;
        }
        Utils.ld("Kochava detected");
        try {
            // Each call starts a new Timer whose thread runs getReferrer once; throws inside the
            // task go to Utils.handleException.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        getReferrer(context);
                    } catch (Throwable e) {
                        Utils.handleException(e);
                    }
                }
            }, maxWaitTime);
        } catch (Throwable e) {
            Utils.handleException(e);
            TelemetryManager.report("KoTracker", "Kochava failed", e.toString());
        }
    }
}
