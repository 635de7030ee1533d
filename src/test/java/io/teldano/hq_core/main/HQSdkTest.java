/*
 * Exercises the SDK end to end against the loopback backend that SdkTestBase starts. Covered are
 * registration and its refusal, events travelling from the local table to the backend and out of
 * the table, user groups and predefined segments derived from the backend's rules, when telemetry
 * is sent, and the error answers given before a usable init. Waiting goes through await, which
 * idles the main looper so that callbacks posted there get delivered.
 */
package io.teldano.hq_core.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.NetworkErrorException;

import io.teldano.hq_core.HQSdk;
import io.teldano.hq_core.HQSdkServerException;
import io.teldano.hq_core.Props;
import io.teldano.hq_core.Utils;
import io.teldano.hq_core.models.SegmentData;
import io.teldano.hq_core.models.UserGroup;
import io.teldano.hq_unity.HqmUnity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HQSdkTest extends SdkTestBase {

    @Test
    public void initRegistersAndAnUnknownKeyIsRefused() throws Exception {
        assertNull(init(API_KEY));
        assertTrue(HQApi.isReady);
        assertEquals(API_KEY, HQApi.getApiKey(app));
        // A successful init leaves a 32-character secret stored under Props.API_SECRET.
        assertEquals(32, Utils.getSP(app).getString(Props.API_SECRET, "").length());
        assertEquals(app.getPackageName(), Utils.hqmHeaders.get(Props.PACKAGE_ID_KEY));

        // Clears the secret, the NetworkHelper singleton and the ready flag left by the first
        // init, so the second init starts from the same state as the first.
        Utils.getSP(app).edit().remove(Props.API_SECRET).commit();
        NetworkHelper.instance = null;
        HQApi.isReady = false;
        Throwable error = init("unknown-key");
        // The backend accepts only API_KEY, so "unknown-key" ends in an HQSdkServerException whose
        // message holds 403, and isReady stays false.
        assertTrue(error instanceof HQSdkServerException);
        assertTrue(error.getMessage().contains("403"));
        assertTrue(!HQApi.isReady);
    }

    @Test
    public void customEventsReachTheBackendAndLeaveTheTable() throws Exception {
        init(API_KEY);
        Map<String, String> settings = new HashMap<>();
        settings.put("sound", "off");
        // One event goes in through HQSdk with a string value and one through HqmUnity with a map;
        // they arrive as data "7" and as an object with sound=off.
        HQSdk.logEvent("level", "7");
        HqmUnity.logEvent("settings", settings);
        await(() -> !events("level").isEmpty());
        assertEquals("7", events("level").get(0).data.getAsString());
        assertEquals("off", awaitEvent("settings").get("sound"));
        assertEquals(HQSdk.getUuid(), backend.events.get(0).uuid);
        // Rows are removed from the local table once their upload succeeds, so the count drops to
        // zero.
        await(() -> storedEvents() == 0);
    }

    @Test
    public void eventsRefusedBySiloStayAndGoOnTheNextUpload() throws Exception {
        init(API_KEY);
        // While refuseSilo is set, uploads are rejected and the event stays in the table; the 300
        // ms pause shows that it is not dropped later either.
        backend.refuseSilo = true;
        HQSdk.logEvent("first", "1");
        await(() -> storedEvents() == 1);
        Thread.sleep(300);
        assertEquals(1, storedEvents());
        // Once uploads are accepted again, the next upload carries both the kept "first" event and
        // the new "second" one, and afterwards both rows are gone.
        backend.refuseSilo = false;
        HQSdk.logEvent("second", "2");
        await(() -> events("first").size() == 1 && events("second").size() == 1);
        await(() -> storedEvents() == 0);
    }

    @Test
    public void namedEventsCarryTheirFields() throws Exception {
        init(API_KEY);
        HqmUnity.tutorialStep("intro", "done");
        HqmUnity.inAppPurchase(199, "EUR", "gems");
        HqmUnity.subscriptionPurchase(499, "USD", "vip", "sub-1");
        HqmUnity.requestUserData("hash-1");
        HqmUnity.deleteUserData();
        Map<String, Object> tutorial = awaitEvent("tutorial_step");
        assertEquals("intro", tutorial.get("name"));
        assertEquals("done", tutorial.get("data"));
        assertNotNull(tutorial.get("utc"));
        Map<String, Object> purchase = awaitEvent("in_app_purchase");
        // The revenue 199 comes back as 199.0 because Gson reads every JSON number in an untyped
        // Map as a Double.
        assertEquals(199.0, purchase.get("revenue"));
        assertEquals("EUR", purchase.get("currency"));
        assertEquals("gems", purchase.get("item_id"));
        Map<String, Object> subscription = awaitEvent("subscription_purchase");
        assertEquals("USD", subscription.get("currency"));
        assertEquals("sub-1", subscription.get("subscription_id"));
        assertEquals("hash-1", awaitEvent(Props.USER_DATA_REQUEST).get("hash"));
        assertNotNull(awaitEvent(Props.USER_DATA_DELETION_REQUEST).get("utc"));
    }

    @Test
    public void userGroupsComeFromTheSentEvents() throws Exception {
        init(API_KEY);
        // RULES maps tutorial_step to id 7 named Tutorial, so after this one event the synchronous
        // query returns exactly that single group.
        HQSdk.tutorialStep("intro", "done");
        awaitEvent("tutorial_step");
        List<UserGroup> groups = HQSdk.getUserGroupsSync(app);
        assertEquals(1, groups.size());
        assertEquals("7", groups.get(0).segment_id);
        assertEquals("Tutorial", groups.get(0).segment_name);
        // HqmUnity exposes the same groups as parallel arrays of ids and names.
        assertArrayEquals(new String[]{"7"}, HqmUnity.getGroupIdList(app));
        assertArrayEquals(new String[]{"Tutorial"}, HqmUnity.getGroupNameList(app));

        final List<Object> answers = new ArrayList<>();
        HQSdk.getUserGroups(app, collect(answers));
        await(() -> !answers.isEmpty());
        assertEquals("Tutorial", ((List<UserGroup>) answers.get(0)).get(0).segment_name);

        // With the backend stopped, the synchronous call returns null and the Unity id list falls
        // back to one empty string.
        backend.stop();
        assertNull(HQSdk.getUserGroupsSync(app));
        assertArrayEquals(new String[]{""}, HqmUnity.getGroupIdList(app));
    }

    @Test
    public void predefinedSegmentsAreSavedAsManual() throws Exception {
        init(API_KEY);
        // in_app_purchase matches the rule with id 9 and code payer; fetching predefined segments
        // also saves them to the backend under tracker "manual".
        HQSdk.inAppPurchase(1, "EUR", "coin");
        awaitEvent("in_app_purchase");
        final List<Object> answers = new ArrayList<>();
        HQSdk.getPredefinedSegments(app, collect(answers));
        await(() -> !answers.isEmpty() && !backend.segmentsSaved.isEmpty());
        assertEquals("payer", ((List<SegmentData>) answers.get(0)).get(0).getSegmentCode());
        assertEquals("manual", backend.segmentsSaved.get(0).get("tracker").getAsString());
        assertEquals("9", backend.segmentsSaved.get(0).getAsJsonArray("segment_ids").get(0).getAsString());
    }

    @Test
    public void telemetryReachesTheBackendOnlyAfterInit() throws Exception {
        // A report made before init never arrives: after init, exactly one report, the later one,
        // reaches the backend.
        TelemetryManager.report("Tag", "before", "init");
        init(API_KEY);
        TelemetryManager.report("Tag", "name", "message");
        await(() -> !backend.reports.isEmpty());
        assertEquals("name", backend.reports.get(0).get("name").getAsString());
        assertEquals("message", backend.reports.get(0).get("message").getAsString());
        assertEquals(1, backend.reports.size());
    }

    @Test
    public void groupsAndSegmentsAnswerWithAnErrorWithoutUuidOrSecret() throws Exception {
        // Before any init there is no uuid or secret, so both calls answer through onError with a
        // NetworkErrorException.
        final List<Object> answers = new ArrayList<>();
        HQSdk.getPredefinedSegments(app, collect(answers));
        HQSdk.getUserGroups(app, collect(answers));
        await(() -> answers.size() == 2);
        assertTrue(answers.get(0) instanceof NetworkErrorException);
        assertTrue(answers.get(1) instanceof NetworkErrorException);

        // After an init the server refuses, getUserGroups still answers with a
        // NetworkErrorException.
        init("unknown-key");
        HQSdk.getUserGroups(app, collect(answers));
        await(() -> answers.size() == 3);
        assertTrue(answers.get(2) instanceof NetworkErrorException);
    }
}
