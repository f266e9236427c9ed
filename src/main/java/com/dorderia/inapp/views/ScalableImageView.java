package com.dorderia.inapp.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppImage;

/**
 * Scalable image view.  This view behaves like an ImageView, but with additional scale capabilities.
 */
public final class ScalableImageView extends ImageView {
    private InAppImage.Scale scale;
    private float ratio;

    /**
     * @param context Context
     */
    public ScalableImageView(Context context) {
        this(context, null);
    }

    /**
     * @param context Context
     * @param attrs AttributeSet
     */
    public ScalableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context Context
     * @param attrs AttributeSet
     * @param defaultStyle int
     */
    public ScalableImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        Resources.Theme theme = context.getTheme();
        final TypedArray styledAttrs = theme.obtainStyledAttributes(attrs, R.styleable.ScalableImageView, 0, 0);
        // The attribute is an index into Scale.values(), so it must be a valid ordinal; the
        // default 0 picks the first constant.
        this.scale      = InAppImage.Scale.values()[styledAttrs.getInt(R.styleable.ScalableImageView_scale, 0)];
        this.ratio      = styledAttrs.getFloat(R.styleable.ScalableImageView_ratio, 0f);
        styledAttrs.recycle();
        // MATRIX scale type is required for the matrix built in onMeasure to take effect.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Returns the current scale
     * @return InAppImage.Scale
     */
    public InAppImage.Scale getScale() {
        return this.scale;
    }

    /**
     * Sets the scale for this image
     * @param scale InAppImage.Scale
     */
    public void setScale(InAppImage.Scale scale) {
        this.scale = scale;
        // The new scale is applied at the measure pass that requestLayout asks for.
        requestLayout();
        invalidate();
    }

    /**
     * Takes care of scaling the image
     * @see android.view.View#onMeasure(int, int)
     */
    @Override 
    protected void onMeasure(int width, int height) {
        // The size super measures stands when there is no drawable.
        super.onMeasure(width, height);
        final Drawable drawable = getDrawable();

        if (drawable != null) {
            int measuredWidth  = MeasureSpec.getSize(width);
            int measuredHeight = MeasureSpec.getSize(height);
            final int drawableWidth  = drawable.getIntrinsicWidth();
            final int drawableHeight = drawable.getIntrinsicHeight();
            // The ratio is height over width, so a 200x100 drawable gives 0.5. A drawable with no
            // positive intrinsic width counts as square.
            final float drawableRatio = (drawableWidth > 0) ? ((float) drawableHeight) / drawableWidth : 1f;
            float drawableScale = 1f;
            if (MeasureSpec.getMode(height) == MeasureSpec.UNSPECIFIED) {
                // An unbounded height, as in a vertical scroll view, is the height the width gives.
                measuredHeight = (int) (drawableRatio * measuredWidth);
            }
            if (this.ratio > 0f) {
                // A positive ratio ties height to width, e.g. width 400 at ratio 0.75 gives 300.
                measuredHeight = (int) (measuredWidth * this.ratio);
            }
            switch (this.scale) {
                case WIDTH:
                    // With width 400 and a 200x100 drawable, the height becomes min(200, spec
                    // height) and the scale 2.0.
                    measuredHeight = Math.min((int) (drawableRatio * measuredWidth), measuredHeight);
                    drawableScale = ((float) measuredWidth) / drawableWidth;
                    break;
                case HEIGHT:
                    measuredWidth = Math.min((int) (measuredHeight / drawableRatio), measuredWidth);
                    drawableScale = ((float) measuredHeight) / drawableHeight;
                    break;
                case BOTH:
                    // BOTH fits the drawable inside both bounds. For a 400x300 box and a 200x100
                    // drawable: width min(600,400)=400, height min(200,300)=200, scale
                    // min(2.0,3.0)=2.0.
                    measuredWidth = Math.min((int) (measuredHeight / drawableRatio), measuredWidth);
                    measuredHeight = Math.min((int) (drawableRatio * measuredWidth), measuredHeight);
                    drawableScale = Math.min(((float) measuredWidth) / drawableWidth, ((float) measuredHeight) / drawableHeight);
                    break;
                // Any other scale keeps the natural size of the drawable and the spec sizes.
                default:
                    break;
            }
            final Matrix matrix = getImageMatrix();
            // Reposition and scale
            matrix.reset();
            // Center the image horizontally
            matrix.setTranslate(Math.round((measuredWidth - (drawableWidth * drawableScale)) * 0.5f), 0); 
            // preScale applies scaling before the translation, so the offset is in view pixels. A
            // 300 px scaled image in a 400 px view is shifted 50 px. The vertical offset is always
            // 0, so the image is top-aligned.
            matrix.preScale(drawableScale, drawableScale);
            setImageMatrix(matrix);
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }
}
