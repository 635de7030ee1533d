/*
 * Reads Tenjin attribution data a fixed delay after setup and passes it to Utils.parseReferrer
 * with the "_tj" suffix. setupListener checks that Tenjin can be loaded and schedules getReferrer
 * on a Timer. getReferrer merges Tenjin's device parameters with the install values stored in its
 * shared preferences file. saveId does nothing.
 */
package io.teldano.hq_core.managers;

import android.content.Context;

import com.tenjin.android.TenjinSDK;

import io.teldano.hq_core.Utils;
import io.teldano.hq_core.main.TelemetryManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class TenjinManager {
    /**
     * Delay in milliseconds (8 seconds) before the referrer read.
     */
    private final static long maxWaitTime = 8000;
    private static void getReferrer(Context context) throws Throwable {
        // A null instance ends the read with nothing sent.
        TenjinSDK sdk = TenjinSDK.getInstance(context, "stub-key");
        if (sdk == null)
            return;
        // getParams is not public, so it is looked up and invoked through reflection
        for (Method method : sdk.getClass().getDeclaredMethods()) {
            // Only the first declared method named getParams is used, and the return after it ends
            // the loop; if no such method is found, nothing is sent.
            if ("getParams".equals(method.getName())) {
                method.setAccessible(true);
                // The unchecked cast expects getParams to return a Map; any other type throws
                // ClassCastException into the timer task, which passes it to
                // Utils.handleException.
                Map<String, Object> deviceProperties = (Map<String, Object>) method.invoke(sdk);
                // Reads every entry of the "tenjinInstallPreferences" file, opened in private
                // mode.
                Map<String, ?> installInfo = context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE).getAll();
                Object tenjinRID, advertisingId, tjRId, tjIR, tjGIR;
                if (deviceProperties != null) {
                    tenjinRID = deviceProperties.get("tenjin_reference_id");
                    advertisingId = deviceProperties.get("advertising_id");
                } else {
                    tenjinRID = null;
                    advertisingId = null;
                }
                if (installInfo != null) {
                    tjRId = installInfo.get("tenjinReferenceId");
                    tjIR = installInfo.get("tenjinInstallReferrer");
                    tjGIR = installInfo.get("tenjinGoogleInstallReferrer");
                } else {
                    tjRId = null;
                    tjIR = null;
                    tjGIR = null;
                }
                // Only non-null values are copied, so a key absent from both sources is left out
                // of the map rather than mapped to null; with no values at all, an empty map is
                // still passed on.
                Map<String, Object> referrerParams = new HashMap<>();
                if (tenjinRID != null)
                    referrerParams.put("tenjin_reference_id", tenjinRID);
                if (advertisingId != null)
                    referrerParams.put("advertising_id", advertisingId);
                if (tjRId != null)
                    referrerParams.put("tenjinReferenceId", tjRId);
                if (tjIR != null)
                    referrerParams.put("tenjinInstallReferrer", tjIR);
                if (tjGIR != null)
                    referrerParams.put("tenjinGoogleInstallReferrer", tjGIR);
                Utils.ld("Tenjin referrer received");
                Utils.parseReferrer(context, referrerParams, "_tj");
                return;
            }
        }
    }

    public static void saveId(Context context) {
    }

    static void setupListener(final Context context) {
        try {
            TenjinSDK.class.getSimpleName();
        } catch (Throwable ignored) {
            Utils.ld("Tenjin not installed");
            return;
        }
        Utils.ld("Tenjin referrer received");
        try {
            // Each call starts a new Timer that runs getReferrer once after maxWaitTime; throws
            // inside the task go to Utils.handleException, while a scheduling failure is also
            // reported to telemetry.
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
            TelemetryManager.report("TJTracker", "Tenjin failed", e.toString());
        }
    }
}
