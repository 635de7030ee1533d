package io.teldano.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.teldano.hq_core.HQSdk;
import io.teldano.hq_unity.HqmUnity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays a Unity game's part: calls HqmUnity's entry points in order against the backend that
 * -Dhq.baseUrl names (the stand-in in stubs/, started with the API key "demo-key") and prints what
 * comes back. Android is played by Robolectric; see the README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /** Lets the SDK's background work and its answers on the main thread run for a while. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        HqmUnity.init(context, "demo-key", true);
        settle();
        HqmUnity.start(context);
        System.out.println("getUuid: " + HqmUnity.getUuid());

        HqmUnity.logEvent("level_up", "7");
        Map<String, String> settings = new HashMap<>();
        settings.put("sound", "off");
        HqmUnity.logEvent("settings", settings);
        HqmUnity.tutorialStep("intro", "done");
        HqmUnity.inAppPurchase(199, "EUR", "gems");
        HqmUnity.subscriptionPurchase(499, "USD", "vip", "monthly");
        HqmUnity.requestUserData("user-hash");
        HqmUnity.deleteUserData();
        settle();
        System.out.println("getGroupIdList: " + Arrays.toString(HqmUnity.getGroupIdList(context)));
        System.out.println("getGroupNameList: " + Arrays.toString(HqmUnity.getGroupNameList(context)));

        HqmUnity.trackSegments(true);
        HqmUnity.trackSegments(true, "AF");
        settle();
        System.out.println("done: uuid " + HQSdk.getUuid());
    }
}
