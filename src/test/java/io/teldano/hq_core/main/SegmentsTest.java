/*
 * Checks that segment tracking sends each segment code to the Firebase and AppsFlyer shadows at
 * most once, while tracking calls still save segments to the backend. savedTrackers joins the
 * tracker of every saved record with spaces.
 */
package io.teldano.hq_core.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.teldano.hq_core.HQSdk;
import io.teldano.hq_unity.HqmUnity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = {VendorShadows.ShadowFirebaseAnalytics.class, VendorShadows.ShadowAppsFlyer.class})
public class SegmentsTest extends SdkTestBase {

    private String savedTrackers() {
        StringBuilder trackers = new StringBuilder();
        backend.segmentsSaved.forEach(saved -> trackers.append(saved.get("tracker").getAsString()).append(' '));
        return trackers.toString().trim();
    }

    @Test
    public void segmentsReachFirebaseAndAppsFlyerOncePerCode() throws Exception {
        VendorShadows.logged.clear();
        // Tracking switched on before init and off again right after means nothing is saved when
        // the event arrives.
        HQSdk.trackSegments(true);
        init(API_KEY);
        HQSdk.trackSegments(false);
        HQSdk.tutorialStep("intro", "done");
        awaitEvent("tutorial_step");
        assertEquals("", savedTrackers());

        HQSdk.trackSegments(true);
        HqmUnity.trackSegments(true, "AF");
        await(() -> VendorShadows.logged.size() == 2 && backend.segmentsSaved.size() == 2);
        // Each vendor receives the code with an hq_ prefix together with id 7 from RULES.
        assertEquals(Arrays.asList("AF hq_tutor 7", "FB hq_tutor 7"), VendorShadows.logged.stream().sorted().toList());

        // The first FB call is rate-limited and saves nothing; after clearLimits the second call
        // makes the third save, yet the FB shadow logs nothing new because hq_tutor was already
        // sent.
        HqmUnity.trackSegments(true, "FB");
        SdkTestBase.clearLimits();
        HqmUnity.trackSegments(true, "FB");
        await(() -> backend.segmentsSaved.size() == 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, VendorShadows.logged.size());
        assertEquals(3, backend.segmentsSaved.size());
    }
}
