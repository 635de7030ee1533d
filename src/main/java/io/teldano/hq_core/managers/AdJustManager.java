/*
 * Reads Adjust's attribution and device id when the Adjust library is present, doing nothing when
 * it is absent. setupListener turns the attribution into a referrer with the "_aj" suffix through
 * Utils.parseReferrer. saveId hands an "adjust_id" event to Utils.doIfDiffer with the id.
 */
package io.teldano.hq_core.managers;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import io.teldano.hq_core.Utils;
import io.teldano.hq_core.main.HQApi;
import io.teldano.hq_core.main.TelemetryManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reads the Adjust attribution and device id, and logs them as events.
 */
class AdJustManager {
    static void setupListener(Context context) {
        try {
            // Touching the class fails with a Throwable when Adjust is not on the classpath, which
            // is caught here so the rest of the method is skipped.
            Adjust.class.getSimpleName();
        } catch (Throwable ignored) {
            Utils.ld("Adjust not installed");
            return;
        }
        try {
            AdjustAttribution attribution = Adjust.getAttribution();
            if (attribution != null) {
                Utils.ld("Adjust referrer received");
                // Gson leaves the null fields out, so only the known ones reach the referrer.
                Utils.parseReferrer(context, Utils.toHashmap(new JSONObject(Utils.gson.toJson(attribution))), "_aj");
            }
        } catch (Throwable e) {
            Utils.handleException(e);
            // Failures are handled locally and also reported to the backend under "AJTracker".
            TelemetryManager.report("AJTracker", "Adjust failed", e.toString());
        }
    }

    public static void saveId(Context context) {
        try {
            Adjust.class.getSimpleName();
        } catch (Throwable ignored) {
            return;
        }
        try {
            final String id = Adjust.getAdid();
            // Null or empty ids are not logged.
            if (id != null && !id.isEmpty()) {
                Utils.ld("Adjust id received");
                // The logEvent task is passed to Utils.doIfDiffer together with the key
                // "adjust_id" and the id.
                Utils.doIfDiffer(context, "adjust_id", id, () -> HQApi.logEvent("adjust_id", new HashMap<String, Object>() {
                    {
                        put("id", id);
                    }
                }));
            }
        } catch (Throwable e) {
            Utils.handleException(e);
        }
    }
}
