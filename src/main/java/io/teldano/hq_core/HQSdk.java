/*
 * Gives an app static entry points that hand straight to HQApi, except the fixed-shape events,
 * which logFields builds as a map before handing it to HQApi.logEvent. A typical order is init,
 * then start, then events and group or segment calls; HQApi's upload sends nothing until init's
 * background work has marked the SDK ready, so events logged before that stay in storage until a
 * later upload.
 */
package io.teldano.hq_core;

import android.content.Context;

import io.teldano.hq_core.interfaces.HQCallback;
import io.teldano.hq_core.main.HQApi;
import io.teldano.hq_core.models.SegmentData;
import io.teldano.hq_core.models.UserGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry points for an app.
 */
public class HQSdk {
    public static void init(Context context, String apiKey, boolean isProduction, HQCallback<Void> callback) {
        HQApi.init(context, apiKey, isProduction, callback);
    }

    public static void start(Context context) {
        HQApi.start(context);
    }

    public static String getUuid() {
        return HQApi.getUuid();
    }

    public static String getUuid(Context context) {
        return HQApi.getUuid(context);
    }

    public static void logEvent(String key, String data) {
        HQApi.logEvent(key, data);
    }

    public static void logEvent(String key, Map<String, ?> data) {
        HQApi.logEvent(key, data);
    }

    /**
     * Logs key with the given name and value pairs and the current "utc".
     */
    private static void logFields(String key, Object... fields) {
        Map<String, Object> data = new HashMap<>();
        // Reads fields as alternating name and value, so an odd count fails on fields[i + 1];
        // tutorialStep("intro", "done") yields {name=intro, data=done, utc=<now>}.
        for (int i = 0; i < fields.length; i += 2) {
            data.put((String) fields[i], fields[i + 1]);
        }
        // Put after the pairs, so a pair named "utc" would be overwritten by the current time in
        // milliseconds.
        data.put("utc", System.currentTimeMillis());
        HQApi.logEvent(key, data);
    }

    public static void tutorialStep(String name, String data) {
        logFields("tutorial_step", "name", name, "data", data);
    }

    public static void inAppPurchase(int revenue, String currency, String itemId) {
        logFields("in_app_purchase", "revenue", revenue, "currency", currency, "item_id", itemId);
    }

    public static void subscriptionPurchase(int revenue, String currency, String itemId, String subscriptionId) {
        logFields("subscription_purchase", "revenue", revenue, "currency", currency, "item_id", itemId, "subscription_id", subscriptionId);
    }

    public static void requestUserData(String hash) {
        logFields(Props.USER_DATA_REQUEST, "hash", hash);
    }

    public static void deleteUserData() {
        // No pairs are passed, so the logged map holds only "utc".
        logFields(Props.USER_DATA_DELETION_REQUEST);
    }

    public static List<UserGroup> getUserGroupsSync(Context context) {
        return HQApi.getUserGroupsSync(context);
    }

    public static void getUserGroups(Context context, HQCallback<List<UserGroup>> callback) {
        HQApi.getUserGroups(context, callback);
    }

    public static void getPredefinedSegments(Context context, HQCallback<List<SegmentData>> callback) {
        HQApi.getPredefinedSegments(context, callback);
    }

    public static void trackSegments(boolean track) {
        // Without a tracker, segments go to Firebase.
        trackSegments(track, HQApi.EventTracker.Firebase);
    }

    public static void trackSegments(boolean track, HQApi.EventTracker tracker) {
        HQApi.trackSegments(track, tracker);
    }
}
