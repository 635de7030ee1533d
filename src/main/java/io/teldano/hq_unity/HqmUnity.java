/*
 * A static wrapper around HQSdk whose methods take and return only strings, primitives, maps and
 * arrays. Where a Context is needed, it passes on the application context. Most methods delegate
 * directly. The two group methods run the synchronous user group lookup and flatten one field of
 * each group into a String array. The two-argument trackSegments turns a short code into an event
 * tracker.
 */
package io.teldano.hq_unity;

import android.content.Context;
import android.util.Log;

import io.teldano.hq_core.HQSdk;
import io.teldano.hq_core.interfaces.HQCallback;
import io.teldano.hq_core.main.HQApi;
import io.teldano.hq_core.models.UserGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HqmUnity {
    public static void init(final Context context, String apiKey, boolean isProduction) {
        // Passing the application context means a short-lived context such as an activity is never
        // the one handed on; the callback only logs the outcome, at error level in both cases.
        HQSdk.init(context.getApplicationContext(), apiKey, isProduction, new HQCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.e("HQMonitor", "HQM init successful");
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e("HQMonitor", "HQM init failed: " + throwable.getMessage());
            }
        });
    }

    public static void start(Context context) {
        HQSdk.start(context.getApplicationContext());
    }

    public static String getUuid() {
        return HQSdk.getUuid();
    }

    public static void requestUserData(String hash) {
        HQSdk.requestUserData(hash);
    }

    public static void deleteUserData() {
        HQSdk.deleteUserData();
    }

    public static void tutorialStep(String name, String data) {
        HQSdk.tutorialStep(name, data);
    }

    public static void inAppPurchase(int revenue, String currency, String itemId) {
        HQSdk.inAppPurchase(revenue, currency, itemId);
    }

    public static void subscriptionPurchase(int revenue, String currency, String itemId, String subscriptionId) {
        HQSdk.subscriptionPurchase(revenue, currency, itemId, subscriptionId);
    }

    public static void logEvent(String key, String data) {
        HQSdk.logEvent(key, data);
    }

    public static void logEvent(String key, Map<String, String> eventMap) {
        HQSdk.logEvent(key, eventMap);
    }

    public static void trackSegments(boolean track) {
        HQSdk.trackSegments(track);
    }

    public static String[] getGroupIdList(Context context) {
        List<String> list = new ArrayList<>();
        List<UserGroup> groupList = HQSdk.getUserGroupsSync(context.getApplicationContext());
        // A null group list gives a one-element array holding an empty string, not an empty array,
        // while an empty list gives an empty array.
        if (groupList == null) {
            return new String[]{""};
        }
        for (UserGroup userGroup : groupList) {
            list.add(userGroup.segment_id);
        }
        // A zero-length array argument makes toArray allocate a new array of exactly the list's
        // size.
        return list.toArray(new String[0]);
    }

    public static String[] getGroupNameList(Context context) {
        List<String> list = new ArrayList<>();
        List<UserGroup> groupList = HQSdk.getUserGroupsSync(context.getApplicationContext());
        // Null handling matches getGroupIdList, but the lookup runs again here, so the id and name
        // arrays come from separate calls.
        if (groupList == null) {
            return new String[]{""};
        }
        for (UserGroup userGroup : groupList) {
            list.add(userGroup.segment_name);
        }
        return list.toArray(new String[0]);
    }

    public static void trackSegments(boolean track, String trackerCode) {
        // Only "FB" (Firebase) and "AF" (AppsFlyer) map to a tracker, and any other code does
        // nothing. A null code throws NullPointerException from the string switch.
        switch (trackerCode) {
            case "FB":
                HQSdk.trackSegments(track, HQApi.EventTracker.Firebase);
                break;
            case "AF":
                HQSdk.trackSegments(track, HQApi.EventTracker.AppsFlyer);
        }
    }
}
