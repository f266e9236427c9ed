package com.dorderia.example;

import com.dorderia.stubs.ServerStandIn;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the server stand-in on stubs/server-data.json, runs ExampleActivity in Robolectric as its
 * host, and prints the events that the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        try (ServerStandIn server = new ServerStandIn(new File("stubs/server-data.json"))) {
            System.setProperty("dorderia.endpoint", server.getEndpoint());

            Robolectric.buildActivity(ExampleActivity.class).setup();

            // Polls every 100 ms for at most 30000 ms; running out of time does not fail the test,
            // it only prints what arrived.
            long deadline = System.currentTimeMillis() + 30000;
            while (!received(server, "Bought Shoes") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            System.out.println("The server stand-in received:");
            for (JSONObject event : server.getEvents()) {
                System.out.println(event.toString(2));
            }
        }
    }

    private static boolean received(ServerStandIn server, String action) {
        for (JSONObject event : server.getEvents()) {
            if (action.equals(event.optString("name"))) {
                return true;
            }
        }
        return false;
    }
}
