/*
 * Unit checks of Utils helpers: when retryIOOnException retries or gives up, how getJsonFromMap
 * joins raw values, how the doOnce, doIfDiffer and limit gates run their tasks, which entries
 * jsonObjectToMap keeps, and when parseReferrer logs.
 */
package io.teldano.hq_core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.teldano.hq_core.HQSdkServerException;
import io.teldano.hq_core.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class UtilsTest extends SdkTestBase {

    @Test
    public void retryStopsOnServerErrorsAndRetriesTheRest() throws Throwable {
        final int[] runs = {0, 0};
        // The task fails twice with IOException and succeeds on its third run, and the callback
        // counts 2, one for each retry.
        Utils.retryIOOnException(5, 1, 2, 2, () -> runs[1]++, false, () -> {
            if (++runs[0] < 3) {
                throw new IOException("down");
            }
        });
        assertEquals(3, runs[0]);
        assertEquals(2, runs[1]);

        runs[0] = 0;
        // An HQSdkServerException is not retried: the task runs once and the exception propagates.
        assertThrows(HQSdkServerException.class, () -> Utils.retryIOOnException(5, 1, 2, 2, null, false, () -> {
            runs[0]++;
            throw new HQSdkServerException("403");
        }));
        assertEquals(1, runs[0]);

        runs[0] = 0;
        // With a first argument of 2 the task runs 3 times, and true swallows the last IOException
        // instead of throwing it.
        Utils.retryIOOnException(2, 1, 2, 2, null, true, () -> {
            runs[0]++;
            throw new IOException("down");
        });
        assertEquals(3, runs[0]);
        // With a first argument of 0 the task runs once, taking runs from 3 to 4, and the
        // IOException propagates.
        assertThrows(IOException.class, () -> Utils.retryIOOnException(0, 1, 2, 2, null, false, () -> {
            runs[0]++;
            throw new IOException("down");
        }));
        assertEquals(4, runs[0]);
    }

    @Test
    public void jsonFromMapJoinsRawValues() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        map.put("a", Arrays.asList("\"x\"", "1"));
        map.put("b", Collections.emptyList());
        // Values are joined raw, not quoted: "\"x\"" stays a JSON string, "1" becomes a number,
        // and no outer braces are added.
        assertEquals("\"a\":[\"x\",1],\"b\":[]", Utils.getJsonFromMap(map));
        // null gives ["invalid"], while an empty map gives an empty string.
        assertEquals("[\"invalid\"]", Utils.getJsonFromMap(null));
        assertEquals("", Utils.getJsonFromMap(new HashMap<>()));
    }

    @Test
    public void onceDifferAndLimitGateTheirTasks() {
        List<String> runs = new ArrayList<>();
        // doOnce runs once per tag; doIfDiffer runs whenever its value differs from the last one
        // stored under its tag, which is kept apart from doOnce's; limit skips a second run within
        // 60 s.
        Utils.doOnce(app, "tag", () -> runs.add("once"));
        Utils.doOnce(app, "tag", () -> runs.add("once"));
        Utils.doIfDiffer(app, "tag", "a", () -> runs.add("a"));
        Utils.doIfDiffer(app, "tag", "a", () -> runs.add("a"));
        Utils.doIfDiffer(app, "tag", "b", () -> runs.add("b"));
        Utils.limit("task", 60_000, () -> runs.add("limit"));
        Utils.limit("task", 60_000, () -> runs.add("limit"));
        // A task that throws is not recorded as run, so the next limit call with the same key runs
        // at once.
        assertThrows(IllegalStateException.class, () -> Utils.limit("failing", 60_000, () -> {
            throw new IllegalStateException();
        }));
        Utils.limit("failing", 60_000, () -> runs.add("again"));
        assertEquals(Arrays.asList("once", "a", "b", "limit", "again"), runs);
    }

    @Test
    public void jsonObjectToMapKeepsBranchKeysWithValues() throws Throwable {
        // Of the four entries only identity and appLink survive: userURL, holding bnc_no_value,
        // and other are left out, while JSONObject.NULL passes through unchanged.
        JSONObject params = new JSONObject().put("identity", "player").put("userURL", "bnc_no_value")
                .put("appLink", JSONObject.NULL).put("other", "x");
        Map<String, Object> map = Utils.jsonObjectToMap(params);
        assertEquals(2, map.size());
        assertEquals("player", map.get("identity"));
        assertEquals(JSONObject.NULL, map.get("appLink"));
        assertTrue(Utils.jsonObjectToMap(null).isEmpty());
    }

    @Test
    public void referrersAreParsedAndLoggedOncePerValue() throws Exception {
        init(API_KEY);
        // "a=1&flag&b=x=y&a=2" yields only a="2", since the later a wins and flag and b=x=y add
        // nothing. The identical second call logs nothing, the map form logs k=v under
        // referrer_t2, and a=3 differs, so it logs again.
        Utils.parseReferrer(app, "a=1&flag&b=x=y&a=2", "_t1");
        Utils.parseReferrer(app, "a=1&flag&b=x=y&a=2", "_t1");
        Utils.parseReferrer(app, Collections.singletonMap("k", "v"), "_t2");
        Utils.parseReferrer(app, "a=3", "_t1");
        await(() -> events("referrer_t1").size() == 2 && events("referrer_t2").size() == 1);
        String values = events("referrer_t1").get(0).data + " " + events("referrer_t1").get(1).data;
        assertTrue(values.matches("\\{\"a\":\"[23]\",\"utc\":\\d+} \\{\"a\":\"[23]\",\"utc\":\\d+}"));
        assertTrue(values.contains("\"2\"") && values.contains("\"3\""));
        assertEquals("v", awaitEvent("referrer_t2").get("k"));
        // The pause makes sure the duplicate call does not add a third event late.
        Thread.sleep(300);
        assertEquals(2, events("referrer_t1").size());
    }
}
