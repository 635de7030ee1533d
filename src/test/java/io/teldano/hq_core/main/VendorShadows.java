/*
 * Robolectric shadows that swap the Firebase Analytics, AppsFlyer, Adjust and Facebook app-link
 * entry points for canned answers, so code under test gets fixed IDs and attribution without
 * network or SDK startup. Firebase logEvent and AppsFlyer trackEvent both append to the shared
 * logged list, which a test reads afterwards. A test must set the static fields conversionData,
 * fails and deferred before the code under test calls the matching API.
 */
package io.teldano.hq_core.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.appsflyer.AppsFlyerConversionListener;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.measurement.internal.zzfw;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

/**
 * What the vendors' servers would deliver, played in the tests.
 */
public class VendorShadows {
    /** Events that the vendors were asked to log, as "name segment_id". */
    static final List<String> logged = new CopyOnWriteArrayList<>();

    @Implements(FirebaseAnalytics.class)
    public static class ShadowFirebaseAnalytics {
        /**
         * Builds a FirebaseAnalytics without its normal setup. allocateInstance makes a zzfw
         * without running any constructor, so all its fields keep default values. That object is
         * then passed to the FirebaseAnalytics constructor that takes a zzfw.
         */
        @Implementation
        protected static FirebaseAnalytics getInstance(Context context) throws Exception {
            // Measurement itself is not started: the constructor only needs a non-null one.
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            Object measurement = ((Unsafe) unsafe.get(null)).allocateInstance(zzfw.class);
            return ReflectionHelpers.callConstructor(FirebaseAnalytics.class, ReflectionHelpers.ClassParameter.from(zzfw.class, measurement));
        }

        @Implementation
        protected Task<String> getAppInstanceId() {
            return Tasks.forResult("app-instance-id");
        }

        @Implementation
        protected String getFirebaseInstanceId() {
            return "firebase-instance-id";
        }

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // A missing segment_id ends the entry in "null". For example, event "purchase" with
            // segment_id "7" is logged as "FB purchase 7".
            logged.add("FB " + name + " " + params.getString("segment_id"));
        }
    }

    /**
     * The target is given by name, so Robolectric resolves the class from this string at runtime.
     */
    @Implements(className = "com.appsflyer.AppsFlyerLibCore")
    public static class ShadowAppsFlyer {
        /**
         * Handed as-is to every registered listener; it stays null unless a test sets it.
         */
        static Map<String, Object> conversionData;

        @Implementation
        protected void trackEvent(Context context, String name, Map<String, Object> values) {
            logged.add("AF " + name + " " + values.get("segment_id"));
        }

        @Implementation
        protected void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
            // The listener runs on the caller's thread before registerConversionListener returns.
            listener.onConversionDataSuccess(conversionData);
        }
    }

    @Implements(Adjust.class)
    public static class ShadowAdjust {
        /**
         * While true, both getAttribution and getAdid throw instead of answering, which lets a
         * test take the failure path.
         */
        static boolean fails;

        @Implementation
        protected static AdjustAttribution getAttribution() {
            if (fails) {
                throw new IllegalStateException("adjust broke");
            }
            AdjustAttribution attribution = new AdjustAttribution();
            attribution.network = "adnet";
            attribution.campaign = "spring";
            return attribution;
        }

        @Implementation
        protected static String getAdid() {
            if (fails) {
                throw new IllegalStateException("adjust broke");
            }
            return "adjust-adid";
        }
    }

    @Implements(AppLinkData.class)
    public static class ShadowAppLinkData {
        static Intent deferred;

        /**
         * The handler is called at once, on the caller's thread, with app-link data built from the
         * Intent a test put in deferred.
         */
        @Implementation
        protected static void fetchDeferredAppLinkData(Context context, AppLinkData.CompletionHandler handler) {
            handler.onDeferredAppLinkDataFetched(AppLinkData.createFromAlApplinkData(deferred));
        }
    }
}
