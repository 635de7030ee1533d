/*
 * Entry points that fan out to each attribution integration. enableReferrerTracking starts the
 * referrer listeners of six managers. saveId runs the id savers in a fixed order: the advertising
 * id, the Firebase ids, then five managers. saveAid and saveFid catch their own failures, so
 * neither stops the calls after it in saveId.
 */
package io.teldano.hq_core.managers;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.teldano.hq_core.HQSdk;
import io.teldano.hq_core.Props;
import io.teldano.hq_core.Utils;
import io.teldano.hq_core.clients.AdvertisingIdClient;
import io.teldano.hq_core.main.TelemetryManager;

import java.util.HashMap;
import java.util.Map;

public class ReferrerManager {

    /**
     * Private constructor, since the class only holds static methods.
     */
    private ReferrerManager() {
    }

    public static void enableReferrerTracking(Context context) {
        AppsFlyerManager.setupAFReferrerReceiver(context);
        GoogleReferrerManager.setupListener(context);
        AdJustManager.setupListener(context);
        BranchManager.setupListener(context);
        TenjinManager.setupListener(context);
        KochavaManager.setupListener(context);
    }

    public static void saveAid(final Context context) {
        try {
            // Any throw here, including one from getAdvertisingIdInfo or getId, skips the event
            // and is reported to telemetry.
            final String aid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            Utils.ld("GAID id received");
            // The event is logged through Utils.doIfDiffer under the key Props.HQM_AID, with the
            // advertising id as the value.
            Utils.doIfDiffer(context, Props.HQM_AID, aid, () -> {
                Map<String, Object> params = new HashMap<>();
                params.put("aid", aid);
                HQSdk.logEvent(Props.HQM_AID, params);
            });
        } catch (Throwable e) {
            Utils.handleException(e);
            TelemetryManager.report("AIDTracker", "AID failed", e.toString());
        }
    }

    public static void saveFid(final Context context) {
        try {
            // All three classes used below are checked, so a missing Firebase or Tasks library
            // makes the method return before any of them is touched.
            FirebaseAnalytics.class.getSimpleName();
            OnSuccessListener.class.getSimpleName();
            Task.class.getSimpleName();
        } catch (Throwable ignored) {
            Utils.ld("FirebaseAnalytics not installed");
            return;
        }
        try {
            final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            analytics.getAppInstanceId()
                    .addOnSuccessListener(aid -> Utils.doIfDiffer(context, Props.FB_ID_SAVED, aid, () -> {
                        Map<String, Object> params = new HashMap<>();
                        params.put("fbaid", aid);
                        // The instance id is fetched in its own try, so a failure there still
                        // sends the event with fbaid alone.
                        try {
                            params.put("fbiid", analytics.getFirebaseInstanceId());
                        } catch (Throwable e) {
                            Utils.handleException(e);
                        }
                        Utils.ld("Firebase id received");
                        HQSdk.logEvent(Props.FB_SWSDK_USER_ID, params);
                    }));
        } catch (Throwable e) {
            Utils.handleException(e);
            TelemetryManager.report("FATracker", "FirebaseAnalytics failed", e.toString());
        }
    }

    public static void saveId(Context context) {
        saveAid(context);
        saveFid(context);
        AppsFlyerManager.saveId(context);
        AdJustManager.saveId(context);
        BranchManager.saveId(context);
        TenjinManager.saveId(context);
        KochavaManager.saveId(context);
    }

}
