/*
 * Collects Facebook app-link data for the launching Activity from two sources and sends it as one
 * analytics event per source. log first checks that the Facebook class can be loaded. It then
 * starts asyncLog, whose deferred-link fetch reports back through a callback, and runs syncLog,
 * which reads link data straight from the Activity's Intent. Both paths flatten their Bundles into
 * a map through extract and hand it to sendToSilo, which sends only when some value is non-empty.
 * Failures are caught and reported to telemetry, so link tracking does not throw into the caller.
 */
package io.teldano.hq_core.managers;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import bolts.AppLinks;

import com.facebook.applinks.AppLinkData;

import io.teldano.hq_core.Props;
import io.teldano.hq_core.Utils;
import io.teldano.hq_core.main.DB;
import io.teldano.hq_core.main.HQApi;
import io.teldano.hq_core.main.TelemetryManager;

import java.util.HashMap;
import java.util.Map;

public class FBAppLinkManager {
    /**
     * Fetches deferred link data in the background; the result arrives later in the handler, so
     * its send is not ordered against syncLog's send.
     */
    private static void asyncLog(final Activity activity) {
        AppLinkData.fetchDeferredAppLinkData(activity, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                // A null result means no deferred link was returned, so no event is sent.
                if (appLinkData == null)
                    return;
                Map<String, Object> fields = new HashMap<>();
                try {
                    Bundle arg = appLinkData.getArgumentBundle();
                    Bundle ref_data = appLinkData.getRefererData();
                    String ref = appLinkData.getRef();
                    String promo = appLinkData.getPromotionCode();
                    Uri targetUri = appLinkData.getTargetUri();
                    // Stays empty when the link has no target, and that empty string is what
                    // sendToSilo receives as the compare value.
                    String target_url = "";
                    if (targetUri != null && !targetUri.toString().isEmpty()) {
                        target_url = targetUri.toString();
                        fields.put("target_url", target_url);
                    }
                    if (ref != null && !ref.isEmpty())
                        fields.put("ref", ref);
                    if (promo != null && !promo.isEmpty())
                        fields.put("promotionCode", promo);
                    // Each Bundle is extracted in its own try, so a failure in one still lets the
                    // other and the plain fields reach sendToSilo.
                    try {
                        extract(fields, "arg_", arg);
                    } catch (Throwable e) {
                        Utils.handleError("[FBAL] arg extraction failed: " + e.getMessage());
                        TelemetryManager.report("FBAL", "arg exception", e.toString());
                    }
                    try {
                        extract(fields, "ref_data_", ref_data);
                    } catch (Throwable e) {
                        Utils.handleError("[FBAL] ref_data extraction failed: " + e.getMessage());
                        TelemetryManager.report("FBAL", "ref_data exception", e.toString());
                    }
                    sendToSilo(activity, fields, target_url);
                } catch (Throwable e) {
                    Utils.handleError("[FBAL] Failed: " + e.getMessage());
                    TelemetryManager.report("FBAL", "asyncLog exception", e.toString());
                }

            }
        });
    }

    /**
     * Copies only String values from the Bundle and adds the prefix to each key; for example, key
     * "campaign" with value "spring" under prefix "arg_" becomes "arg_campaign" = "spring", while
     * an Integer value is skipped. A null Bundle adds nothing.
     */
    private static void extract(Map<String, Object> resultMap, String prefix, Bundle data) {
        if (data != null) {
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof String) {
                    resultMap.put(prefix + key, value);
                }
            }
        }
    }

    public static void log(final Activity activity) {
        if (activity == null)
            return;
        try {
            // Touching the class throws NoClassDefFoundError when the Facebook SDK is not on the
            // classpath, and the catch turns that into a quiet return.
            AppLinkData.class.getSimpleName();
        } catch (Throwable e) {
            Utils.ld("AppLinks not installed");
            return;
        }
        Utils.ld("Starting AppLinks tracker...");
        try {
            // asyncLog only registers the fetch, so syncLog runs right after it without waiting
            // for the deferred result.
            asyncLog(activity);
            syncLog(activity);
        } catch (Throwable e) {
            Utils.handleException(e);
        }
    }

    private static void sendToSilo(final Activity activity, final Map<String, Object> fields, String target_url) {
        // valid becomes true on the first non-empty value; a map that is empty or holds only empty
        // strings sends no event.
        boolean valid = false;
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            // The String cast holds because both callers put only Strings here: target_url, ref,
            // promotionCode and extract's String-only copies.
            if (entry.getValue() != null && !((String) entry.getValue()).isEmpty()) {
                valid = true;
                break;
            }
        }
        if (valid) {
            // The send goes through Utils.doIfDiffer under the key "fb_al" with target_url as the
            // value, and both sources use that same key.
            Utils.doIfDiffer(activity, "fb_al", target_url, new Runnable() {
                @Override
                public void run() {
                    // Gets the DB instance for the application context before the event is logged.
                    DB.getInstance(activity.getApplicationContext());
                    // The timestamp is added only here, after the validity check, so it cannot
                    // make an otherwise empty map count as valid.
                    fields.put("utc", System.currentTimeMillis());
                    HQApi.logEvent(Props.FB_APP_LINK, fields);
                }
            });
        }
    }

    /**
     * Reads the link data carried by the launching Intent right away, on the calling thread.
     */
    private static void syncLog(final Activity activity) {
        Map<String, Object> fields = new HashMap<>();
        try {
            Uri targetUri = AppLinks.getTargetUrl(activity.getIntent());
            Bundle linkData = AppLinks.getAppLinkData(activity.getIntent());
            Bundle extras = AppLinks.getAppLinkExtras(activity.getIntent());
            String target_url = "";
            if (targetUri != null && !targetUri.toString().isEmpty()) {
                target_url = targetUri.toString();
                fields.put("target_url", target_url);
            }
            try {
                extract(fields, "ld_", linkData);
            } catch (Throwable e) {
                Utils.handleError("[FBAL] linkData extraction failed: " + e.getMessage());
                TelemetryManager.report("FBAL", "ld exception", e.toString());
            }
            try {
                extract(fields, "extra_", extras);
            } catch (Throwable e) {
                Utils.handleError("[FBAL] extras extraction failed: " + e.getMessage());
                TelemetryManager.report("FBAL", "extra exception", e.toString());
            }
            sendToSilo(activity, fields, target_url);
        } catch (Throwable e) {
            Utils.handleError("[FBAL] Failed: " + e.getMessage());
            TelemetryManager.report("FBAL", "syncLog exception", e.toString());
        }
    }
}
