package com.kochava.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Stand-in for Kochava's tracker, which no registry here serves: only the members that the SDK
 * calls, and configure, which the app calls. What Kochava's servers would deliver lives in its
 * own SharedPreferences file ("kochava_tracker": "attribution", "device_id" and "install_referrer"
 * as JSON); a test or the example plays the ad network by writing it.
 */
public final class Tracker {
    private static Context context;

    public static final class Configuration {
        private final Context context;

        public Configuration(Context context) {
            this.context = context.getApplicationContext();
        }
    }

    public static void configure(Configuration configuration) {
        context = configuration.context;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("kochava_tracker", Context.MODE_PRIVATE);
    }

    public static String getAttribution() {
        return prefs().getString("attribution", "");
    }

    public static String getDeviceId() {
        return prefs().getString("device_id", "");
    }

    public static InstallReferrer getInstallReferrer() {
        return new Gson().fromJson(prefs().getString("install_referrer", null), InstallReferrer.class);
    }
}
