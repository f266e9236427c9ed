/*
 * Draws a round close button with an X whose look is chosen by the style's membership in three
 * style sets. Inset styles paint a white ring around the inner circle. Gradient styles fill the
 * circle with a vertical gradient built from the tint. The tinted style draws no circle and uses a
 * longer, thicker X in the tint color. onMeasure computes the center, sizes, bounds and gradient
 * into fields that onDraw reads, so drawing depends on a prior measure. updateColors turns the
 * tint into two gradient stop colors, which become a shader only during the next onMeasure.
 */
package com.dorderia.inapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppCloseButton;

import java.util.EnumSet;

public class CloseButton extends View {
    /**
     * Filled in the static block at the end of the class. A style in none of these sets draws a
     * solid dark gray circle with a white X, no ring and the smaller cross.
     */
    private static final EnumSet insetStyles;
    private static final EnumSet gradientStyles;
    private static final EnumSet tintedStyles;
    private Paint backgroundPaint;
    private Paint strokePaint;
    private Paint fillPaint;
    /**
     * Stays null for non-gradient styles, and setShader(null) in onDraw then leaves fillPaint's
     * solid dark gray.
     */
    private LinearGradient gradient;
    private RectF outerBounds;
    private RectF innerBounds;
    private float centerX;
    private float centerY;
    /**
     * Zero for non-inset styles, which is what makes onDraw skip the white ring.
     */
    private float inset;
    private float crossLength;
    private float strokeWidth;
    /**
     * Both are written only by updateColors, from the tint's hue and saturation at two different
     * brightness values.
     */
    private int gradientStartColor;
    private int gradientEndColor;
    private int tintColor;
    private InAppCloseButton.CloseButtonStyle style;

    public CloseButton(final Context context) {
        this(context, null);
    }

    public CloseButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloseButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        //Load attrs from xml
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CloseButton, 0, 0);
        // The integer attribute is an ordinal into CloseButtonStyle.values(). When the attribute
        // is absent, 0 selects the first constant.
        style = InAppCloseButton.CloseButtonStyle.values()[a.getInt(R.styleable.CloseButton_close_button_style, 0)];
        tintColor = a.getColor(R.styleable.CloseButton_close_button_tint, Color.BLACK);
        // The TypedArray is released only after both attributes are read, because values cannot be
        // read from it once it is recycled.
        a.recycle();

        //Set up initial paints
        backgroundPaint = new Paint();
        // backgroundPaint paints the white outer ring, fillPaint the inner circle (dark gray
        // unless a gradient shader is set), and strokePaint the X.
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.DKGRAY);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);

        //Set up initial bounds
        outerBounds = new RectF();
        // Allocated once here and overwritten by every onMeasure, so drawing allocates no
        // rectangles.
        innerBounds = new RectF();

        //Auto-generate gradient colors from the tint
        updateColors();
    }

    /**
     * This asks for a new layout: inset, cross size and gradient are recomputed from the style in
     * onMeasure, not here.
     */
    public final void setStyle(final InAppCloseButton.CloseButtonStyle style) {
        this.style = style;
        // The X is white unless onDraw tints it for the tinted style.
        strokePaint.setColor(Color.WHITE);
        requestLayout();
        invalidate();
    }

    /**
     * This only recomputes the stop colors. The gradient shader built from them is rebuilt in
     * onMeasure, so a gradient style keeps its previous shader until the next layout pass.
     */
    public final void setTint(final int tint) {
        tintColor = tint;
        updateColors();
        invalidate();
    }

    /**
     * Worked example for a 100x100 view with no padding: smallestWidth is 100, radius 50 and the
     * center (50,50). STYLE1 gives inset 12.5 and inner bounds 12.5..87.5, with crossLength 50 and
     * strokeWidth 6.25. STYLE5 gives crossLength 70 and strokeWidth 12.25.
     */
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        //Get desired dimensions
        final int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int top = getPaddingTop();
        final int bottom = getPaddingBottom();
        final int left = getPaddingLeft();
        final int right = getPaddingRight();

        //Figure out smaller of vertical and horizontal space
        final int smallestWidth = Math.max(Math.min(w - left - right, h - top - bottom), 0);
        final int radius = smallestWidth / 2;

        //Get center coordinates
        centerX = left + (w - left - right) / 2;
        centerY = top + (h - top - bottom) / 2;

        //Calculate away from edge
        inset = insetStyles.contains(style) ? smallestWidth * 0.125f : 0;

        //Calculate sizing
        crossLength = tintedStyles.contains(style) ? (smallestWidth * 0.7f) : (smallestWidth * 0.5f);
        strokeWidth = tintedStyles.contains(style) ? (crossLength * 0.175f) : (crossLength * 0.125f);

        //Figure out outer bounds for background circle
        outerBounds.set(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius);

        //Get bounds for circle
        innerBounds.set(
                centerX - radius + inset,
                centerY - radius + inset,
                centerX + radius - inset,
                centerY + radius - inset);

        //Generate gradient for background circle
        gradient = gradientStyles.contains(style) ?
                new LinearGradient(0, innerBounds.top, 0, innerBounds.bottom, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP) :
                null;

        //Save measurements
        setMeasuredDimension(w, h);
    }

    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        //Draw background
        if (inset > 0) {
            // The full white circle is drawn first, and the smaller inner circle then covers all
            // but a ring as wide as inset.
            canvas.drawArc(outerBounds, 0, 360, false, backgroundPaint);
        }

        //Draw circle
        if (!tintedStyles.contains(style)) {
            // The shader is reapplied on each draw because a style change may have swapped the
            // gradient for null.
            fillPaint.setShader(gradient);
            canvas.drawArc(innerBounds, 0, 360, false, fillPaint);
        }

        //Update stroke
        strokePaint.setStrokeWidth(strokeWidth);
        // Once set, the tint stays on strokePaint until setStyle resets it to white, so the order
        // of these calls matters.
        if (tintedStyles.contains(style)) {
            strokePaint.setColor(tintColor);
        }

        //Draw an X
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Rotating the canvas 45 degrees about the center turns the horizontal and vertical lines
        // below into an X. save and restore keep the rotation from affecting later drawing.
        canvas.rotate(45, centerX, centerY);
        canvas.drawLine(centerX - (crossLength / 2), centerY, centerX + (crossLength / 2), centerY, strokePaint);
        canvas.drawLine(centerX, centerY - (crossLength / 2), centerX, centerY + (crossLength / 2), strokePaint);
        canvas.restore();
    }

    /**
     * Converts the tint to HSV in three passes that re-read the same color. Hue and saturation are
     * kept as they are, and value is moved 0.15 up and down to make the two stops. The >> and &
     * 255 masks drop the alpha byte, so tint transparency has no effect.
     */
    private void updateColors() {
        //Get hue
        final int color = tintColor;
        final int red = color >> 16 & 255;
        final int green = color >> 8 & 255;
        final int blue = color & 255;
        int maxComponent = Math.max(blue, Math.max(red, green));
        int minComponent = Math.min(blue, Math.min(red, green));
        float hue;
        // A gray or black tint has no hue, so 0 is used.
        if (maxComponent == minComponent) {
            hue = 0.0F;
        } else {
            final float diff = (float) (maxComponent - minComponent);
            final float rr = (float) (maxComponent - red) / diff;
            final float gg = (float) (maxComponent - green) / diff;
            final float bb = (float) (maxComponent - blue) / diff;
            if (red == maxComponent) {
                hue = bb - gg;
            } else if (green == maxComponent) {
                hue = 2.0F + rr - bb;
            } else {
                hue = 4.0F + gg - rr;
            }

            // The raw hue falls in the range -1 to 5 across the three branches. Dividing by 6 maps
            // it to one turn.
            hue /= 6.0F;
            // This is negative only when red is the maximum and blue exceeds green. Adding 1 wraps
            // it into 0..1.
            if (hue < 0.0F) {
                ++hue;
            }
        }

        //Get saturation
        final int saturationColor = tintColor;
        final int saturationRed = saturationColor >> 16 & 255;
        final int saturationGreen = saturationColor >> 8 & 255;
        final int saturationBlue = saturationColor & 255;
        int saturationMax = Math.max(saturationBlue, Math.max(saturationRed, saturationGreen));
        int saturationMin = Math.min(saturationBlue, Math.min(saturationRed, saturationGreen));
        float saturation;
        if (saturationMax == saturationMin) {
            saturation = 0.0F;
        } else {
            // Here the maximum exceeds the minimum, so it is positive and the division is defined.
            saturation = (float) (saturationMax - saturationMin) / saturationMax;
        }

        //Get value
        final int valueColor = tintColor;
        final int valueRed = valueColor >> 16 & 255;
        final int valueGreen = valueColor >> 8 & 255;
        final int valueBlue = valueColor & 255;
        final int maxColorComponent = Math.max(valueBlue, Math.max(valueRed, valueGreen));
        float value = (float) maxColorComponent / 255;
        // Clamping to 0.15..0.85 keeps value ±0.15 inside 0..1, so both stops stay distinct.
        value = Math.max(Math.min(value, 0.85f), 0.15f);

        //Adjust value for gradient stops
        gradientStartColor = hsvToRgb(hue, saturation, value + 0.15f);
        // Worked example for the default black tint: hue 0, saturation 0, and value 0 clamped to
        // 0.15. The start stop then has value 0.3, which becomes gray 76,76,76, and the end stop
        // has value 0, which is black.
        gradientEndColor = hsvToRgb(hue, saturation, value - 0.15f);
    }

    /**
     * Converts clamped HSV components to an opaque ARGB color.
     */
    private static int hsvToRgb(final float hue, final float saturation, final float value) {

        // Each input is clamped to 0..1 so that the sector index below stays within 0..5.
        final float h = Math.min(Math.max(hue, 0.0f), 1.0f);
        final float s = Math.min(Math.max(saturation, 0.0f), 1.0f);
        final float v = Math.min(Math.max(value, 0.0f), 1.0f);
        float r;
        float g;
        float b;

        //A hue of exactly 1 wraps around to 0
        final int i = (int) ((h - (int) h) * 6);
        // f is the position within the sector, from 0 to 1. It is used to blend q and t between
        // the sector's two edge colors.
        final float f = ((h - (int) h) * 6) - i;
        final float p = v * (1f - s);
        final float q = v * (1f - f * s);
        final float t = v * (1f - (1 - f) * s);
        // Each sector fixes which channel is at full value v, which is at the minimum p, and which
        // ramps through q or t.
        switch (i) {
            case 0:
                r = v;
                g = t;
                b = p;
                break;
            case 1:
                r = q;
                g = v;
                b = p;
                break;
            case 2:
                r = p;
                g = v;
                b = t;
                break;
            case 3:
                r = p;
                g = q;
                b = v;
                break;
            case 4:
                r = t;
                g = p;
                b = v;
                break;
            case 5:
                r = v;
                g = p;
                b = q;
                break;
            default:
                r = 0f;
                g = 0f;
                b = 0f;
        }
        // Channels are truncated to 0..255 and alpha is forced opaque. For example, v=0.3 with s=0
        // gives 0xFF4C4C4C.
        return 0xff000000 | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);
    }

    static {
        // The three sets share no style, so each listed style gets exactly one of the ring,
        // gradient or tint treatments.
        insetStyles = EnumSet.of(InAppCloseButton.CloseButtonStyle.STYLE1, InAppCloseButton.CloseButtonStyle.STYLE4);
        gradientStyles = EnumSet.of(InAppCloseButton.CloseButtonStyle.STYLE3, InAppCloseButton.CloseButtonStyle.STYLE2);
        tintedStyles = EnumSet.of(InAppCloseButton.CloseButtonStyle.STYLE5);
    }
}
