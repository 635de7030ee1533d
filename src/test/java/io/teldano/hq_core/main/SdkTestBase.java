/*
 * Shared setup and helpers for the SDK tests under Robolectric. Before each test a BackendStub is
 * started on a loopback port it picks, the SDK is pointed at it through the hq.baseUrl system
 * property, and static singletons, flags and Utils.limit memory are cleared so that nothing
 * carries over between tests. After each test the backend stops. The helpers wait by idling the
 * main looper, turn callbacks into list entries, and read events from the backend or rows from the
 * local table.
 */
package io.teldano.hq_core.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.teldano.backend.BackendStub;
import io.teldano.hq_core.HQSdk;
import io.teldano.hq_core.Props;
import io.teldano.hq_core.Utils;
import io.teldano.hq_core.interfaces.HQCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh SDK and its own backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String API_KEY = "test-key";
    /**
     * Rules have the form event=id:code:name; tutorial_step yields group 7 "Tutorial" and
     * in_app_purchase yields segment code payer.
     */
    static final String RULES = "tutorial_step=7:tutor:Tutorial,in_app_purchase=9:payer:Payers";
    protected Application app;
    protected BackendStub backend;

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the stub choose its port, and only API_KEY is accepted.
        backend = new BackendStub(0, Collections.singletonList(API_KEY), RULES);
        System.setProperty("hq.baseUrl", "http://127.0.0.1:" + backend.port() + "/");
        // These statics survive from one test to the next in the same JVM, so each is reset to
        // force a fresh init.
        NetworkHelper.instance = null;
        DB.instance = null;
        HQApi.isReady = false;
        HQApi.context = null;
        clearLimits();
    }

    /** Forgets when Utils.limit last ran each task. */
    static void clearLimits() throws Exception {
        // lastRunTimeMap is private to Utils, so it is reached by reflection; the field is static,
        // which is why get(null) can read it.
        Field lastRuns = Utils.class.getDeclaredField("lastRunTimeMap");
        lastRuns.setAccessible(true);
        ((Map<?, ?>) lastRuns.get(null)).clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Idles the main looper until condition holds, failing after 20 s. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            // The deadline is checked before each idle, so a condition already true on the first
            // call returns without any idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Callbacks the SDK posts to the main looper run only while it is idled, so without
            // this line a condition waiting on them could never come true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A callback that adds its result or its error to answers. */
    protected static <T> HQCallback<T> collect(final List<Object> answers) {
        return new HQCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answers.add(result);
            }

            @Override
            public void onError(Throwable throwable) {
                answers.add(throwable);
            }
        };
    }

    /** Inits the SDK with apiKey and returns the callback's answer: null or the error. */
    protected Throwable init(String apiKey) throws Exception {
        final List<Object> answers = new ArrayList<>();
        HQSdk.init(app, apiKey, false, collect(answers));
        await(() -> !answers.isEmpty());
        // Whatever onSuccess received counts as no error; only a Throwable is returned.
        return answers.get(0) instanceof Throwable ? (Throwable) answers.get(0) : null;
    }

    protected List<BackendStub.Event> events(String key) {
        List<BackendStub.Event> found = new ArrayList<>();
        for (BackendStub.Event event : backend.events) {
            if (event.key.equals(key)) {
                found.add(event);
            }
        }
        return found;
    }

    /** The one event under key, once the backend has it. */
    protected Map<String, Object> awaitEvent(String key) throws Exception {
        await(() -> !events(key).isEmpty());
        // Returns the first event under key, even if more arrive later.
        return Utils.gson.fromJson(events(key).get(0).data, Map.class);
    }

    protected int storedEvents() throws Exception {
        final int[] count = new int[1];
        // The query runs on its own thread, joined before returning, so that it stays off the
        // test's main thread.
        Thread reader = new Thread(() -> count[0] = DB.getInstance(app).siloDao().getEvents(Props.MAX_ENTITIES).size());
        reader.start();
        reader.join();
        return count[0];
    }
}
