/*
 * Tests event upload against the local server. A second action reported soon after the first is
 * held in the store until reportAll. A failed upload leaves events stored. A silent server is
 * given up on within the network timeout. associateLead sends the lead as a user event.
 */
package com.dorderia;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UploadTest extends SdkTestCase {

    @Test
    public void reportAllUploadsWhatTheGapHeldBackAndRemovesIt() throws Exception {
        initializedSdk(new JSONObject());
        Dorderia.reportAction("first", null);
        drain();

        Dorderia.reportAction("second", null);
        drain();
        // Only the first checkpoint arrived; the second was held back and is the only stored
        // event.
        assertEquals(1, receivedEvents("checkpoint").size());
        assertEquals("second", storedEvents().get(0).getString("name"));

        Dorderia.reportAll();
        drain();
        List<JSONObject> checkpoints = receivedEvents("checkpoint");
        assertEquals("second", checkpoints.get(checkpoints.size() - 1).getString("name"));
        // reportAll sends the held event anyway, and the store ends empty once the server accepts
        // it.
        assertTrue(storedEvents().isEmpty());
    }

    @Test
    public void eventsStayWhenTheUploadFails() throws Exception {
        initializedSdk(new JSONObject());
        // Closing the server makes the upload fail, so the event must remain stored.
        server.close();

        Dorderia.reportAction("kept", null);
        drain();

        List<JSONObject> stored = storedEvents();
        assertEquals("kept", stored.get(stored.size() - 1).getString("name"));
    }

    @Test
    public void theNetworkTimeoutBoundsAnUnansweredUpload() throws Exception {
        initializedSdk(new JSONObject());
        // The socket has a backlog of 1 and never accepts, so a connection can be queued but is
        // never answered; only setNetworkTimeout(300) ends the upload.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("dorderia.endpoint", "https://localhost:" + silent.getLocalPort());
            Dorderia.setNetworkTimeout(300);
            long start = System.nanoTime();

            Dorderia.reportAction("slow", null);
            drain();

            // Five seconds is well below the 10 * 1000 that the finally block restores.
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
            List<JSONObject> stored = storedEvents();
            assertEquals("slow", stored.get(stored.size() - 1).getString("name"));
        } finally {
            // setNetworkTimeout is static, so 10 * 1000 is set back rather than leaving 300 in
            // place for later tests.
            Dorderia.setNetworkTimeout(10 * 1000);
        }
    }

    @Test
    public void associateLeadUploadsTheLeadAsAUser() throws Exception {
        Dorderia sdk = initializedSdk(new JSONObject());
        DorderiaLead lead = new DorderiaLead();
        lead.put("email", "lead@example.com");

        sdk.associateLead(lead);
        drain();

        // The lead's fields are nested under user in the uploaded event of type user.
        assertEquals("lead@example.com", receivedEvents("user").get(0).getJSONObject("user").getString("email"));
    }
}
