/*
 * Sends one Firebase Analytics event for each selected segment of this install. trackSegments
 * passes logSegment to Utils.limit under the key "trackerFB" with a 10,000 ms window. logSegment
 * checks that Firebase can be loaded and asks BaseManager.getSelectedSegments for the "FB"
 * segments. Its callback waits for the app instance id, then logs each valid segment through
 * Utils.doOnce, keyed by the segment code.
 */
package io.teldano.hq_core.managers;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.teldano.hq_core.Utils;
import io.teldano.hq_core.interfaces.HQCallback;
import io.teldano.hq_core.main.BaseManager;
import io.teldano.hq_core.main.HQApi;
import io.teldano.hq_core.main.TelemetryManager;
import io.teldano.hq_core.models.SegmentData;

import java.util.List;

public class FirebaseManager extends BaseManager {

    /**
     * Declared to throw, so trackSegments catches any failure outside the callback and reports it
     * to telemetry.
     */
    private static void logSegment(final Context context) throws Throwable {
        try {
            // Referencing the class throws when Firebase Analytics is absent from the classpath,
            // which ends the method quietly.
            FirebaseAnalytics.class.getSimpleName();
        } catch (Throwable ignored) {
            Utils.ld("Firebase Analytics not installed");
            return;
        }
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        if (analytics==null)
            return;
        HQCallback<List<SegmentData>> callback = new HQCallback<List<SegmentData>>() {
            @Override
            public void onError(@Nullable Throwable throwable) {
                Utils.handleException(throwable);
            }

            @Override
            public void onSuccess(@Nullable List<SegmentData> segmentData) {
                try {
                    if (segmentData != null && !segmentData.isEmpty()) {
                        // Segments are logged only after the app instance id resolves
                        // successfully; the id value itself is not used.
                        analytics.getAppInstanceId()
                                .addOnSuccessListener(instanceId -> {
                                    for (SegmentData sd : segmentData) {
                                        // A null entry is skipped, and so is a segment missing its
                                        // id or its code.
                                        if (sd == null || sd.getSegmentId() == null || sd.getSegmentId().isEmpty() || sd.getSegmentCode() == null || sd.getSegmentCode().isEmpty())
                                            continue;
                                        final String segmentId = sd.getSegmentId();
                                        final String segmentCode = sd.getSegmentCode();
                                        // Keyed by the segment code, so for code "vip" and id "42"
                                        // the event is "hq_vip" with a bundle holding segment_id =
                                        // "42".
                                        Utils.doOnce(context, segmentCode, () -> {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("segment_id", segmentId);
                                            analytics.logEvent(String.format("hq_%s", segmentCode), bundle);
                                            Utils.ld(String.format("[trackSegmentsFirebase]: sending segment: %s", segmentId));
                                        });
                                    }
                                });
                        // A second getAppInstanceId call carries the failure listener, which
                        // reports to telemetry instead of logging segments.
                        analytics.getAppInstanceId()
                                .addOnFailureListener(e -> TelemetryManager.report("FirebaseManager", "analytics exception", e.toString()));
                    }
                } catch (Throwable err) {
                    Utils.handleException(err);
                }
            }
        };
        // Requests the segments tagged "FB", with false as the last argument; results and errors
        // come back through the callback above.
        getSelectedSegments(context.getApplicationContext(), callback, "FB", false);
    }

    public static void trackSegments(boolean track, Context context) {
        // Tracking runs only when track is true and HQApi.isReady is set.
        if (track) {
            if (HQApi.isReady) {
                Utils.limit("trackerFB", 10 * 1000, () -> {
                    try {
                        logSegment(context);
                    } catch (Throwable e) {
                        Utils.handleError("[trackSegmentsFirebase]: FirebaseManager.logSegment failed: " + e.getMessage());
                        TelemetryManager.report("trackSegmentsFirebase", "FirebaseManager.logSegment exception", e.toString());
                    }
                });
            } else
                Utils.ld(String.format("[trackSegmentsFirebase]: failed to start. isReady: %b", false));
        }
    }


}
