/*
 * Reports an action with metadata on an SDK that was never initialized and has no server, then
 * reads the SDK's event store. An init event with the device state comes first, followed by the
 * checkpoint. The action type set through DorderiaActionMetaData appears in the metadata under the
 * key Action Type.
 */
package com.dorderia;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import dorderia.utils.DorderiaUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportActionTest extends SdkTestCase {

    @Test
    public void reportActionStoresCheckpointAfterDeviceState() throws Exception {
        // getInstance alone, without initializeSDK, is enough for reported actions to be stored.
        Dorderia.getInstance(app);
        DorderiaActionMetaData metaData = new DorderiaActionMetaData();
        metaData.setActionType("purchase");

        Dorderia.reportAction("bought", metaData);
        drain();

        List<JSONObject> events = storedEvents();
        // No server was started, so nothing is uploaded and both events stay in the store in
        // order.
        assertEquals(2, events.size());
        assertEquals("init", events.get(0).getString("event_type"));
        JSONObject deviceState = events.get(0).getJSONObject("device_state");
        assertTrue(deviceState.has("software"));
        assertTrue(deviceState.getJSONObject("network_info").getBoolean("availability"));
        assertTrue(DorderiaUtils.getNetworkInfo(app).getBoolean("availability"));
        JSONObject checkpoint = events.get(1);
        assertEquals("checkpoint", checkpoint.getString("event_type"));
        assertEquals("bought", checkpoint.getString("name"));
        assertEquals("custom", checkpoint.getString("type"));
        assertEquals("purchase", checkpoint.getJSONObject("metadata").getString("Action Type"));
    }
}
