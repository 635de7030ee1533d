/*
 * Gathers shared helpers for the SDK: logging gated by HQApi.isDebug, SharedPreferences access, a
 * four-thread background pool, retry with growing waits, payload building and encryption, and
 * turning referrers into logged events. A referrer goes through parseReferrer, which moves the
 * work off the main thread. It then reaches _parseReferrer, which uses doIfDiffer so that an
 * unchanged referrer is logged only once per tag, and finally referrerStringToMap and
 * HQApi.logEvent. State lives in static fields: the header map, the Gson instance, the thread pool
 * and the in-memory map of last run times used by limit.
 */
package io.teldano.hq_core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import io.teldano.hq_core.main.HQApi;
import io.teldano.hq_core.models.SWEvent;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;

    public class Utils
    {
        private static final String TAG = "HQMonitor";

        /**
         * Double-brace initialization creates an anonymous HashMap subclass; the public map holds
         * the Basic authorization value and the SDK version name, to be sent as request headers.
         */
        public static Map<String, String> hqmHeaders = new HashMap<String, String>() {{
            put("Authorization", Props.creds);
            put("HqmVersion", BuildConfig.VERSION_NAME);
        }};

        /**
         * Shared by every bg call; at most four tasks run at once, and the others wait in the
         * pool's queue.
         */
        private static final ExecutorService threadPool = Executors.newFixedThreadPool(4);

        /**
         * Orders events ascending by the natural compareTo of their key field.
         */
        private static final Comparator<SWEvent> swEventComparator = (SWEvent a, SWEvent b) -> a.key.compareTo(b.key);

        public static Gson gson = new Gson();

        /**
         * Maps each task name to the millisecond time of its last run in limit; it lives only in
         * memory, so it starts empty again with each process.
         */
        private static Map<String, Long> lastRunTimeMap = new HashMap<>();

        /**
         * Copies twelve known keys into a new map and ignores all other keys. A key is skipped
         * when it is missing or its value is the placeholder string rejected by isOk. Values keep
         * their JSON types, so nested objects stay JSONObject instances. A null object gives an
         * empty map.
         */
        public static Map<String, Object> jsonObjectToMap(JSONObject object) throws Throwable {
            Map<String, Object> map = new HashMap<>();

            Object appLink = jsonObjectGetValue(object, "appLink");
            Object deviceFingerPrintID = jsonObjectGetValue(object, "deviceFingerPrintID");
            Object externalIntentExtra = jsonObjectGetValue(object, "externalIntentExtra");
            Object externalIntentUri = jsonObjectGetValue(object, "externalIntentUri");
            Object googlePlayReferrer = jsonObjectGetValue(object, "googlePlayReferrer");
            Object googleSearchInstallIdentifier = jsonObjectGetValue(object, "googleSearchInstallIdentifier");
            Object identity = jsonObjectGetValue(object, "identity");
            Object installParams = jsonObjectGetValue(object, "installParams");
            Object installReferrerParams = jsonObjectGetValue(object, "installReferrerParams");
            Object linkClickID = jsonObjectGetValue(object, "linkClickID");
            Object linkClickIdentifier = jsonObjectGetValue(object, "linkClickIdentifier");
            Object userURL = jsonObjectGetValue(object, "userURL");

            if (Utils.isOk(appLink)) {
                map.put("appLink", appLink);
            }
            if (Utils.isOk(deviceFingerPrintID)) {
                map.put("deviceFingerPrintID", deviceFingerPrintID);
            }
            if (Utils.isOk(externalIntentExtra)) {
                map.put("externalIntentExtra", externalIntentExtra);
            }
            if (Utils.isOk(externalIntentUri)) {
                map.put("externalIntentUri", externalIntentUri);
            }
            if (Utils.isOk(googlePlayReferrer)) {
                map.put("googlePlayReferrer", googlePlayReferrer);
            }
            if (Utils.isOk(googleSearchInstallIdentifier)) {
                map.put("googleSearchInstallIdentifier", googleSearchInstallIdentifier);
            }
            if (Utils.isOk(identity)) {
                map.put("identity", identity);
            }
            if (Utils.isOk(installParams)) {
                map.put("installParams", installParams);
            }
            if (Utils.isOk(installReferrerParams)) {
                map.put("installReferrerParams", installReferrerParams);
            }
            if (Utils.isOk(linkClickID)) {
                map.put("linkClickID", linkClickID);
            }
            if (Utils.isOk(linkClickIdentifier)) {
                map.put("linkClickIdentifier", linkClickIdentifier);
            }
            if (Utils.isOk(userURL)) {
                map.put("userURL", userURL);
            }

            return map;
        }


        /**
         * Converts JSONObject to Map<String, Object>
         * @param json JSONObject to be converted
         * @return Resulting HashMap
         */
        public static Map<String, Object> toHashmap(JSONObject json) throws JSONException {
            // Shallow copy: nested JSONObject and JSONArray values are stored as they are, not
            // converted.
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null)
                    map.put(key, json.get(key));
            }
            return map;
        }

        public static byte[] fromHex(String hex)
        {
            // An odd length gets a leading zero, so "abc" becomes "0abc" and yields the bytes 0x0a
            // and 0xbc; a null string throws NullPointerException.
            if (hex.length() % 2 != 0) {
                hex = "0" + hex;
            }
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                int start = i * 2;
                // Each pair of digits is parsed as one byte, high digit first. Values above 0x7f
                // become negative through the cast, and a non-hex character throws
                // NumberFormatException.
                data[i] = (byte) Integer.parseInt(hex.substring(start, start + 2), 16);
            }
            return data;
        }

        public static void ld(String s)
        {
            // Debug lines are written only when HQApi.isDebug is set, while le always writes.
            if (HQApi.isDebug) {
                Log.d(TAG, s);
            }
        }

        public static void le(String s)
        {
            Log.e(TAG, s);
        }

        public static SharedPreferences getSP(Context context)
        {
            if (context == null) {
                Utils.handleError("getSP: context == null");
                return null;
            }
            // The application context makes this the app-wide prefs file named by
            // BuildConfig.SP_NAME, whichever component passed the context.
            return context.getApplicationContext().getSharedPreferences(BuildConfig.SP_NAME, Context.MODE_PRIVATE);
        }

        public static SharedPreferences getAppSP(Context context)
        {
            if (context == null) {
                Utils.handleError("getAppSP: context == null");
                return null;
            }
            // A separate prefs file from getSP's, named by Props.APP_SP_NAME.
            return context.getApplicationContext().getSharedPreferences(Props.APP_SP_NAME, Context.MODE_PRIVATE);
        }

        /**
         * Makes up to maxRetries attempts. HQSdkServerException stops retrying at once and is
         * rethrown. Any other error is logged, action runs, and the thread sleeps with growing
         * waits. Example: initial 1000, multiplier 2, max 5000 gives waits of 1000, 2000, 4000,
         * 5000. An interrupt during a wait ends the retries with the thread's flag set again and
         * is rethrown. If every attempt fails, one more attempt runs. With lastOne its error is
         * swallowed; otherwise it propagates. With maxRetries 0, only that final attempt runs.
         */
        public static void retryIOOnException(
            int maxRetries,
            long initialIntervalMs,
            long maxIntervalMs,
            double multiplier,
            Runnable action,
            boolean lastOne,
            ThrowingRunnable function
        ) throws Throwable {
            // A null function is a silent no-op, returning before any attempt or wait.
            if (function == null) {
                return;
            }
            HQSdkServerException lastServerException = null;
            long currentTimeInterval = initialIntervalMs;
            for (int i = 0; i < maxRetries; i++) {
                try {
                    function.run();
                    return;
                } catch (HQSdkServerException sdk) {
                    // Server errors also skip the final attempt after the loop.
                    lastServerException = sdk;
                    break;
                } catch (Throwable t) {
                    Utils.handleException(t);
                    if (action != null) {
                        action.run();
                    }
                    try {
                        // A wait follows every failed attempt in the loop, including the last one,
                        // before the final attempt runs.
                        Thread.sleep(currentTimeInterval);
                    } catch (InterruptedException e) {
                        Utils.handleException(e);
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                    // Compound assignment truncates the double product back to long; with
                    // multiplier 1.5, a 1000 ms wait becomes 1500.
                    currentTimeInterval *= multiplier;
                    if (currentTimeInterval > maxIntervalMs) {
                        currentTimeInterval = maxIntervalMs;
                    }
                }
            }
            if (lastServerException != null) {
                throw lastServerException;
            } else if (lastOne) {
                try {
                    function.run();
                } catch (Throwable t) {
                    Utils.handleException(t);
                }
            } else {
                // Without lastOne, an exception from the final attempt reaches the caller without
                // being logged here.
                function.run();
            }
        }

        public static void handleError(String msg)
        {
            // ld checks the same flag, so the message appears only in debug mode.
            if (HQApi.isDebug) {
                ld(msg);
            }
        }

        /**
         * Chosen at compile time for arguments typed as Exception; like the Throwable overload, it
         * prints the stack trace only when HQApi.isDebug is set.
         */
        public static void handleException(Exception ex)
        {
            if (HQApi.isDebug) {
                ex.printStackTrace();
            }
        }

        public static void handleException(Throwable tr)
        {
            if (HQApi.isDebug) {
                tr.printStackTrace();
            }
        }

        public static String encrypt(
            final String utok,
            final int schemeVersion,
            final String uuid,
            final Map<String, List<String>> features,
            final long lastSettingsUpdateTime,
            final Cipher cip
        ) throws BadPaddingException, IllegalBlockSizeException {
            if (cip == null) {
                Utils.handleError("encrypt: cipher == null");
                return null;
            }

            // The JSON text is joined by hand, so the caller's strings go in as they are.
            // scheme_version is quoted, while utc is a bare number. Example: with utok "v", scheme
            // 18, uuid "u", utc 5 and features {"a":["1"]}, the text is
            // {"version":"v","scheme_version":"18","uuid":"u","utc":5,"data":{"a":[1]}}.
            String msg = "{\"version\":\"" + utok + "\",\"scheme_version\":\"" + schemeVersion + "\",\"uuid\":\""
                + uuid + "\",\"utc\":" + lastSettingsUpdateTime + ",\"data\":{" + getJsonFromMap(features) + "}}";

            byte[] encrypted;

            // A Cipher keeps state between calls and is not thread-safe, so callers that share one
            // instance are serialized on it.
            synchronized (cip) {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                encrypted = cip.doFinal(msg.getBytes());
            }

            if (encrypted == null) {
                Utils.handleError("encrypt: cip == null");
                return null;
            }

            // NO_WRAP keeps the Base64 text on one line with no trailing newline.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        }

        /**
         * Returns the object body without braces. List items are appended raw, so each must
         * already be a JSON value. Example: {"a":["\"x\"","1"]} gives "a":["x",1]. An empty map
         * gives "", and a null list throws.
         */
        public static String getJsonFromMap(Map<String, List<String>> map)
        {
            // A null map gives an array text, which encrypt places unchanged between the data
            // braces.
            if (map == null) {
                return "[\"invalid\"]";
            }
            StringBuilder features = new StringBuilder();
            for (Map.Entry<String, List<String>>
                p : map.entrySet()) {
                features.append("\"" + p.getKey() + "\":[");
                if (p.getValue().size() > 0) {
                    for (String o : p.getValue()) {
                        features.append(o);
                        features.append(",");
                    }
                    // Removes the comma after the last item; empty lists skip this step, so their
                    // "[" stays.
                    features.deleteCharAt(features.length() - 1);
                }
                features.append("],");
            }
            if (features.length() > 0) {
                // Removes the comma after the last entry.
                features.deleteCharAt(features.length() - 1);
            }
            return features.toString();
        }

        public static void sortEvents(List<SWEvent> events)
        {
            // Sorts in place; Collections.sort is stable, so events with equal keys keep their
            // relative order.
            Collections.sort(events, swEventComparator);
        }

        public static void bg(Runnable r)
        {
            // An exception thrown by r is kept in the discarded Future and is not reported
            // anywhere.
            threadPool.submit(r);
        }

        @SuppressLint("ApplySharedPref")
        public static void doOnce(Context context, String tag, Runnable r)
        {
            SharedPreferences sp = getSP(context);
            if (sp == null) {
                Utils.handleError("doOnce: sp == null");
                return;
            }
            // The prefix keeps these flags apart from doIfDiffer's keys and from other keys in the
            // same file.
            tag = "doOnce_" + tag;
            if (!sp.getBoolean(tag, false)) {
                // The flag is committed synchronously before r runs, so a crash or exception
                // inside r still marks the task as done, and it is not run again.
                sp.edit().putBoolean(tag, true).commit();
                r.run();
            }

        }

        @SuppressLint("ApplySharedPref")
        public static void doIfDiffer(Context context, String tag, String comparison, Runnable r)
        {
            SharedPreferences sp = getSP(context);
            if (sp == null) {
                Utils.handleError("doOnce: sp == null");
                return;
            }
            tag = "doINE_" + tag;
            // A missing key reads as "", so an empty comparison never runs r. A null comparison
            // always runs r, because putString with null removes the key.
            if (!sp.getString(tag, "").equals(comparison)) {
                sp.edit().putString(tag, comparison).commit();
                r.run();
            }

        }

        private static boolean isOk(Object o)
        {
            // Rejects Java null and the literal placeholder string; JSONObject.NULL is not
            // rejected.
            return o != null && !"bnc_no_value".equals(o);
        }

        private static Object jsonObjectGetValue(JSONObject object, String tag)
        {
            if (object == null) {
                return null;
            }
            // has is checked first because JSONObject.get throws for a missing key.
            if (object.has(tag)) {
                try {
                    return object.get(tag);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        private static void _parseReferrer(Context context, String referrer, String codeTag)
        {
            if (referrer != null && !referrer.isEmpty()) {
                // The tag joins "referrer" and codeTag, so each source keeps its own last-seen
                // value in doIfDiffer and logs under its own event name.
                final String fixedTag = "referrer" + codeTag;
                Utils.doIfDiffer(context, fixedTag, referrer, new Runnable() {
                    @Override
                    public void run()
                    {
                        // Runs only when the referrer differs from the one last stored for this
                        // tag; the parsed pairs, plus utc set to the current time in milliseconds,
                        // are logged under the tag.
                        Map<String, Object> refMap = referrerStringToMap(referrer);
                        refMap.put("utc", System.currentTimeMillis());
                        HQApi.logEvent(fixedTag, refMap);
                    }
                });
            }
        }

        private static <T> void _parseReferrer(
            Context context,
            Map<String, T> referrer,
            String codeTag
        ) {
            if (referrer == null) {
                return;
            }
            // Map.toString prints {k1=v1, k2=v2}; the commas become "&" and the braces are cut off
            // below, giving k1=v1&k2=v2 for the string parser.
            String referrerStrNotFull = referrer.toString().replace(", ", "&");
            final String referrerStr = referrerStrNotFull.substring(1, referrerStrNotFull.length() - 1);
            parseReferrer(context, referrerStr, codeTag);
        }

        private static Map<String, Object> referrerStringToMap(String refStr)
        {
            Map<String, Object> res = new HashMap<>();
            String[] parts = refStr.split("&");
            String[] kv;
            for (String part : parts) {
                // A part without exactly one "=" is dropped, so "a=1&b&c=x=y" gives only {a=1};
                // values stay strings.
                kv = part.split("=");
                if (kv.length == 2) {
                    res.put(kv[0], kv[1]);
                }
            }
            return res;
        }

        public static void parseReferrer(Context context, String referrer, String codeTag)
        {
            if (referrer == null || referrer.isEmpty()) {
                return;
            }
            // On the thread named "main", the work is queued to the pool, so doIfDiffer's
            // synchronous commit and the logging run on a pool thread instead.
            if ("main".equals(Thread.currentThread().getName())) {
                Utils.bg(() -> _parseReferrer(context, referrer, codeTag));
            } else {
                _parseReferrer(context, referrer, codeTag);
            }
        }

        public static <T> void parseReferrer(Context context, Map<String, T> referrer, String codeTag)
        {
            if (referrer == null || referrer.isEmpty()) {
                return;
            }
            // Same dispatch as the string overload; the map is flattened to a string in
            // _parseReferrer.
            if ("main".equals(Thread.currentThread().getName())) {
                Utils.bg(
                    new Runnable() {
                        @Override
                        public void run()
                        {
                            _parseReferrer(context, referrer, codeTag);
                        }
                    }
                );
            } else {
                _parseReferrer(context, referrer, codeTag);
            }
        }

        /**
         * Runs {@code task} only if more than {@code interval} millis passed since its last run
         * @param taskName key under which the last run time is kept in memory
         * @param interval how often this task should be performed in millis
         * @param task task to run
         */
        public static void limit(String taskName, long interval, Runnable task)
        {
            long currentTime = System.currentTimeMillis();
            Long lastRunTimestampOrNull = lastRunTimeMap.get(taskName);
            long lastRunTimestamp = lastRunTimestampOrNull == null ? 0 : lastRunTimestampOrNull;
            // The comparison is strict. A task's first call always runs, because a missing entry
            // counts as 0. Example: with interval 1000 and a last run at 5000, a call at 6000 is
            // ignored and one at 6001 runs.
            if (currentTime - lastRunTimestamp > interval) {
                ld(String.format("Performing task for %s", taskName));
                task.run();
                // The time is stored only after task returns, so a task that throws is not
                // recorded and runs again on the next call.
                lastRunTimeMap.put(taskName, currentTime);
            } else {
                ld(String.format("Task '%s' ignored: %d < %d", taskName, currentTime - lastRunTimestamp, interval));
            }
        }
    }
