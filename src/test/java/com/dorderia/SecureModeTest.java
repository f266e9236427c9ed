/*
 * Tests secure mode, which the server turns on through its config. Uploads carry the signature's
 * access key, signature, timestamp and email as query parameters, and once the signature is
 * removed nothing is uploaded.
 */
package com.dorderia;

import com.dorderia.stubs.ServerStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SecureModeTest extends SdkTestCase {

    /**
     * The signature and the email contain a space, '+' and '/'. The assertions therefore show that
     * these values reach the server's query unchanged.
     */
    private static DorderiaConfig.SecureMode signature() {
        DorderiaConfig.SecureMode signature = new DorderiaConfig.SecureMode();
        signature.setAccessKey("key");
        signature.setSignature("a b+c/d");
        signature.setTimestamp(1700000000L);
        signature.setEmail("user+tag@example.com");
        return signature;
    }

    @Test
    public void aSecureSignatureSignsTheUploadUrl() throws Exception {
        Dorderia sdk = initializedSdk(new JSONObject().put("secure_mode", true));
        assertTrue(Dorderia.isSecureModeEnabled());
        // The action is reported before any signature exists, and it reaches the server after
        // setSecureSignature, whose last report request carries the parameters.
        Dorderia.reportAction("signed", null);
        drain();

        sdk.setSecureSignature(signature());
        drain();

        assertEquals("signed", receivedEvents("checkpoint").get(0).getString("name"));
        List<ServerStandIn.Request> reports = requestsTo("/report/events/");
        ServerStandIn.Request report = reports.get(reports.size() - 1);
        assertEquals("key", report.query.get("ak"));
        assertEquals("a b+c/d", report.query.get("sign"));
        assertEquals("1700000000", report.query.get("ts"));
        assertEquals("user+tag@example.com", report.query.get("email"));
    }

    @Test
    public void withoutASignatureSecureModeSendsNothing() throws Exception {
        Dorderia sdk = initializedSdk(new JSONObject().put("secure_mode", true));
        sdk.setSecureSignature(signature());
        drain();
        // This counts the report requests sent so far, including any caused by setting the
        // signature; the count must not grow after the removal.
        int reports = requestsTo("/report/events/").size();

        sdk.removeSecureSignature();
        Dorderia.reportAction("unsigned", null);
        Dorderia.reportAll();
        drain();

        assertEquals(reports, requestsTo("/report/events/").size());
        List<JSONObject> stored = storedEvents();
        // The unsigned checkpoint stays last in the store instead of being uploaded.
        assertEquals("unsigned", stored.get(stored.size() - 1).getString("name"));
    }
}
