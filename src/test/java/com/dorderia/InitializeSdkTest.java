/*
 * Checks initializeSDK against the local server. The cases are a first sync with the given config,
 * refusal of a wrong secret, a blocked build that stays refused after a restart, and whether a
 * restart with the same or a changed munchkin id syncs again. Each test reads the outcome from
 * request counts and from values the SDK saved through DorderiaUtils.
 */
package com.dorderia;

import org.json.JSONObject;
import org.junit.Test;

import dorderia.utils.DorderiaUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InitializeSdkTest extends SdkTestCase {

    @Test
    public void initializeSdkSyncsAndKeepsTheSecret() throws Exception {
        initializedSdk(new JSONObject().put("syncTimeOut", 600));

        assertTrue(Dorderia.isSDKInitalized());
        assertEquals(1, requestsTo("/api/v1/sync/" + SECRET).size());
        // With no earlier sync, lst goes out as "0". The saved syncTimeOut then matches the 600
        // from the server config.
        assertEquals("0", requestsTo("/api/v1/sync/").get(0).query.get("lst"));
        assertEquals(SECRET, DorderiaUtils.loadString(app, "mkto.secretkey"));
        assertEquals(600, DorderiaUtils.loadLong(app, "mkto.syncTimeOut", 0));
    }

    @Test
    public void aSecretTheServerRefusesLeavesTheSdkUninitialized() throws Exception {
        startServer(serverData(new JSONObject()));

        Dorderia.getInstance(app).initializeSDK(MUNCHKIN_ID, "wrong");
        drain();

        assertFalse(Dorderia.isSDKInitalized());
        assertEquals("", DorderiaUtils.loadString(app, "mkto.secretkey"));
    }

    @Test
    public void aBuildTheServerBlocksIsRefusedAtTheNextStart() throws Exception {
        startServer(serverData(new JSONObject()).put("blocked", true));
        Dorderia.getInstance(app).initializeSDK(MUNCHKIN_ID, SECRET);
        drain();

        restartProcess();
        // A changed munchkin id forces a sync, as the last test shows. The count staying at 1
        // shows that the block kept the SDK from contacting the server at all.
        Dorderia.getInstance(app).initializeSDK("other", SECRET);
        drain();

        assertFalse(Dorderia.isSDKInitalized());
        assertEquals(1, requestsTo("/api/v1/sync/").size());
    }

    @Test
    public void theSameCredentialsAtTheNextStartNeedNoSync() throws Exception {
        initializedSdk(new JSONObject());

        restartProcess();
        Dorderia.getInstance(app).initializeSDK(MUNCHKIN_ID, SECRET);
        drain();

        assertTrue(Dorderia.isSDKInitalized());
        assertEquals(1, requestsTo("/api/v1/sync/").size());
        // newuser is read with a default of true, so false here means the SDK saved it as false.
        assertFalse(DorderiaUtils.loadBoolean(app, "mkto.newuser", true));
    }

    @Test
    public void aNewMunchkinIdWithTheSameSecretIsNewCredentials() throws Exception {
        initializedSdk(new JSONObject());

        restartProcess();
        Dorderia.getInstance(app).initializeSDK("other", SECRET);
        drain();

        assertEquals(2, requestsTo("/api/v1/sync/").size());
        // The default here is false, so true means the new credentials' sync saved it.
        assertTrue(DorderiaUtils.loadBoolean(app, "mkto.newuser", false));
        assertEquals("other", DorderiaUtils.loadString(app, "mkto.munchkinid"));
    }
}
