/*
 * Vertical scroll view that measures its child at a width taken from two styled attributes: a
 * fraction of its own width, optionally capped by a multiple of its own height. Both are read once
 * in the constructor and used on every measure pass. There the child gets an exact width and an
 * unbounded height, and is measured again at the full viewport height when its content is shorter.
 */
package com.dorderia.inapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.dorderia.R;

/**
 * A scroll view, with optional width restriction
 */
public class InAppScrollView extends ScrollView {
    /**
     * Defaults to 1, the full parent width, when the attribute is absent.
     */
    private float layoutWidthFraction;
    /**
     * Defaults to 0, which turns the height-based cap off.
     */
    private float layoutWidthProportion; // when compared to height

    public InAppScrollView(Context context) {
        this(context, null);
    }

    public InAppScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InAppScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.InAppScrollView, 0, 0);
        // With base and pbase of 1, a value such as 50% is returned as 0.5.
        layoutWidthFraction = styledAttrs.getFraction(R.styleable.InAppScrollView_layoutWidthPercent, 1, 1, 1);
        layoutWidthProportion = styledAttrs.getFraction(R.styleable.InAppScrollView_layoutWidthProportion, 1, 1, 0);
        styledAttrs.recycle();
        // Filling the viewport is instead done by the second measure in measureChildWithMargins.
        setFillViewport(false);
    }

    @Override 
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // Routes plain measuring through the overridden method so both paths apply the same width
        // rules.
        measureChildWithMargins(child,parentWidthMeasureSpec, 0,parentHeightMeasureSpec , 0);
    }

    @Override 
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        final int parentWidthSize  = MeasureSpec.getSize(parentWidthMeasureSpec );
        final int parentHeightSize = MeasureSpec.getSize(parentHeightMeasureSpec);

        int widthSize = (int) (parentWidthSize * layoutWidthFraction); // fraction of the parent width

        // Use proportion of height instead
        if (layoutWidthProportion > 0) { // proportional overrides
            // Example: a 1000x600 parent with fraction 0.8 and proportion 1.2 gives 800, then the
            // cap 600*1.2 = 720 wins.
            int widthProportionSize = (int) (parentHeightSize * layoutWidthProportion);
            if (widthSize > widthProportionSize) {
                widthSize = widthProportionSize;
            }
        }

        int childWidthMeasureSpec  = MeasureSpec.makeMeasureSpec(widthSize,         MeasureSpec.EXACTLY);
        // UNSPECIFIED lets the child grow taller than the viewport so it can scroll.
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentHeightMeasureSpec), MeasureSpec.UNSPECIFIED);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        // Content shorter than the viewport is stretched to exactly its height.
        if (child.getMeasuredHeight() < parentHeightSize ) { // ensure at least parent height
            child.measure(childWidthMeasureSpec,MeasureSpec.makeMeasureSpec(parentHeightSize,MeasureSpec.EXACTLY));
        }
    }    
}
