package com.dorderia.inapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppImage;

/**
 * Scales its drawable through the image matrix, with an optional height-to-width ratio for the
 * view.
 */
public final class ScalableImageView extends ImageView {
    private InAppImage.ScaleType scaleMode;
    private float ratio;

    public ScalableImageView(final Context context) {
        this(context, null);
    }

    public ScalableImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        //Load attrs from xml
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScalableImageView, 0, 0);
        scaleMode = InAppImage.ScaleType.values()[a.getInt(R.styleable.ScalableImageView_scale, 0)];
        // 0 means no ratio, and the height then follows the spec.
        ratio = a.getFloat(R.styleable.ScalableImageView_ratio, 0);
        a.recycle();

        //Prepare for custom scaling
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * This only redraws; the scale is recomputed in onMeasure.
     */
    public final void setScaleMode(final InAppImage.ScaleType mode) {
        scaleMode = mode;
        invalidate();
    }

    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Don't do anything if we don't have a drawable
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        //Extract width and height, and figure out aspect ratio
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int drawableWidth = drawable.getIntrinsicWidth();
        final int drawableHeight = drawable.getIntrinsicHeight();
        // Height over width, or 1 when the intrinsic width is unknown or zero.
        final float imageRatio = (drawableWidth > 0) ? (drawableHeight / (float) drawableWidth) : 1f;

        //Assume defaults
        int width = originalWidth;
        int height = originalHeight;
        float scale = 1f;

        //Apply ratio to height
        if (ratio > 0) {
            // For example, width 400 with ratio 0.5 gives height 200.
            height = (int) (width * ratio);
        }

        switch (scaleMode) {
            //Content should fill width without distortion or pixelation
            case WIDTH:
                // For example, width 400 and a 200x100 drawable give scale 2 and a height of at
                // most 200.
                scale = (float) width / (float) drawableWidth;
                height = Math.min((int) (width * imageRatio), height);
                break;

            //Content should fill height without distortion or pixelation
            case HEIGHT:
                scale = (float) height / (float) drawableHeight;
                width = Math.min((int) (height / imageRatio), width);
                break;

            //Content should fill width and height without distortion but may pixelate
            case BOTH:
                // Shrinks the box to the image's aspect, then takes the smaller fill scale so the
                // whole image fits.
                width = Math.min((int) (height / imageRatio), width);
                height = Math.min((int) (width * imageRatio), height);
                final float possibleFillWidth = width / (float) drawableWidth;
                final float possibleFillHeight = height / (float) drawableHeight;
                scale = Math.min(possibleFillWidth, possibleFillHeight);
                break;

            default:
                break;
        }

        //Compute matrix
        final Matrix matrix = getImageMatrix();
        matrix.reset();
        final float translateX = Math.round((width - drawableWidth * scale) * 0.5f);
        matrix.setTranslate(translateX, 0);
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);

        //Save measurements
        setMeasuredDimension(width, height);
    }
}
