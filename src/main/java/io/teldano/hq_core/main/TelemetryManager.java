package io.teldano.hq_core.main;

import io.teldano.hq_core.Utils;

/**
 * Reports the SDK's own failures to the backend; does nothing before init.
 */
public class TelemetryManager {
    public static void report(String type, String name, String message) {
        NetworkHelper api = NetworkHelper.instance;
        if (api == null) {
            Utils.ld("report: SDK is not initialised");
            return;
        }
        try {
            api.report(type, name, message);
        } catch (Throwable e) {
            Utils.handleException(e);
        }
    }
}
