/*
 * Tests that each in-app layout type builds the views its JSON asks for: backgrounds as a gradient
 * or an image drawable, images as ScaledBitmapDrawable, texts, buttons, and where the close button
 * sits. Each test syncs one message, triggers it by its event and inspects the shown view by id.
 * Parts that a layout lacks are checked through a null findViewById. The last test measures a
 * ScalableImageView alone, outside any message.
 */
package com.dorderia;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderia.inapp.models.InAppImage;
import com.dorderia.inapp.views.CloseButton;
import com.dorderia.inapp.views.ScalableImageView;
import com.dorderia.inapp.views.ScaledBitmapDrawable;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InAppLayoutTest extends InAppTestCase {

    /**
     * Syncs an everytime message with cid 7 that is triggered by "show_" plus the type, reports
     * that event and returns the shown view; it fails if nothing shows.
     */
    private View show(String type, JSONObject layout) throws Exception {
        syncMessages(message("7", "show_" + type, "everytime", layout.put("type", type)));
        report("show_" + type);
        View view = shownInApp();
        assertNotNull(view);
        return view;
    }

    /**
     * Buttons are TextViews too, so their labels are read the same way.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * An image view with any other drawable, or with none, counts as not showing the image.
     */
    private static boolean showsImage(View view) {
        return ((ImageView) view.findViewById(R.id.layout_image)).getDrawable() instanceof ScaledBitmapDrawable;
    }

    /**
     * getRule returns RelativeLayout.TRUE for a parent alignment, the anchor's id for an alignment
     * to another view, and 0 when the rule is not set.
     */
    private static int closeRule(View view, int verb) {
        return ((RelativeLayout.LayoutParams) view.findViewById(R.id.layout_close_button).getLayoutParams()).getRule(verb);
    }

    @Test
    public void layout1ShowsBackgroundImageTextsAndButton() throws Exception {
        View view = show("layout1", new JSONObject().put("background", background()).put("image", image())
                .put("close_button", closeButton("style1", "close"))
                .put("primary_text", text("Hello")).put("secondary_text", text("World"))
                .put("primary_button", button("Buy", "style2", "https://example.com/buy")));

        // The plain background from background() is drawn as a GradientDrawable.
        assertTrue(view.findViewById(R.id.layout_background).getBackground() instanceof GradientDrawable);
        assertTrue(showsImage(view));
        assertEquals("Hello", text(view, R.id.layout_primary_text));
        assertEquals("World", text(view, R.id.layout_secondary_text));
        assertEquals("Buy", text(view, R.id.layout_primary_button));
        // A style2 button's background is a LayerDrawable with two layers.
        assertEquals(2, ((LayerDrawable) view.findViewById(R.id.layout_primary_button).getBackground()).getNumberOfLayers());
        // The style1 close button sits at the parent's right edge.
        assertEquals(RelativeLayout.TRUE, closeRule(view, RelativeLayout.ALIGN_PARENT_RIGHT));
    }

    @Test
    public void layout2ShowsImagesAsBackgroundAndButtonAndAStyle5CloseOnTheContent() throws Exception {
        // A background with a uri is drawn as an image, with its radius and border.
        JSONObject imageBackground = new JSONObject().put("uri", imageUri()).put("radius", 4)
                .put("border_color", "#000000").put("border_width", 1);
        JSONObject imageButton = new JSONObject().put("uri", imageUri()).put("text", "Go").put("text_size", 14)
                .put("text_color", "#000000").put("bold", true).put("italic", true).put("underline", false)
                .put("action", new JSONObject().put("android", "app://go"));
        // start alignment puts a style5 close button on the content's left and top edges, as
        // checked below.
        JSONObject close = closeButton("style5", "close").put("layout_alignment", "start");

        View view = show("layout2", new JSONObject().put("background", imageBackground).put("image", image())
                .put("close_button", close).put("primary_button", imageButton));

        assertTrue(view.findViewById(R.id.layout_background).getBackground() instanceof ScaledBitmapDrawable);
        assertTrue(showsImage(view));
        // The image button's background is the image itself, not a layered style.
        assertTrue(view.findViewById(R.id.layout_primary_button).getBackground() instanceof ScaledBitmapDrawable);
        assertEquals(R.id.layout_content, closeRule(view, RelativeLayout.ALIGN_LEFT));
        assertEquals(R.id.layout_content, closeRule(view, RelativeLayout.ALIGN_TOP));
    }

    @Test
    public void layout3ShowsTextsAndTwoButtonsWithoutAnImage() throws Exception {
        View view = show("layout3", new JSONObject().put("background", background())
                .put("close_button", closeButton("style3", "close"))
                .put("primary_text", text("Left").put("alignment", "start"))
                .put("secondary_text", text("Right").put("alignment", "end"))
                .put("primary_button", button("Yes", "style1", "https://example.com/yes"))
                .put("secondary_button", button("No", "style3", "close")));

        // layout3 has no image view at all, not merely an empty one.
        assertNull(view.findViewById(R.id.layout_image));
        // Masking keeps only the horizontal gravity: start maps to LEFT and end maps to RIGHT
        // here.
        assertEquals(Gravity.LEFT, ((TextView) view.findViewById(R.id.layout_primary_text)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.RIGHT, ((TextView) view.findViewById(R.id.layout_secondary_text)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("Yes", text(view, R.id.layout_primary_button));
        assertEquals("No", text(view, R.id.layout_secondary_button));
    }

    @Test
    public void layout4ShowsOnlyTheImageAndTheClose() throws Exception {
        View view = show("layout4", new JSONObject().put("image", image().put("scale_type", "height"))
                .put("close_button", closeButton("style4", "close")));

        assertTrue(showsImage(view));
        // The cast fails if the close button's id holds any other view type.
        assertNotNull((CloseButton) view.findViewById(R.id.layout_close_button));
        assertNull(view.findViewById(R.id.layout_primary_text));
    }

    @Test
    public void layout5ShowsTheImageTextsAndOneButton() throws Exception {
        View view = show("layout5", new JSONObject().put("image", image())
                .put("close_button", closeButton("style2", "close"))
                .put("primary_text", text("Title")).put("secondary_text", text("Body"))
                .put("primary_button", button("OK", "style2", "close")));

        assertTrue(showsImage(view));
        assertEquals("Title", text(view, R.id.layout_primary_text));
        assertEquals("Body", text(view, R.id.layout_secondary_text));
        assertEquals("OK", text(view, R.id.layout_primary_button));
        // layout5 has one button, so there is no secondary button view.
        assertNull(view.findViewById(R.id.layout_secondary_button));
    }

    @Test
    public void layout6ShowsTheImageTextsAndTwoButtons() throws Exception {
        View view = show("layout6", new JSONObject().put("image", image())
                .put("close_button", closeButton("style5", "close"))
                .put("primary_text", text("Title")).put("secondary_text", text("Body"))
                .put("primary_button", button("Yes", "style1", "close"))
                .put("secondary_button", button("No", "style2", "close")));

        assertTrue(showsImage(view));
        assertEquals("Title", text(view, R.id.layout_primary_text));
        // Unlike layout5, layout6 shows the second button.
        assertEquals("No", text(view, R.id.layout_secondary_button));
        // style5 sits on the content only in layouts 1 to 3
        assertEquals(RelativeLayout.TRUE, closeRule(view, RelativeLayout.ALIGN_PARENT_RIGHT));
    }

    @Test
    public void aWidthScaledImageIsAsHighAsItsWidthGivesWhenTheHeightIsUnbounded() {
        ScalableImageView view = new ScalableImageView(app);
        view.setImageBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        // Width scaling: the image takes the view's width, and its height follows the bitmap's
        // ratio.
        view.setScale(InAppImage.Scale.WIDTH);

        // a vertical scroll view measures its child's height so
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // A 40 by 20 bitmap at width 400 scales by 400 / 40 = 10, so its height is 20 * 10 = 200.
        assertEquals(200, view.getMeasuredHeight());
    }
}
