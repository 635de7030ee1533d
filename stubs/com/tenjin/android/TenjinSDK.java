package com.tenjin.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Tenjin's SDK, which no registry here serves: only the members that the SDK calls.
 * Its state lives in its own SharedPreferences file, "tenjinInstallPreferences"; a test or the
 * example plays the ad network by writing it.
 */
public class TenjinSDK {
    private final Context context;

    private TenjinSDK(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TenjinSDK getInstance(Context context, String apiKey) {
        return new TenjinSDK(context);
    }

    private Map<String, Object> getParams() {
        SharedPreferences prefs = context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
        Map<String, Object> params = new HashMap<>();
        params.put("tenjin_reference_id", prefs.getString("tenjinReferenceId", null));
        params.put("advertising_id", prefs.getString("advertising_id", null));
        return params;
    }
}
