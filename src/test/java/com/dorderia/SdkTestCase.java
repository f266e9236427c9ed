/*
 * Base class for the SDK tests, run under Robolectric. Before each test it waits for the SDK's
 * threads and clears their static singletons by reflection. After each test it waits again, closes
 * the local server and clears the dorderia.endpoint property. Helpers start the server on a JSON
 * data file in a temporary folder, initialize the SDK against it, read back the requests and
 * events the server got and the events still stored, and simulate a process restart. The SDK works
 * asynchronously, so most helpers call drain before reading any state.
 */
package com.dorderia;

import android.app.Application;

import com.dorderia.stubs.ServerStandIn;
import com.dorderia.tracking.EventStore;
import com.dorderia.tracking.TaskQueue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorderia.utils.DeviceUuid;

import static org.junit.Assert.assertTrue;

/**
 * Each test starts from a new application: the SDK's singletons, which outlive a Robolectric
 * test, are cleared before it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /**
     * serverData accepts only SECRET, so initializing with any other secret is refused.
     */
    protected static final String MUNCHKIN_ID = "munchkin";
    protected static final String SECRET = "secret";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;
    protected ServerStandIn server;
    /**
     * Set by startServer; writeData writes to this file, so it needs startServer to have run
     * first.
     */
    protected File dataFile;

    @Before
    public void resetSdk() throws Exception {
        // Draining before clearing keeps tasks left from the previous test from running against
        // singletons that are being removed.
        drain();
        // Each cleared field is static, so the next getInstance call in a test builds a new
        // object.
        clear(Dorderia.class, "instance");
        clear(com.dorderia.tracking.EventReporter.class, "instance");
        clear(EventStore.class, "instance");
        clear(EventStore.class, "helperInstance");
        clear(com.dorderia.events.EventStore.class, "instance");
        clear(com.dorderia.events.EventStore.class, "sharedHelper");
        clear(DeviceUuid.class, "cachedUuid");
        clear(DeviceUuid.class, "cachedTestUuid");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void finishTasks() throws Exception {
        // Queued uploads finish while the server is still open, before it is closed.
        drain();
        if (server != null) {
            server.close();
        }
        // The endpoint is a JVM-wide property, so clearing it keeps one test's server address out
        // of the next.
        System.clearProperty("dorderia.endpoint");
    }

    /**
     * Starts the server stand-in on the given data, with the SDK's endpoint pointed at it.
     */
    protected ServerStandIn startServer(JSONObject data) throws Exception {
        dataFile = new File(folder.getRoot(), "server-data.json");
        writeData(data);
        server = new ServerStandIn(dataFile);
        System.setProperty("dorderia.endpoint", server.getEndpoint());
        return server;
    }

    protected void writeData(JSONObject data) throws Exception {
        // Overwrites the whole file with the JSON text encoded as UTF-8.
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Server data that accepts SECRET, with the given config.
     */
    protected static JSONObject serverData(JSONObject config) throws Exception {
        return new JSONObject().put("secret", SECRET).put("config", config);
    }

    /**
     * Starts the stand-in and initializes the SDK against it, as an app does at start.
     */
    protected Dorderia initializedSdk(JSONObject config) throws Exception {
        startServer(serverData(config));
        Dorderia sdk = Dorderia.getInstance(app);
        sdk.initializeSDK(MUNCHKIN_ID, SECRET);
        drain();
        return sdk;
    }

    /**
     * The requests that the stand-in received whose path starts with the given one.
     */
    protected List<ServerStandIn.Request> requestsTo(String path) {
        List<ServerStandIn.Request> found = new ArrayList<>();
        for (ServerStandIn.Request request : server.getRequests()) {
            // Matching is by prefix, so "/api/v1/sync/" also counts "/api/v1/sync/secret".
            if (request.path.startsWith(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * The events that the stand-in received of the given type.
     */
    protected List<JSONObject> receivedEvents(String eventType) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.getEvents()) {
            // Events without an event_type never match and are skipped.
            if (eventType.equals(event.optString("event_type"))) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * As if the app's process had ended: the SDK's singletons go, its stored data stays.
     */
    protected void restartProcess() throws Exception {
        drain();
        // Unlike resetSdk, this removes only these two singletons, so the event stores and saved
        // values carry over to the next initializeSDK.
        clear(Dorderia.class, "instance");
        clear(com.dorderia.tracking.EventReporter.class, "instance");
    }

    protected static void clear(Class<?> owner, String name) throws Exception {
        // getDeclaredField throws when the class has no such field, so a missing field fails the
        // test here. set(null, null) works only for static fields.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Waits until the SDK's three threads have run what was queued, including what their tasks
     * queue on each other.
     */
    protected static void drain() throws InterruptedException {
        // Each round queues a marker on every thread and waits until all three have run. A task
        // that one thread queues on another after that thread's marker has run is then caught by
        // the next round, provided each thread runs its tasks in the order they were queued.
        for (int round = 0; round < 3; round++) {
            final CountDownLatch done = new CountDownLatch(3);
            Runnable countDown = new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            };
            TaskQueue.runOnEventThread(countDown);
            TaskQueue.runOnReportThread(countDown);
            TaskQueue.runOnInAppThread(countDown);
            // If any thread stays busy for 30 seconds in a round, the test fails instead of
            // hanging.
            assertTrue(done.await(30, TimeUnit.SECONDS));
        }
    }

    /**
     * The events waiting in the SDK's store, oldest first.
     */
    protected List<JSONObject> storedEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Pending events are JSON objects separated by newlines. Blank pieces are skipped,
        // including the single empty piece that an empty store splits into.
        String data = EventStore.getInstance(app).getPendingEvents().data;
        for (String line : data.split("\n")) {
            if (!line.isEmpty()) {
                events.add(new JSONObject(line));
            }
        }
        return events;
    }
}
