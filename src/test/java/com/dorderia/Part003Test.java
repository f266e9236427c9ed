/*
 * Exercises classes directly through their public methods: EventStore under an Arabic default
 * locale, SdkUtils' network report, InAppLinearLayout's measurement, and CloseButton redrawing
 * after a style change. For the close button, a Canvas subclass records what draw passes to
 * drawLine, so the assertions can inspect each line's paint.
 */
package com.dorderia;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import com.dorderia.events.EventStore;
import com.dorderia.inapp.models.InAppCloseButton;
import com.dorderia.inapp.views.CloseButton;
import com.dorderia.inapp.views.InAppLinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

import dorderia.utils.SdkUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Classes of the 0.6.3 version that the running chain doesn't reach, through their own public methods.
 */
public class Part003Test extends InAppTestCase {

    @Test
    public void eventsStoreFindsASavedCampaignWhateverTheDeviceDigits() throws Exception {
        JSONObject layout = new JSONObject().put("type", "layout4").put("image", image())
                .put("close_button", closeButton("style1", "close"));
        Locale locale = Locale.getDefault();
        // The default locale is global to the JVM, so the finally block restores it before other
        // tests run.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            EventStore store = EventStore.getInstance(app);
            store.saveInAppMessage(message("7", "buy", "everytime", layout).toString(), "7", "buy",
                    "1577836800000", "4070908800000", "EVERY_TIME");
            // The message counts as found when its trigger is a key of the triggerable map.
            assertTrue(store.getTriggerableInAppMessages().containsKey("buy"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void sdkUtilsReportsAnAvailableNetwork() throws Exception {
        assertTrue(SdkUtils.getNetworkInfo(app).getBoolean("availability"));
    }

    @Test
    public void inAppLinearLayoutCountsItsVerticalPadding() {
        InAppLinearLayout layout = new InAppLinearLayout(app);
        layout.setPadding(0, 10, 0, 20);
        layout.addView(new View(app), new LinearLayout.LayoutParams(40, 50));
        // Width is exact and height is at most 500, so the layout takes only what it needs: 10 top
        // padding plus the 50 px child plus 20 bottom padding gives 80.
        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(80, layout.getMeasuredHeight());
    }

    @Test
    public void closeButtonDrawsANewStyleSetAfterLayout() {
        final List<Integer> colors = new ArrayList<>();
        final List<Float> widths = new ArrayList<>();
        // Only drawLine is overridden, so the lists hold one paint colour and one stroke width per
        // line drawn. All other drawing goes to Canvas itself.
        Canvas canvas = new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                colors.add(paint.getColor());
                widths.add(paint.getStrokeWidth());
            }
        };
        CloseButton button = new CloseButton(app);
        // The red tint stays set through both styles, yet the assertions below expect the STYLE1
        // lines to be white.
        button.setTint(Color.RED);
        button.setStyle(InAppCloseButton.CloseButtonStyle.STYLE5);
        int size = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);
        button.measure(size, size);
        button.layout(0, 0, 100, 100);
        button.draw(canvas);

        // The style changes after the first layout. Measuring and laying out again, and clearing
        // what the first draw recorded, leaves the assertions with only STYLE1's lines.
        button.setStyle(InAppCloseButton.CloseButtonStyle.STYLE1);
        button.measure(size, size);
        button.layout(0, 0, 100, 100);
        colors.clear();
        widths.clear();
        button.draw(canvas);
        assertEquals(Color.WHITE, (int) colors.get(0));
        assertEquals(6.25f, widths.get(0), 0.01f);
    }
}
