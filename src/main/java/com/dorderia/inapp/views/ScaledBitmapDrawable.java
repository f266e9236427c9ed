/*
 * Keeps the bitmap in a clamped shader and draws through two cached rectangles. Whenever the
 * bounds, scale type or border width change, updateBounds recomputes the shader's matrix, the
 * drawn area and the border's rectangle, then invalidates. draw only paints those rectangles, so
 * no layout work happens per frame. Corner radius, colour, alpha and colour filter only change the
 * paints and invalidate.
 */
package com.dorderia.inapp.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Draws a bitmap scaled into its bounds by an ImageView.ScaleType, clipped to rounded corners, with
 * a border of the given colour and width along the drawn edge. Sizes are in pixels.
 */
public class ScaledBitmapDrawable extends Drawable {

    private final Bitmap bitmap;
    /**
     * Fills bitmapPaint; its local matrix places the bitmap, so a plain round-rect fill shows the
     * bitmap scaled.
     */
    private final BitmapShader shader;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF drawRect = new RectF();
    private final RectF borderRect = new RectF();
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private float cornerRadius;
    private float borderWidth;

    public ScaledBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP repeats the edge pixels outside the bitmap, but drawRect never reaches past the
        // mapped bitmap, so those pixels are never drawn.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapPaint.setShader(shader);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        // Uses the current bounds, which are empty before the first layout; onBoundsChange
        // computes everything again once real bounds arrive.
        updateBounds(getBounds());
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidateSelf();
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        updateBounds(getBounds());
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    /**
     * Maps the bitmap into the bounds as the scale type says; the drawn area is where the mapped
     * bitmap and the bounds meet.
     */
    private void updateBounds(Rect bounds) {
        RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF target = new RectF(bounds);
        Matrix matrix = new Matrix();
        float scale;
        switch (scaleType) {
            case CENTER:
                // Unscaled and centred, with the offset rounded to whole pixels.
                matrix.setTranslate(Math.round(target.centerX() - source.centerX()), Math.round(target.centerY() - source.centerY()));
                break;
            case CENTER_CROP:
                // Covers the bounds. A 100 by 50 bitmap in 200 by 200 bounds at the origin gets
                // max(2, 4) = 4 and becomes 400 by 200. It moves by 100 - 50 * 4 = -100, so 100
                // pixels are cut from each side.
                scale = Math.max(target.width() / source.width(), target.height() / source.height());
                matrix.setScale(scale, scale);
                matrix.postTranslate(target.centerX() - source.centerX() * scale, target.centerY() - source.centerY() * scale);
                break;
            case CENTER_INSIDE:
                // The 1f cap means the bitmap only ever shrinks: 100 by 50 into 400 by 400 stays
                // at scale 1, while into 50 by 50 it becomes 0.5.
                scale = Math.min(1f, Math.min(target.width() / source.width(), target.height() / source.height()));
                matrix.setScale(scale, scale);
                matrix.postTranslate(target.centerX() - source.centerX() * scale, target.centerY() - source.centerY() * scale);
                break;
            case FIT_XY:
                matrix.setRectToRect(source, target, Matrix.ScaleToFit.FILL);
                break;
            case FIT_START:
                matrix.setRectToRect(source, target, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                matrix.setRectToRect(source, target, Matrix.ScaleToFit.END);
                break;
            case MATRIX:
                matrix.setTranslate(target.left, target.top);
                break;
            default:
                // FIT_CENTER, and any type not listed above, scales to fit and centres.
                matrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
                break;
        }
        shader.setLocalMatrix(matrix);
        matrix.mapRect(drawRect, source);
        // With no overlap, intersect returns false and leaves drawRect unchanged, so it is cleared
        // here to draw nothing.
        if (!drawRect.intersect(target)) {
            drawRect.setEmpty();
        }
        borderRect.set(drawRect);
        // A border width of 4 insets 2 on each side; the stroke, centred on borderRect, then
        // covers exactly the outer 4 pixels of the drawn area.
        borderRect.inset(borderWidth / 2, borderWidth / 2);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, bitmapPaint);
        // A zero stroke width would draw a hairline, so the border is drawn only when the width is
        // positive.
        if (borderWidth > 0) {
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the rounded corners and the alpha can leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
