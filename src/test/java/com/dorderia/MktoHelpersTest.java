/*
 * Calls the Mkto helper classes directly: email validation, a GET on a malformed URL, deleting a
 * campaign's cached files, and finding a saved in-app message after the data manager's singletons
 * are dropped. Extending InAppTestCase provides the image() and closeButton() builders and a
 * running server.
 */
package com.dorderia;

import android.os.Environment;

import com.dorderia.ab.MktoDataManager;
import com.dorderia.errors.MktoException;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

import dorderia.utils.MktoIOManager;
import dorderia.utils.MktoNetworkManager;
import dorderia.utils.MktoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Mkto helper classes, which the SDK's running chain does not call, through their own public
 * methods.
 */
public class MktoHelpersTest extends InAppTestCase {

    @Test
    public void validateEmailAcceptsAHyphenatedDomainAndAPlusTag() {
        assertTrue(MktoUtils.validateEmail("jane@my-shop.com"));
        assertTrue(MktoUtils.validateEmail("jane+news@shop.com"));
    }

    @Test
    public void getFailsWithTheSdkErrorOnAMalformedUrl() {
        try {
            MktoNetworkManager.get("not a url", app);
            fail();
        } catch (MktoException e) {
            // The failure surfaces as MktoException carrying the text IOException; a raw
            // IOException would not be caught here.
            assertEquals("IOException", e.getMessage());
        }
    }

    @Test
    public void clearAllFilesOfCampaignDeletesItsFiles() throws Exception {
        File cache = new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/ImageResource");
        cache.mkdirs();
        // A file named with the campaign id and an underscore, which clearAllFilesOfCampaign("7")
        // is expected to delete.
        File image = new File(cache, "7_image.png");
        assertTrue(image.createNewFile());

        MktoIOManager.getIOManager(app.getPackageName()).clearAllFilesOfCampaign("7");

        assertFalse(image.exists());
    }

    @Test
    public void theStoreFindsAStoredMessageOnItsFirstCallInAProcess() throws Exception {
        JSONObject message = message("7", "shown", "everytime", new JSONObject().put("type", "layout4")
                .put("image", image()).put("close_button", closeButton("style1", "close")));
        // The cid and trigger in the message are repeated as arguments, so the lookup by "shown"
        // below must return cid 7.
        MktoDataManager.getSharedInstance(app).saveInAppMessage(message.toString(), "7", "shown", "0", "4102444800000", 1, 0, "EVERY_TIME");
        // as if the app's process had ended
        clear(MktoDataManager.class, "sInstance");
        // Both static fields are cleared so that the next getSharedInstance builds a new manager,
        // which has to read the message back from storage.
        clear(MktoDataManager.class, "sManagerInstance");

        assertEquals("7", MktoDataManager.getSharedInstance(app).getAllTriggerbleInAppMessagesForEvent("shown").getCid());
    }
}
