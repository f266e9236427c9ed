/*
 * Sets up in-app message tests. Before each test it empties the SDK's image cache, starts the
 * local test server and writes a blue PNG for it to serve. The builders then assemble message JSON
 * that points at that image. A test passes built messages to syncMessages, which puts them into
 * the server data, initializes the SDK and starts an activity. report then fires a trigger, and
 * shownInApp reads back the dialog. The activity field is set only by syncMessages, so shownInApp
 * needs that call first.
 */
package com.dorderia;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * In-app messages served by the stand-in, with their images, and the activity they show in.
 */
public abstract class InAppTestCase extends SdkTestCase {

    /**
     * Set by syncMessages and read by shownInApp through its fragment manager, so it is null until
     * syncMessages has run.
     */
    protected ActivityController<Activity> activity;

    /**
     * The stand-in, with a solid image to serve.
     */
    @Before
    public void startServerWithImage() throws Exception {
        // the app's data folder, which a device has; the image cache is made in it
        File appData = new File(Environment.getDataDirectory(), "data/" + app.getPackageName());
        // The cache folder is emptied so that an image fetched in an earlier test cannot be taken
        // from disk. app is already set here because JUnit runs SdkTestCase's @Before before this
        // subclass's one.
        File cache = new File(appData, "ImageResource");
        appData.mkdirs();
        // listFiles gives null when the folder does not exist yet, which the loop condition
        // covers.
        File[] cached = cache.listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
        // The server starts on data with an empty config that accepts only SECRET; syncMessages
        // replaces that data later.
        startServer(serverData(new JSONObject()));
        // A 40 by 20 image with every pixel blue, written as image.png into the temporary folder;
        // imageUri names it under /files/ on the server's endpoint.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, Color.BLUE.getRGB());
            }
        }
        ImageIO.write(image, "png", new File(folder.getRoot(), "image.png"));
    }

    /**
     * The stand-in serves these messages; the SDK is initialized and an activity started.
     */
    protected void syncMessages(JSONObject... messages) throws Exception {
        // Each message is wrapped in an object with updated set to 1, and the wrappers go into the
        // inapp array of the server data.
        JSONArray inApps = new JSONArray();
        for (JSONObject message : messages) {
            inApps.put(new JSONObject().put("updated", 1).put("message", message));
        }
        // This overwrites the data file that startServer created, so startServer must already have
        // run, as the @Before ensures. initializeSDK comes after the write, so its sync follows
        // the change.
        writeData(serverData(new JSONObject()).put("inapp", inApps));
        Dorderia.getInstance(app).initializeSDK(MUNCHKIN_ID, SECRET);
        // The first drain lets the sync finish before the activity starts; the second lets the SDK
        // threads handle the activity's start.
        drain();
        activity = Robolectric.buildActivity(Activity.class).setup();
        drain();
    }

    protected String imageUri() {
        return server.getEndpoint() + "/files/image.png";
    }

    /**
     * An active message of the given layout, shown on the given trigger.
     */
    protected JSONObject message(String cid, String trigger, String frequency, JSONObject layout) throws Exception {
        return new JSONObject().put("cid", cid).put("status", "active").put("version", 1)
                .put("display_trigger", trigger).put("display_frequency", frequency)
                .put("start_time", "2020-01-01T00:00:00Z").put("end_time", "2099-01-01T00:00:00Z")
                .put("layout", layout);
    }

    protected JSONObject image() throws Exception {
        return new JSONObject().put("uri", imageUri()).put("scale_type", "width").put("margin", 4)
                .put("radius", 6).put("border_color", "#000000").put("border_width", 2);
    }

    protected static JSONObject background() throws Exception {
        return new JSONObject().put("color", "#FFEEDD").put("radius", 8).put("border_color", "#333333")
                .put("border_width", 2);
    }

    protected static JSONObject closeButton(String style, String action) throws Exception {
        JSONObject close = new JSONObject().put("style", style).put("color", "#FF0000")
                .put("layout_alignment", "end");
        // With a null action the returned object has no action key at all.
        return action == null ? close : close.put("action", new JSONObject().put("android", action));
    }

    protected static JSONObject text(String text) throws Exception {
        return new JSONObject().put("text", text).put("size", 18).put("color", "#222222")
                .put("alignment", "center").put("bold", true).put("italic", false).put("underline", false);
    }

    protected static JSONObject button(String text, String style, String action) throws Exception {
        return new JSONObject().put("text", text).put("text_size", 16).put("text_color", "#FFFFFF")
                .put("bold", false).put("italic", false).put("underline", true).put("style", style)
                .put("color", "#0066CC").put("gradient", true).put("border", true)
                .put("action", new JSONObject().put("android", action));
    }

    /**
     * Reports the action, then lets the main thread show what it triggered.
     */
    protected void report(String action) throws Exception {
        Dorderia.reportAction(action, null);
        // The drain comes first so the SDK threads have passed their work to the main thread;
        // idling the main looper afterwards runs it.
        drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The in-app dialog's view, or null when none shows.
     */
    protected View shownInApp() {
        DialogFragment dialog = (DialogFragment) activity.get().getFragmentManager().findFragmentByTag("mkto_inapp_dialog");
        // Null covers three cases: no fragment with that tag, a fragment whose dialog was never
        // created, or a dialog that is not showing.
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : dialog.getView();
    }
}
