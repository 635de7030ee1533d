/*
 * Reads Branch's stored install data and identity id through its PrefHelper when the Branch
 * library is present, doing nothing when it is absent. setupListener gathers the PrefHelper fields
 * into a JSON object, converts it to a map and passes it to Utils.parseReferrer with the "_br"
 * suffix. saveId hands a "branch_id" event with the identity id to Utils.doIfDiffer.
 */
package io.teldano.hq_core.managers;

import android.content.Context;

import io.branch.referral.PrefHelper;

import io.teldano.hq_core.Utils;
import io.teldano.hq_core.main.HQApi;
import io.teldano.hq_core.main.TelemetryManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reads the install params that Branch keeps in its PrefHelper, and its identity id.
 */
class BranchManager {
    static void setupListener(Context context) {
        try {
            // Fails with a Throwable when Branch is not on the classpath, ending the method early.
            PrefHelper.class.getSimpleName();
        } catch (Throwable ignored) {
            Utils.ld("Branch not installed");
            return;
        }
        try {
            PrefHelper prefHelper = PrefHelper.getInstance(context);
            // org.json's put with a null value adds no key, so getters that return null are left
            // out of the map.
            JSONObject params = new JSONObject();
            params.put("appLink", prefHelper.getAppLink());
            params.put("deviceFingerPrintID", prefHelper.getDeviceFingerPrintID());
            params.put("externalIntentExtra", prefHelper.getExternalIntentExtra());
            params.put("externalIntentUri", prefHelper.getExternalIntentUri());
            params.put("googlePlayReferrer", prefHelper.getGooglePlayReferrer());
            params.put("googleSearchInstallIdentifier", prefHelper.getGoogleSearchInstallIdentifier());
            params.put("identity", prefHelper.getIdentity());
            params.put("installParams", prefHelper.getInstallParams());
            params.put("installReferrerParams", prefHelper.getInstallReferrerParams());
            params.put("linkClickID", prefHelper.getLinkClickID());
            params.put("linkClickIdentifier", prefHelper.getLinkClickIdentifier());
            params.put("userURL", prefHelper.getUserURL());
            Utils.ld("Branch referrer received");
            Utils.parseReferrer(context, Utils.jsonObjectToMap(params), "_br");
        } catch (Throwable e) {
            Utils.handleException(e);
            // Failures are handled locally and also reported under "BRTracker".
            TelemetryManager.report("BRTracker", "Branch failed", e.toString());
        }
    }

    public static void saveId(Context context) {
        try {
            PrefHelper.class.getSimpleName();
        } catch (Throwable ignored) {
            return;
        }
        try {
            final String id = PrefHelper.getInstance(context).getIdentityID();
            // Skips null, empty and Branch's PrefHelper.NO_STRING_VALUE placeholder, so only a
            // real identity id is logged.
            if (id != null && !id.isEmpty() && !PrefHelper.NO_STRING_VALUE.equals(id)) {
                Utils.ld("Branch id received");
                // The logEvent task is passed to Utils.doIfDiffer with the key "branch_id" and the
                // id.
                Utils.doIfDiffer(context, "branch_id", id, () -> HQApi.logEvent("branch_id", new HashMap<String, Object>() {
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
