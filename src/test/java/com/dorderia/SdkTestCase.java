package com.dorderia;

import android.app.Application;

import com.dorderia.tracking.EventStore;
import com.dorderia.tracking.TaskQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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

    protected Application app;

    @Before
    public void resetSdk() throws Exception {
        drain();
        clear(Dorderia.class, "instance");
        clear(com.dorderia.tracking.EventReporter.class, "instance");
        clear(EventStore.class, "instance");
        clear(EventStore.class, "helperInstance");
        clear(DeviceUuid.class, "cachedUuid");
        clear(DeviceUuid.class, "cachedTestUuid");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void finishTasks() throws Exception {
        drain();
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Waits until the SDK's three threads have run what was queued, including what their tasks
     * queue on each other.
     */
    protected static void drain() throws InterruptedException {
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
            assertTrue(done.await(30, TimeUnit.SECONDS));
        }
    }

    /**
     * The events waiting in the SDK's store, oldest first.
     */
    protected List<JSONObject> storedEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        String data = EventStore.getInstance(app).getPendingEvents().data;
        for (String line : data.split("\n")) {
            if (!line.isEmpty()) {
                events.add(new JSONObject(line));
            }
        }
        return events;
    }
}
