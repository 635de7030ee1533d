/*
 * Connects the SDK to AppsFlyer when that library is present. trackSegments, once the SDK is
 * ready, fetches the selected segments for "AF" and sends each segment with an id and a code to
 * AppsFlyer as an "hq_<code>" event, guarded per code by Utils.doOnce. setupAFReferrerReceiver
 * passes conversion data to Utils.parseReferrer with the "_af" suffix, and saveId hands an
 * "appsflyer_id" event with the AppsFlyer UID to Utils.doIfDiffer.
 */
package io.teldano.hq_core.managers;

import android.content.Context;

import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import io.teldano.hq_core.Utils;
import io.teldano.hq_core.interfaces.HQCallback;
import io.teldano.hq_core.main.BaseManager;
import io.teldano.hq_core.main.HQApi;
import io.teldano.hq_core.main.TelemetryManager;
import io.teldano.hq_core.models.SegmentData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads AppsFlyer conversion data and device id, and forwards selected segments to AppsFlyer as
 * "hq_<code>" events, once per segment code.
 */
public class AppsFlyerManager extends BaseManager {

    private static void logSegment(final Context context) throws Throwable {
        try {
            // Fails with a Throwable when AppsFlyer is absent, so no segments are fetched.
            AppsFlyerLib.class.getSimpleName();
        } catch (Throwable ignored) {
            Utils.ld("AppsFlyer not installed");
            return;
        }
        HQCallback<List<SegmentData>> callback = new HQCallback<List<SegmentData>>() {
            @Override
            public void onError(@Nullable Throwable throwable) {
                Utils.handleException(throwable);
            }

            @Override
            public void onSuccess(@Nullable List<SegmentData> segmentData) {
                // A null list sends nothing.
                if (segmentData == null) {
                    return;
                }
                for (SegmentData sd : segmentData) {
                    // Entries without both a segment id and a segment code are skipped.
                    if (sd == null || sd.getSegmentId() == null || sd.getSegmentId().isEmpty() || sd.getSegmentCode() == null || sd.getSegmentCode().isEmpty())
                        continue;
                    final String segmentId = sd.getSegmentId();
                    final String segmentCode = sd.getSegmentCode();
                    // Keyed apart from FirebaseManager's doOnce, so each tracker gets every code once.
                    Utils.doOnce(context, "AF_" + segmentCode, () -> {
                        Map<String, Object> values = new HashMap<>();
                        values.put("segment_id", segmentId);
                        // A code "abc" becomes the event "hq_abc" with segment_id as its one
                        // value.
                        AppsFlyerLib.getInstance().trackEvent(context, String.format("hq_%s", segmentCode), values);
                        Utils.ld(String.format("[trackSegmentsAppsFlyer]: sending segment: %s", segmentId));
                    });
                }
            }
        };
        // Asks BaseManager for the segments selected under "AF" and delivers them to the callback
        // above.
        getSelectedSegments(context.getApplicationContext(), callback, "AF", false);
    }

    public static void trackSegments(boolean track, Context context) {
        // Only track == true does anything; false leaves earlier tracking as it is.
        if (track) {
            if (HQApi.isReady) {
                // The work is handed to Utils.limit under the key "trackerAF" with 10 * 1000 =
                // 10000 ms.
                Utils.limit("trackerAF", 10 * 1000, () -> {
                    try {
                        logSegment(context);
                    } catch (Throwable e) {
                        // Failures are logged and reported, never thrown to the caller.
                        Utils.handleError("[trackSegmentsAppsFlyer]: AppsFlyerManager.logSegment failed: " + e.getMessage());
                        TelemetryManager.report("trackSegmentsAppsFlyer", "AppsFlyerManager.logSegment exception", e.toString());
                    }
                });
            } else
                Utils.ld(String.format("[trackSegmentsAppsFlyer]: failed to start. isReady: %b", false));
        }
    }

    /**
     * Registering the listener needs the library, so absence is checked first.
     */
    static void setupAFReferrerReceiver(final Context context) {
        try {
            AppsFlyerLib.class.getSimpleName();
        } catch (Throwable ignored) {
            Utils.ld("AppsFlyer not installed");
            return;
        }
        try {
            AppsFlyerLib.getInstance().registerConversionListener(context, new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    Utils.ld("AppsFlyer referrer received");
                    Utils.parseReferrer(context, conversionData, "_af");
                }

                @Override
                public void onConversionDataFail(String error) {
                    Utils.handleError("[AFTracker]: conversion data failed: " + error);
                }

                // App-open attribution data is not used.
                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                }

                @Override
                public void onAttributionFailure(String error) {
                    Utils.handleError("[AFTracker]: attribution failed: " + error);
                }
            });
        } catch (Throwable e) {
            Utils.handleException(e);
            TelemetryManager.report("AFTracker", "AppsFlyer failed", e.toString());
        }
    }

    public static void saveId(Context context) {
        try {
            AppsFlyerLib.class.getSimpleName();
        } catch (Throwable ignored) {
            return;
        }
        try {
            final String id = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            // Null or empty UIDs are not logged.
            if (id != null && !id.isEmpty()) {
                Utils.ld("AppsFlyer id received");
                Utils.doIfDiffer(context, "appsflyer_id", id, () -> HQApi.logEvent("appsflyer_id", new HashMap<String, Object>() {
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
