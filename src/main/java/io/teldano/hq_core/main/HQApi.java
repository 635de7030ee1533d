/*
 * Keeps the SDK's shared state (the application context, the debug flag and the ready flag) and
 * runs its work on background threads through Utils.bg. init saves the API key, then in the
 * background makes or fetches the UUID, registers when NetworkHelper has no secret, sets isReady,
 * calls back and uploads. logEvent stores events in the Room table and triggers an upload. upload
 * reads batches, groups them by key and sends them, doing nothing until isReady is set. start, and
 * each stored event, also trigger an upload.
 */
package io.teldano.hq_core.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import io.teldano.hq_core.IHqmUuid;
import io.teldano.hq_core.Props;
import io.teldano.hq_core.Utils;
import io.teldano.hq_core.clients.BlockingServiceConnection;
import io.teldano.hq_core.interfaces.HQCallback;
import io.teldano.hq_core.interfaces.SiloDao;
import io.teldano.hq_core.managers.AppsFlyerManager;
import io.teldano.hq_core.managers.FirebaseManager;
import io.teldano.hq_core.managers.ReferrerManager;
import io.teldano.hq_core.models.SWEvent;
import io.teldano.hq_core.models.SegmentData;
import io.teldano.hq_core.models.UserGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The state and logic behind HQSdk: registration, the UUID, the event table and its upload.
 */
public class HQApi {
    public enum EventTracker {
        Firebase,
        AppsFlyer
    }

    public static boolean isDebug = false;
    /**
     * Set only after the UUID exists and registration has succeeded; upload returns at once until
     * then.
     */
    public static volatile boolean isReady = false;
    /**
     * Set by init and used by getUuid(), store, upload and trackSegments.
     */
    static volatile Context context;

    public static void init(Context appContext, final String apiKey, boolean isProduction, final HQCallback<Void> callback) {
        context = appContext.getApplicationContext();
        isDebug = !isProduction;
        // apply writes the key asynchronously.
        Utils.getSP(context).edit().putString(Props.API_KEY, apiKey).apply();
        Utils.hqmHeaders.put(Props.PACKAGE_ID_KEY, context.getPackageName());
        // Any failure here calls onError and returns before upload, so stored events stay in the
        // table.
        Utils.bg(() -> {
            try {
                makeUuid(context);
                NetworkHelper api = NetworkHelper.getInstance(context);
                if (api.secretIsNullOrEmpty()) {
                    api.register(apiKey);
                }
                isReady = true;
                // The callback runs on the background thread, before the first upload.
                callback.onSuccess(null);
            } catch (Throwable e) {
                Utils.handleException(e);
                callback.onError(e);
                return;
            }
            upload();
        });
    }

    public static void start(Context appContext) {
        final Context ctx = appContext.getApplicationContext();
        ReferrerManager.enableReferrerTracking(ctx);
        Utils.bg(() -> ReferrerManager.saveId(ctx));
        // Queued separately from the referrer id work, so an upload does not wait for it.
        Utils.bg(HQApi::upload);
    }

    public static String getApiKey(Context ctx) {
        SharedPreferences sp = Utils.getSP(ctx);
        return sp == null ? null : sp.getString(Props.API_KEY, null);
    }

    public static String getUuid() {
        return getUuid(context);
    }

    public static String getUuid(Context ctx) {
        SharedPreferences sp = Utils.getSP(ctx);
        return sp == null ? null : sp.getString(Props.HQM_UUID, null);
    }

    /**
     * Keeps the UUID of the first app that answers on Props.UUID_SERVICE, else a random one.
     */
    private static void makeUuid(Context ctx) {
        // An existing UUID is kept, so this work is done once per install.
        if (getUuid(ctx) != null) {
            return;
        }
        String uuid = null;
        List<ResolveInfo> services = ctx.getPackageManager().queryIntentServices(new Intent(Props.UUID_SERVICE), 0);
        for (ResolveInfo info : services) {
            // Skips this app's own service and stops asking once a UUID is found; with two other
            // apps, a null answer from the first leads to asking the second.
            if (uuid == null && !ctx.getPackageName().equals(info.serviceInfo.packageName)) {
                uuid = askUuid(ctx, new Intent(Props.UUID_SERVICE).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
            }
        }
        // An empty answer counts as none and gets a random UUID.
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
        }
        // commit writes synchronously, so the UUID is stored before registration runs.
        Utils.getSP(ctx).edit().putString(Props.HQM_UUID, uuid).commit();
    }

    private static String askUuid(Context ctx, Intent intent) {
        BlockingServiceConnection connection = new BlockingServiceConnection();
        try {
            // When bindService returns false, there is no wait; otherwise the connection waits up
            // to Props.UUID_WAITER_SECONDS for the binder.
            IBinder binder = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE) ? connection.getBinder(Props.UUID_WAITER_SECONDS) : null;
            if (binder != null) {
                return IHqmUuid.Stub.asInterface(binder).getUuid();
            }
        } catch (Throwable e) {
            Utils.handleException(e);
        } finally {
            // Unbinds in finally, whether or not the bind or the call succeeded.
            ctx.unbindService(connection);
        }
        return null;
    }

    public static void logEvent(String key, String data) {
        // The string is JSON-encoded by Gson, so "7" is stored as "\"7\"" with its quotes.
        store(new SWEvent(key, Utils.gson.toJson(data)));
    }

    public static void logEvent(String key, Map<String, ?> data) {
        store(new SWEvent(key, Utils.gson.toJson(data, Map.class)));
    }

    /**
     * If the insert fails, the exception is handled and the event is not stored and no upload
     * runs.
     */
    private static void store(final SWEvent event) {
        Utils.bg(() -> {
            try {
                DB.getInstance(context).siloDao().insert(event);
            } catch (Throwable e) {
                Utils.handleException(e);
                return;
            }
            upload();
        });
    }

    /**
     * Sends the stored events by key, at most Props.MAX_ENTITIES at a time, deleting what the silo took.
     */
    static synchronized void upload() {
        if (!isReady) {
            return;
        }
        try {
            NetworkHelper api = NetworkHelper.getInstance(context);
            SiloDao dao = DB.getInstance(context).siloDao();
            List<SWEvent> events = dao.getEvents(Props.MAX_ENTITIES);
            while (!events.isEmpty()) {
                Utils.sortEvents(events);
                Map<String, List<String>> data = new LinkedHashMap<>();
                for (SWEvent event : events) {
                    data.computeIfAbsent(event.key, k -> new ArrayList<>()).add(event.data);
                }
                if (!api.sendToSilo(data)) {
                    return;
                }
                dao.delete(events);
                // Reads the next batch, so the loop ends when the table is empty.
                events = dao.getEvents(Props.MAX_ENTITIES);
            }
        } catch (Throwable e) {
            // An exception ends the upload and leaves the unsent rows in the table.
            Utils.handleException(e);
        }
    }

    public static List<UserGroup> getUserGroupsSync(Context ctx) {
        try {
            return NetworkHelper.getInstance(ctx.getApplicationContext()).getUserGroupsSync();
        } catch (Throwable e) {
            Utils.handleException(e);
            // Callers get null on any failure.
            return null;
        }
    }

    public static void getUserGroups(Context ctx, HQCallback<List<UserGroup>> callback) {
        try {
            NetworkHelper.getInstance(ctx.getApplicationContext()).getUserGroups(callback);
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    public static void getPredefinedSegments(Context ctx, HQCallback<List<SegmentData>> callback) {
        BaseManager.getPredefinedSegments(ctx, callback);
    }

    public static void trackSegments(boolean track, EventTracker tracker) {
        // Only AppsFlyer selects AppsFlyerManager; any other value, null included, goes to
        // FirebaseManager.
        if (tracker == EventTracker.AppsFlyer) {
            AppsFlyerManager.trackSegments(track, context);
        } else {
            FirebaseManager.trackSegments(track, context);
        }
    }
}
