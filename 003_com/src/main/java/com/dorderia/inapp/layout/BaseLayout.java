package com.dorderia.inapp.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderia.R;
import com.dorderia.errors.MktoException;
import com.dorderia.inapp.controlers.ActionClickListener;
import com.dorderia.inapp.controlers.InAppDialogFragment;
import com.dorderia.inapp.controlers.InAppViewFactory;
import com.dorderia.inapp.models.InAppBackground;
import com.dorderia.inapp.models.InAppButton;
import com.dorderia.inapp.models.InAppCloseButton;
import com.dorderia.inapp.models.InAppImage;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.models.InAppText;
import com.dorderia.inapp.views.CloseButton;
import com.dorderia.inapp.views.RoundedBitmapDrawable;
import com.dorderia.inapp.views.ScalableImageView;

import java.io.File;

import dorderia.utils.ImageCache;
import dorderia.utils.SdkUtils;

/**
 * Represents a template or blueprint for the actual layout.
 */
public abstract class BaseLayout {

    /**
     * Subclasses choose which parts to apply. Each apply method assumes its part of the message is
     * non-null and its view id exists in the inflated layout.
     */
    protected final InAppMessage message;
    protected Context context;
    private final InAppDialogFragment dialog;

    public BaseLayout(final Context context, final InAppDialogFragment
            inAppImageDialog, final InAppMessage message) {
        this.context = context;
        this.message = message;
        this.dialog = inAppImageDialog;
    }

    protected final void applyBackground(View layout) {
        final View background = layout.findViewById(R.id.layout_background);
        final InAppBackground backgroundContent = message.getBackground();

        // The color fill is drawn only when a color string is set. The border color must then
        // parse too, or Color.parseColor throws.
        if (!TextUtils.isEmpty(backgroundContent.getColor())) {
            GradientDrawable bg = new GradientDrawable();

            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(Color.parseColor(backgroundContent.getColor()));
            bg.setCornerRadius(SdkUtils.dpToPx(backgroundContent.getRadius()));
            bg.setStroke(backgroundContent.getBorderWidth(), Color.parseColor(backgroundContent.getBorderColor()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                background.setBackground(bg);
            } else {
                background.setBackgroundDrawable(bg);
            }

            // The background view's parent must be a RelativeLayout for this cast. The margins
            // equal the value passed to setStroke, so a width of 4 leaves 4 on every side.
            RelativeLayout.LayoutParams adjustMargins = ((RelativeLayout.LayoutParams) background.getLayoutParams());
            int adjustBy = backgroundContent.getBorderWidth();
            adjustMargins.setMargins(adjustBy, adjustBy, adjustBy, adjustBy);
        }

        if (!TextUtils.isEmpty(backgroundContent.getUri())) {
            final View finalBackground = background;
            // Image loading is posted to the view's queue. It runs on the UI thread after the
            // current layout pass, and it looks up the file by URI and campaign id.
            background.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = ImageCache.getInstance(context.getPackageName()).getImage(backgroundContent.getUri(), message.getCampaignId());
                        /*
                         * Suppose the image retrieval fails, we just return the View without setting the Background Image.
                         */
                        if (null != file && file.exists()) {
                            Bitmap backgroundImage = BitmapFactory.decodeFile(file.getAbsolutePath());
                            /*
                             * Suppose background image is decoded into a null bitmap,
                             * just fail silently and return the view back
                             */
                            if (null == backgroundImage) {
                                return;
                            }
                            // Both branches build the same drawable. Only the setter differs,
                            // because setBackground exists from API 16 on.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(backgroundImage);
                                drawable.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                drawable.setBorderColor(Color.parseColor(backgroundContent.getBorderColor()));
                                drawable.setBorderWidth(SdkUtils.dpToPx(backgroundContent.getBorderWidth()));
                                drawable.setRadius(SdkUtils.dpToPx(backgroundContent.getRadius()));

                                finalBackground.setBackground(drawable);
                            } else {
                                RoundedBitmapDrawable bitmapDrawable = new RoundedBitmapDrawable(backgroundImage);
                                bitmapDrawable.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                bitmapDrawable.setBorderColor(Color.parseColor(backgroundContent.getBorderColor()));
                                bitmapDrawable.setBorderWidth(SdkUtils.dpToPx(backgroundContent.getBorderWidth()));
                                bitmapDrawable.setRadius(SdkUtils.dpToPx(backgroundContent.getRadius()));
                                finalBackground.setBackgroundDrawable(bitmapDrawable);
                            }
                        }
                    } catch (Exception e) {
                        SdkUtils.logError(e.getLocalizedMessage());
                    } catch (MktoException e) {
                        SdkUtils.logError(e.getMessage());
                    }
                }
            });
        }

        // The listener is attached whenever an action is set, even an empty one.
        if (null != backgroundContent.getAction()) {
            /* Apply Click Action */
            View finalBackground = background;
            finalBackground.setOnClickListener(new ActionClickListener(backgroundContent.getAction(), message, dialog));
        }
    }

    /**
     * Precondition: getImage is non-null and the layout holds an ImageView with id layout_image.
     */
    protected final void applyImage(View layout) {
        final ImageView image = (ImageView) layout.findViewById(R.id.layout_image);
        final InAppImage imageContent = message.getImage();

        int backgroundBorder = 0;
        if (null != message.getBackground()) {
            backgroundBorder = (int) SdkUtils.dpToPx(message.getBackground().getBorderWidth());
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                image.getLayoutParams();

        // The image margin adds the background border, both through dpToPx, on top, left and
        // right. The bottom margin stays 0.
        int imageMargin = (int) SdkUtils.dpToPx(imageContent.getMargin()) + backgroundBorder;
        params.setMargins(imageMargin, imageMargin, imageMargin, 0);
        image.setLayoutParams(params);
        image.setBackgroundColor(Color.TRANSPARENT);

        // Only a ScalableImageView takes the message's scale mode. Any other ImageView, or a
        // missing scale type, falls back to CENTER_CROP.
        if (null != imageContent.getScaleType()) {
            if (image instanceof ScalableImageView) {
                ((ScalableImageView) image).setScaleMode(imageContent.getScaleType());
            } else {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        image.post(new Runnable() {
            public void run() {
                try {
                    File file = ImageCache.getInstance(context.getPackageName()).getImage(imageContent.getUri(), message.getCampaignId());

                    if (null != file && file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                        // An undecodable file clears the image. The background path instead keeps
                        // whatever it already shows.
                        if (null == bitmap) {
                            image.setImageDrawable(null);
                            return;
                        }

                        /*
                         * Decoding the bitmap and create a ImageDrawable with Rounded and Stroke Corners.
                         */
                        RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(bitmap);
                        drawable.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        drawable.setBorderColor(Color.parseColor(imageContent.getBorderColor()));
                        // Here the border width and radius are passed as stored. The background
                        // path passes them through dpToPx.
                        drawable.setBorderWidth(imageContent.getBorderWidth());
                        drawable.setRadius(imageContent.getRadius());
                        image.setImageDrawable(drawable);
                    }
                } catch (final Exception e) {
                    SdkUtils.logError(e.getMessage());
                } catch (MktoException e) {
                    SdkUtils.logError(e.getMessage());
                }
            }
        });

        if (null != imageContent.getAction()) {
            /*
             * Apply Click Action
             */
            image.setOnClickListener(new ActionClickListener(imageContent.getAction(), message, dialog));
        }
    }

    /**
     * For layouts 1 to 3 with STYLE5, the button anchors to the top corner of layout_content with
     * zero margins. Every other case anchors to the parent's top corner.
     */
    protected final void applyCloseButton(View layout) {
        CloseButton closeButton = (CloseButton) layout.findViewById(R.id.layout_close_button);
        RelativeLayout.LayoutParams closeButtonAlign = ((RelativeLayout.LayoutParams) closeButton.getLayoutParams());

        InAppViewFactory.LayoutType layoutType = message.getLayoutType();
        // Any alignment other than "start", in any case, puts the button on the end (right) side.
        // A null alignment throws.
        String layoutAlignment = message.getCloseButton().getLayoutAlignment();

        if (layoutType == InAppViewFactory.LayoutType.LAYOUT_1 || layoutType == InAppViewFactory.LayoutType.LAYOUT_2 ||
                layoutType == InAppViewFactory.LayoutType.LAYOUT_3) {
            if (message.getCloseButton().getStyle() == InAppCloseButton.Style.STYLE5) {
                if (layoutAlignment.equalsIgnoreCase("start")) {
                    closeButtonAlign.addRule(toCloseButtonRule(RelativeLayout.ALIGN_LEFT), R.id.layout_content);
                    closeButtonAlign.addRule(RelativeLayout.ALIGN_TOP, R.id.layout_content);
                } else {
                    closeButtonAlign.addRule(toCloseButtonRule(RelativeLayout.ALIGN_RIGHT), R.id.layout_content);
                    closeButtonAlign.addRule(RelativeLayout.ALIGN_TOP, R.id.layout_content);
                }

                /* Reset the Margins */
                closeButtonAlign.setMargins(0, 0, 0, 0);
                // Start and end margins exist from API 17 on. They are cleared too, because
                // relative margins set in XML would override the zeroed left and right.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    closeButtonAlign.setMarginEnd(0);
                    closeButtonAlign.setMarginStart(0);
                }
            } else {
                if (layoutAlignment.equalsIgnoreCase("start")) {
                    closeButtonAlign.addRule(toCloseButtonRule(RelativeLayout.ALIGN_PARENT_LEFT));
                    closeButtonAlign.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    closeButtonAlign.addRule(toCloseButtonRule(RelativeLayout.ALIGN_PARENT_RIGHT));
                    closeButtonAlign.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
            }
        } else {
            if (layoutAlignment.equalsIgnoreCase("start")) {
                closeButtonAlign.addRule(toCloseButtonRule(RelativeLayout.ALIGN_PARENT_LEFT));
                closeButtonAlign.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                closeButtonAlign.addRule(toCloseButtonRule(RelativeLayout.ALIGN_PARENT_RIGHT));
                closeButtonAlign.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        }
        // Rules are added to the existing params, so applying twice to the same view would stack
        // them.
        closeButton.setLayoutParams(closeButtonAlign);

        closeButton.setStyle(message.getCloseButton().getStyle());
        closeButton.setTint(Color.parseColor(message.getCloseButton().getColor()));
        // The close listener is attached even when getAction is null.
        closeButton.setOnClickListener(new ActionClickListener(message.getCloseButton().getAction(), message, dialog));
    }

    protected final void applyPrimaryText(View layout) {
        TextView primaryText = (TextView) layout.findViewById(R.id.layout_primary_text);
        InAppText text = message.getPrimaryText();
        styleText(text, primaryText);
    }

    protected final void applySecondaryText(View layout) {
        TextView secondaryText = (TextView) layout.findViewById(R.id.layout_secondary_text);
        InAppText text = message.getSecondaryText();
        styleText(text, secondaryText);
    }

    /**
     * "start" maps to LEFT and "end" to RIGHT. "center" and any other value map to CENTER. A null
     * alignment throws.
     */
    private void styleText(InAppText text, TextView inAppTextView) {

        if (text.getAlignment().equalsIgnoreCase("start"))
            inAppTextView.setGravity(Gravity.LEFT);
        else if (text.getAlignment().equalsIgnoreCase("center"))
            inAppTextView.setGravity(Gravity.CENTER);
        else if (text.getAlignment().equalsIgnoreCase("end"))
            inAppTextView.setGravity(Gravity.RIGHT);
        else
            inAppTextView.setGravity(Gravity.CENTER);

        SpannableString styledText = new SpannableString(text.getText());

        if (text.isUnderline()) {
            // Each span covers the whole text. Bold and italic together become two separate
            // StyleSpans.
            styledText.setSpan(new UnderlineSpan(), 0, styledText.length(), 0);
        }

        if (text.isBold()) {
            styledText.setSpan(new StyleSpan(Typeface.BOLD), 0, styledText.length(), 0);
        }

        if (text.isItalic()) {
            styledText.setSpan(new StyleSpan(Typeface.ITALIC), 0, styledText.length(), 0);
        }

        inAppTextView.setText(styledText);
        // setTextSize with a bare number is read as sp.
        inAppTextView.setTextSize(text.getSize());

        int maxLines;

        // Larger text gets fewer lines. A size of 36 gives 1 line, 30 or 24 give 2, and 20 or less
        // give 3.
        if (text.getSize() > 30) maxLines = 1;
        else if (text.getSize() > 20) maxLines = 2;
        else maxLines = 3;

        inAppTextView.setMaxLines(maxLines);
        inAppTextView.setTextColor(Color.parseColor(text.getColor()));

        if (null != text.getAction()) {
            inAppTextView.setOnClickListener(new ActionClickListener(text.getAction(), message, dialog));
        }
    }

    protected final void applyPrimaryButton(View layout) {
        Button primaryButton = (Button) layout.findViewById(R.id.layout_primary_button);
        InAppButton button = message.getPrimaryButton();
        styleButton(button, primaryButton);
    }

    protected final void applySecondaryButton(View layout) {
        Button secondaryButton = (Button) layout.findViewById(R.id.layout_secondary_button);
        InAppButton button = message.getSecondaryButton();
        styleButton(button, secondaryButton);
    }

    /**
     * Precondition: the button's text and text color are non-null, and the color must parse.
     */
    private void styleButton(final InAppButton button, final Button inAppButton) {
        SpannableString styledText = new SpannableString(button.getText());

        if (button.isUnderline()) {
            styledText.setSpan(new UnderlineSpan(), 0, styledText.length(), 0);
        }

        if (button.isBold()) {
            styledText.setSpan(new StyleSpan(Typeface.BOLD), 0, styledText.length(), 0);
        }

        if (button.isItalic()) {
            styledText.setSpan(new StyleSpan(Typeface.ITALIC), 0, styledText.length(), 0);
        }

        inAppButton.setText(styledText);
        inAppButton.setTextSize(button.getTextSize());
        inAppButton.setTextColor(Color.parseColor(button.getTextColor()));

        if (null != button.getAction()) {
            inAppButton.setOnClickListener(new ActionClickListener(button.getAction(), message, dialog));
        }

        // An image URI takes priority. The button background is then only the image, with no
        // radius or border, and color, border, gradient and style are not used.
        if (null != button.getUri()) {
            inAppButton.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = ImageCache.getInstance(context.getPackageName()).getImage(button.getUri(), message.getCampaignId());
                        /*
                         * Suppose the image retrieval fails, we just return the View without setting the Background Image.
                         */
                        if (null != file && file.exists()) {
                            Bitmap backgroundImage = BitmapFactory.decodeFile(file.getAbsolutePath());
                            /*
                             * Suppose background image is decoded into a null bitmap,
                             * just fail silently and return the view back
                             */
                            if (null == backgroundImage) {
                                return;
                            }
                            RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(backgroundImage);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                inAppButton.setBackground(drawable);
                            } else {
                                inAppButton.setBackgroundDrawable(drawable);
                            }
                        }
                    } catch (final Exception e) {
                        SdkUtils.logError(e.getMessage());
                    } catch (MktoException e) {
                        SdkUtils.logError(e.getMessage());
                    }
                }
            });
        } else {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor(button.getColor()));

            if (button.isBorder()) {
                // The border is always a fixed 2 px white stroke, not taken from the message.
                shape.setStroke(2, Color.WHITE);
            }

            applyCornerRadius(shape, button);

            LayerDrawable layer;

            // The gradient colors come from app resources, not from the message. The gradient is
            // drawn over the solid fill and gets the same corner radius.
            if (button.isGradient()) {
                final int[] colors = {
                        context.getResources().getColor(R.color.gradient_start),
                        context.getResources().getColor(R.color.gradient_end)};

                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                applyCornerRadius(gradient, button);
                layer = new LayerDrawable(new Drawable[]{shape, gradient});
            } else {
                layer = new LayerDrawable(new Drawable[]{shape});
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                inAppButton.setBackground(layer);
            } else {
                inAppButton.setBackgroundDrawable(layer);
            }
        }
    }

    /**
     * STYLE1 gives square corners, STYLE2 8 dp and STYLE3 28 dp. Any other style leaves the
     * drawable's default corners.
     */
    private static void applyCornerRadius(GradientDrawable drawable, InAppButton button) {
        switch (button.getStyle()) {
            case STYLE1:
                drawable.setCornerRadius(SdkUtils.dpToPx(0));
                break;
            case STYLE2:
                drawable.setCornerRadius(SdkUtils.dpToPx(8));
                break;
            case STYLE3:
                drawable.setCornerRadius(SdkUtils.dpToPx(28));
                break;
        }
    }

    /**
     * Maps left/right alignment rules to their start/end counterparts on KitKat and above.
     */
    private static int toCloseButtonRule(int rule) {
        // Below KitKat the rule is returned unchanged. The start/end mapping applies only from
        // KitKat on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return rule;
        }
        switch (rule) {
            case RelativeLayout.ALIGN_RIGHT:
                return RelativeLayout.ALIGN_END;
            case RelativeLayout.ALIGN_LEFT:
                return RelativeLayout.ALIGN_START;
            case RelativeLayout.ALIGN_PARENT_RIGHT:
                return RelativeLayout.ALIGN_PARENT_END;
            case RelativeLayout.ALIGN_PARENT_LEFT:
                return RelativeLayout.ALIGN_PARENT_START;
            default:
                return rule;
        }
    }
}
