/*
 * Checks that HqmUnity.start and HQSdk.start collect the attribution referrer and device id of
 * each vendor and log one event per source. It also checks that FBAppLinkManager.log records both
 * the link on the launch intent and the deferred link. The @Before method supplies every source:
 * the vendor shadows, the shared-preference files some vendors keep, an advertising-id binder, and
 * a Play Store package exposing the install-referrer service. One test shows that a vendor that
 * throws costs only its own events plus a telemetry report.
 */
package io.teldano.hq_core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.kochava.base.Tracker;

import io.teldano.hq_core.HQSdk;
import io.teldano.hq_core.managers.FBAppLinkManager;
import io.teldano.hq_unity.HqmUnity;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(shadows = {VendorShadows.ShadowFirebaseAnalytics.class, VendorShadows.ShadowAppsFlyer.class,
        VendorShadows.ShadowAdjust.class, VendorShadows.ShadowAppLinkData.class})
public class ReferrerTest extends SdkTestBase {

    /** Plays the vendors, Play services and the Play Store, each with what it would deliver. */
    @Before
    public void playVendors() throws Exception {
        // fails is static and outlives any test that sets it, so it is reset before each test.
        VendorShadows.ShadowAdjust.fails = false;
        VendorShadows.ShadowAppsFlyer.conversionData = Collections.singletonMap("media_source", "afnet");
        // These preference files and keys feed the referrer_br, branch_id, referrer_tj,
        // referrer_ko, ko_ref and kochava_id events checked below.
        app.getSharedPreferences("branch_referral_shared_pref", 0).edit()
                .putString("bnc_link_click_id", "click-1").putString("bnc_identity_id", "branch-id").commit();
        app.getSharedPreferences("tenjinInstallPreferences", 0).edit().putString("tenjinReferenceId", "tj-ref").commit();
        app.getSharedPreferences("kochava_tracker", 0).edit().putString("attribution", "network=kochava")
                .putString("device_id", "ko-device").putString("install_referrer", "{\"referrer\":\"ko=1\",\"status\":\"ok\"}").commit();
        Tracker.configure(new Tracker.Configuration(app));

        // Routes the advertising-id bind intent to a binder that answers any call with no
        // exception and the string gaid-1, which start logs as aid in HQM_AID.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        // enforceInterface checks the interface token the caller wrote and throws
                        // on a mismatch, so only a correctly built request gets the answer.
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        reply.writeNoException();
                        reply.writeString("gaid-1");
                        return true;
                    }
                });

        // Installs a Play Store package so the install-referrer client finds a store to bind to.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        // The referrer service has to be both registered and resolvable by its bind action before
        // the bind intent can be routed to the stub below.
        ComponentName referrerService = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(referrerService);
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(referrerService);
        shadowOf(app.getPackageManager()).addIntentFilterForService(referrerService, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, referrerService, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle referrer = new Bundle();
                referrer.putString("install_referrer", "utm_source=google&utm_medium=cpc");
                return referrer;
            }
        });
    }

    @Test
    public void startLogsEachVendorsReferrer() throws Exception {
        init(API_KEY);
        HqmUnity.start(app);
        // parseReferrer splits the Play referrer on & and =, and the "_gp" suffix turns into the
        // event key referrer_gp.
        Map<String, Object> google = awaitEvent("referrer_gp");
        assertEquals("google", google.get("utm_source"));
        assertEquals("cpc", google.get("utm_medium"));
        assertEquals("afnet", awaitEvent("referrer_af").get("media_source"));
        assertEquals("spring", awaitEvent("referrer_aj").get("campaign"));
        assertEquals("click-1", awaitEvent("referrer_br").get("linkClickID"));
        assertEquals("kochava", awaitEvent("referrer_ko").get("network"));
        // Besides referrer_ko, the stored install_referrer JSON is logged under ko_ref with its
        // referrer field.
        assertEquals("ko=1", awaitEvent("ko_ref").get("referrer"));
        assertEquals("tj-ref", awaitEvent("referrer_tj").get("tenjinReferenceId"));
    }

    @Test
    public void startSavesEachDeviceId() throws Exception {
        init(API_KEY);
        HQSdk.start(app);
        assertEquals("gaid-1", awaitEvent("HQM_AID").get("aid"));
        Map<String, Object> firebase = awaitEvent("FB_SWSDK_USER_ID");
        assertEquals("app-instance-id", firebase.get("fbaid"));
        assertEquals("firebase-instance-id", firebase.get("fbiid"));
        // No fixed value is set for this id, so the test only checks that it is non-empty.
        assertFalse(awaitEvent("appsflyer_id").get("id").toString().isEmpty());
        assertEquals("adjust-adid", awaitEvent("adjust_id").get("id"));
        assertEquals("branch-id", awaitEvent("branch_id").get("id"));
        assertEquals("ko-device", awaitEvent("kochava_id").get("id"));
    }

    @Test
    public void aVendorThatThrowsStopsNoneOfTheOthers() throws Exception {
        // With the Adjust shadow failing, start still has to log the other vendors' events and
        // report the failure under type AJTracker.
        VendorShadows.ShadowAdjust.fails = true;
        init(API_KEY);
        HQSdk.start(app);
        awaitEvent("referrer_br");
        awaitEvent("branch_id");
        await(() -> backend.reports.stream().anyMatch(report -> report.get("type").getAsString().equals("AJTracker")));
        // Neither Adjust event reaches the backend.
        assertEquals(0, events("referrer_aj").size() + events("adjust_id").size());
    }

    @Test
    public void appLinksFromTheIntentAndTheDeferredLinkAreLogged() throws Exception {
        init(API_KEY);
        // The deferred link is set on the shadow and the launch link travels on the activity's
        // intent; log has to produce one event for each.
        VendorShadows.ShadowAppLinkData.deferred = appLink("https://example.com/deferred");
        Activity activity = Robolectric.buildActivity(Activity.class, appLink("https://example.com/launch")).get();
        FBAppLinkManager.log(activity);
        await(() -> events("fb_app_link").size() == 2);
        // The two events are concatenated because they may arrive in either order.
        String targets = events("fb_app_link").get(0).data.toString() + events("fb_app_link").get(1).data;
        assertTrue(targets.contains("\"target_url\":\"https://example.com/launch\""));
        assertTrue(targets.contains("\"target_url\":\"https://example.com/deferred\""));
        // The nested extras come out flattened with an extra_ prefix, so promo becomes
        // extra_promo.
        assertTrue(targets.contains("\"extra_promo\":\"spring\""));
    }

    // Builds a VIEW intent carrying an al_applink_data bundle with target_url and an extras bundle
    // holding promo=spring.
    private static Intent appLink(String target) {
        Bundle extras = new Bundle();
        extras.putString("promo", "spring");
        Bundle link = new Bundle();
        link.putString("target_url", target);
        link.putBundle("extras", extras);
        return new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", link);
    }
}
