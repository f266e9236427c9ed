/*
 * Measures its children stacked vertically, whatever orientation is set. A first pass measures
 * each visible child and adds up its height and vertical margins, but defers weighted zero-height
 * children when the height is exact. The total plus padding is then resolved against the height
 * spec. When a child was deferred, or there is spare height and some weight, a second pass
 * measures each weighted child at an exact share of that height. The width is the widest child
 * plus padding, where match_parent children count only their margins unless every child matches
 * the parent or the width is exact.
 */
package com.dorderia.inapp.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class InAppLinearLayout extends LinearLayout {
    public InAppLinearLayout(final Context context) {
        super(context);
    }

    public InAppLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InAppLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Running sum of child heights and vertical margins. Padding is added after the first
        // pass.
        int heightWithWeight = 0;
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        int maxHorizontal = 0;
        int combinedMeasuredStateHorizontal = 0;
        // Widest child when match_parent children count only their margins. It is used when the
        // width spec is not exact.
        int alternativeMaxHorizontal = 0;
        int childrenHorizontalWithWeight = 0;
        boolean allMatchParent = true;
        float totalWeight = 0;
        final int childCount = getChildCount();
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Set when a weighted child was deferred. This forces the second pass even if there is no
        // spare height.
        boolean skippedMeasure = false;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if ((child != null) && (child.getVisibility() != GONE)) {
                final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                totalWeight += lp.weight;

                //Weighted children in an exact height only reserve their margins for now
                if ((heightMode == MeasureSpec.EXACTLY) && (lp.height == 0) && (lp.weight > 0)) {
                    // Math.max keeps the total from shrinking when the margins are negative.
                    heightWithWeight = Math.max(heightWithWeight, heightWithWeight + lp.topMargin + lp.bottomMargin);
                    skippedMeasure = true;
                } else {
                    //Measure weighted children with zero height as wrap_content first
                    int oldHeight = Integer.MIN_VALUE;
                    if ((lp.height == 0) && (lp.weight > 0)) {
                        oldHeight = 0;
                        // Measuring as wrap_content gives the child a natural height. The original
                        // 0 is restored just after, so the layout params end up unchanged.
                        lp.height = LayoutParams.WRAP_CONTENT;
                    }
                    // totalWeight already includes this child. Only while no weighted child has
                    // been seen is the height used so far passed in. Otherwise 0 is passed, so
                    // later children are measured against the full height.
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, totalWeight == 0 ? heightWithWeight : 0);
                    if (oldHeight != Integer.MIN_VALUE) {
                        lp.height = oldHeight;
                    }
                    // As above, Math.max ignores a net negative contribution from margins.
                    heightWithWeight = Math.max(heightWithWeight, heightWithWeight + child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                }

                //Calculate width
                final boolean matchWidthLocally = (widthMode != MeasureSpec.EXACTLY) && (lp.width == LayoutParams.MATCH_PARENT);
                // A match_parent child in a non-exact width contributes only its margins to the
                // alternative widths, because its own width depends on the parent's.
                final int margin = lp.leftMargin + lp.rightMargin;
                final int measuredWidth = child.getMeasuredWidth() + margin;
                maxHorizontal = Math.max(maxHorizontal, measuredWidth);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    combinedMeasuredStateHorizontal = combineMeasuredStates(combinedMeasuredStateHorizontal, child.getMeasuredState());
                }
                allMatchParent = allMatchParent && (lp.width == LayoutParams.MATCH_PARENT);

                //Track weighted and unweighted widths separately
                if (lp.weight > 0) {
                    // Weighted widths are kept apart and merged into the alternative width only if
                    // the second pass does not run. That pass recomputes every child's width
                    // itself.
                    childrenHorizontalWithWeight = Math.max(childrenHorizontalWithWeight, matchWidthLocally ? margin : measuredWidth);
                } else {
                    alternativeMaxHorizontal = Math.max(alternativeMaxHorizontal, matchWidthLocally ? margin : measuredWidth);
                }
            }
        }

        //Finish computing height
        heightWithWeight += getPaddingTop() + getPaddingBottom();
        // No child state is passed for height. The low 24 bits below strip the state flags,
        // leaving the pixel size.
        final int heightSizeAndState = resolveMeasuredSize(Math.max(heightWithWeight, getSuggestedMinimumHeight()), heightMeasureSpec, 0);
        final int heightSize = heightSizeAndState & 0x00ffffff;

        //Distribute the available height among weighted children
        if (!skippedMeasure && ((heightSize <= heightWithWeight) || !(totalWeight > 0))) {
            // The second pass is skipped only when nothing was deferred and either the content
            // already fills the height or there is no weight.
            alternativeMaxHorizontal = Math.max(alternativeMaxHorizontal, childrenHorizontalWithWeight);
        } else {
            // android:weightSum is used when positive, otherwise the sum of the weights. For
            // weights 1 and 2 over a height of 300, the shares are 100 and 200, taken from the
            // full resolved height.
            final float weightDivisor = getWeightSum() > 0 ? getWeightSum() : totalWeight;
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    if (lp.weight > 0) {
                        final int share = (int) (lp.weight * heightSize / weightDivisor);

                        //Figure out small height
                        final int childWidthMeasureSpec = getChildMeasureSpec(
                                widthMeasureSpec,
                                paddingLeft + paddingRight + lp.leftMargin + lp.rightMargin,
                                lp.width);
                        // Deferred children get exactly their share. Others get the larger of
                        // their wrap height and the share, so a weight never shrinks them.
                        // Negative results become 0.
                        final int childHeight = ((lp.height == 0) && (heightMode == MeasureSpec.EXACTLY)) ?
                                share > 0 ? share : 0 :
                                Math.max(child.getMeasuredHeight(), share) < 0 ? 0 :
                                        Math.max(child.getMeasuredHeight(), share);
                        // The height is forced exact so the child lays out at the chosen size,
                        // whatever its own height param.
                        child.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            combinedMeasuredStateHorizontal = combineMeasuredStates(
                                    combinedMeasuredStateHorizontal,
                                    child.getMeasuredState() & (MEASURED_STATE_MASK >> MEASURED_HEIGHT_STATE_SHIFT));
                        }
                    }

                    //Calculate maxHorizontal
                    final int margin = lp.leftMargin + lp.rightMargin;
                    // Widths are recomputed for every visible child because remeasuring weighted
                    // children can change their widths.
                    final int measuredWidth = child.getMeasuredWidth() + margin;
                    maxHorizontal = Math.max(maxHorizontal, measuredWidth);

                    //Calculate alternative width
                    final boolean matchWidthLocally = (widthMode != MeasureSpec.EXACTLY) && (lp.width == LayoutParams.MATCH_PARENT);
                    final int altHorizontal = matchWidthLocally ? margin : measuredWidth;
                    alternativeMaxHorizontal = Math.max(alternativeMaxHorizontal, altHorizontal);
                    allMatchParent = allMatchParent && (lp.width == LayoutParams.MATCH_PARENT);
                }
            }
        }

        //Use the alternative width unless every child matches the parent
        if (!allMatchParent && (widthMode != MeasureSpec.EXACTLY)) {
            // If every child is match_parent, the widest measured child is kept. Otherwise the
            // width comes from the alternative, which excludes match_parent widths.
            maxHorizontal = alternativeMaxHorizontal;
        }

        //Configure measured dimensions
        setMeasuredDimension(
                resolveMeasuredSize(Math.max(maxHorizontal + (paddingLeft + paddingRight), getSuggestedMinimumWidth()),
                        widthMeasureSpec, combinedMeasuredStateHorizontal),
                heightSizeAndState);
    }

    /**
     * On older platforms resolveSize returns the size without the too-small state bits, and
     * childrenState is ignored.
     */
    private static int resolveMeasuredSize(final int spec, final int measureSpec, final int childrenState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return resolveSizeAndState(spec, measureSpec, childrenState);
        } else {
            return resolveSize(spec, measureSpec);
        }
    }
}
