/*
 * Fetches the segment list from the server through the shared NetworkHelper, gives it to the
 * caller's callback, and then sends the received segment ids back to the server as an
 * acknowledgement. getPredefinedSegments is the entry point and fixes the tracker to "manual" with
 * the group-update flag set, while getSelectedSegments makes the request and the follow-up call. A
 * failed fetch is logged, reported to telemetry and passed to the caller's onError. A failed
 * acknowledgement only reaches the log and telemetry.
 */
package io.teldano.hq_core.main;

import android.content.Context;

import androidx.annotation.NonNull;

import io.teldano.hq_core.Utils;
import io.teldano.hq_core.interfaces.HQCallback;
import io.teldano.hq_core.models.SegmentData;

import java.util.ArrayList;
import java.util.List;

public class BaseManager {
    /**
     * Any throwable from creating the network helper or starting the request goes to
     * callback.onError instead of propagating, so callers only ever hear back through the
     * callback.
     */
    static void getPredefinedSegments(@NonNull Context context, @NonNull HQCallback<List<SegmentData>> callback) {
        try {
            BaseManager.getSelectedSegments(context.getApplicationContext(), callback, "manual", true);
        } catch (Throwable throwable) {
            Utils.handleError("[getSelectedSegments]: FirebaseManager.getSelectedSegments failed: " + throwable.getMessage());
            callback.onError(throwable);
        }
    }

    @SuppressWarnings("SameParameterValue")
    protected static void getSelectedSegments(@NonNull final Context context, @NonNull final HQCallback<List<SegmentData>> callback, @NonNull final String tracker, boolean updateGroupsBeforeRequest) throws Throwable {
        if (context == null) {
            return;
        }

        // getInstance returns the single shared helper and creates it on first use; if creation
        // throws, the exception propagates to getPredefinedSegments.
        final NetworkHelper api = NetworkHelper.getInstance(context.getApplicationContext());

        if (api != null) {

            // Acknowledgement errors are never forwarded to the caller, whose callback has already
            // received its result by the time this runs.
            HQCallback<Void> onSavedCallback = new HQCallback<Void>() {
                @Override
                public void onError(Throwable throwable) {
                    Utils.handleError("[FirebaseManager]: segment_saved failed: " + throwable.getMessage());
                    TelemetryManager.report("FirebaseManager", "segment_saved exception", throwable.toString());
                }

                @Override
                public void onSuccess(Void res) {
                }
            };

            api.getSegments(new HQCallback<List<SegmentData>>() {
                @Override
                public void onError(Throwable throwable) {
                    Utils.handleError("[FirebaseManager]: get_segments failed: " + throwable.getMessage());
                    TelemetryManager.report("FirebaseManager", "get_segments exception", throwable.toString());
                    if (callback != null) {
                        callback.onError(throwable);
                    }
                }

                @Override
                public void onSuccess(List<SegmentData> segments) {
                    // The caller gets the list before the acknowledgement is sent, so a later
                    // acknowledgement failure cannot turn this result into an error.
                    callback.onSuccess(segments);

                    // A null list is passed to the caller as is, and no acknowledgement is sent
                    // for it.
                    if (segments != null) {
                        List<String> segmentIdList = new ArrayList<>();
                        for (SegmentData data : segments) {
                            segmentIdList.add(data.getSegmentId());
                        }
                        // The acknowledgement carries the same tracker string as the original
                        // request.
                        api.segmentSaved(segmentIdList, tracker, onSavedCallback);
                    }
                }
            }, tracker, updateGroupsBeforeRequest);
        }
    }

}
