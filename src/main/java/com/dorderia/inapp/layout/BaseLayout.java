/*
 * Holds the binding steps that each concrete layout calls on its freshly inflated view. Each step
 * reads one part of the message model and styles the view found under a fixed id, so a layout
 * resource must contain that id for every part it binds. Pictures for the background, the image
 * and the buttons come from an ImageCache instance obtained by package name and are looked up by
 * URI and campaign id. The lookup and decode run in a Runnable posted to the target view, so they
 * happen later on the UI thread. Any element with an action gets an ActionClickListener that
 * shares the message and the owning dialog.
 */
package com.dorderia.inapp.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.dorderia.inapp.controlers.LayoutFactory;
import com.dorderia.inapp.models.InAppBackground;
import com.dorderia.inapp.models.InAppButton;
import com.dorderia.inapp.models.InAppCloseButton;
import com.dorderia.inapp.models.InAppImage;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.models.InAppText;
import com.dorderia.inapp.views.CloseButton;
import com.dorderia.inapp.views.ScaledBitmapDrawable;
import com.dorderia.inapp.views.ScalableImageView;

import java.io.File;

import dorderia.utils.ImageCache;
import dorderia.utils.DorderiaUtils;

public abstract class BaseLayout {

    protected Context context;
    protected final InAppMessage message;
    /**
     * Passed into every ActionClickListener so that any tapped element can dismiss this dialog.
     */
    private  final InAppDialogFragment dialog;

    public BaseLayout(Context context, InAppDialogFragment dialog, InAppMessage inAppMessage) {
        this.context = context;
        message = inAppMessage;
        this.dialog = dialog;
    }


    /**
     * Applies up to three independent effects: an immediate colour shape when a colour is set, a
     * posted bitmap that replaces it when a URI is set, and a click action when one is set. The
     * background model must be non-null, and every caller shown checks this first.
     */
    protected void applyBackground(final View view) {

        final View background = view.findViewById(R.id.layout_background);
        final InAppBackground backgroundModel = message.getBackground();

        // Fill and border colour both go through Color.parseColor, which throws
        // IllegalArgumentException on a string it cannot parse. Nothing here catches it, so
        // through LayoutFactory the dialog ends up with no view.
        if (!TextUtils.isEmpty(backgroundModel.getColor())) {

            GradientDrawable gradientDrawable =new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(Color.parseColor(backgroundModel.getColor()));
            gradientDrawable.setCornerRadius(DorderiaUtils.dpToPixels(backgroundModel.getRadius()));
            gradientDrawable.setStroke(backgroundModel.getBorderWidth(),Color.parseColor(backgroundModel.getBorderColor()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                background.setBackground(gradientDrawable);
            else
                background.setBackgroundDrawable(gradientDrawable);

            // The cast needs layout_background to sit inside a RelativeLayout. Its margins are
            // changed on the params object in place and equal the border width on all four sides.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) background.getLayoutParams();
            int dp =  backgroundModel.getBorderWidth();

            lp.setMargins(dp,dp,dp,dp);
        }

        if (!TextUtils.isEmpty(backgroundModel.getUri())) {

            // Lookup and decode run in the posted Runnable, where errors are only logged and no
            // longer reach LayoutFactory, so a bad image leaves the colour shape, if there is one,
            // in place.
            background.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        File file = ImageCache.
                                getInstance(context.getPackageName()).
                                getImage(backgroundModel.getUri(),message.getCid());

                        // A missing cache file or a bitmap that does not decode changes nothing
                        // and logs nothing.
                        if (null != file && file.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                            if (null != bitmap) {

                                ScaledBitmapDrawable bitmapDrawable = new ScaledBitmapDrawable(bitmap);
                                bitmapDrawable.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                bitmapDrawable.setBorderColor(Color.parseColor(backgroundModel.getBorderColor()));
                                bitmapDrawable.setBorderWidth(DorderiaUtils.dpToPixels(backgroundModel.getBorderWidth()));
                                bitmapDrawable.setCornerRadius(DorderiaUtils.dpToPixels(backgroundModel.getRadius()));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    background.setBackground(bitmapDrawable);
                                else
                                    background.setBackgroundDrawable(bitmapDrawable);
                            }

                        }
                    }catch (MktoException mke){
                        DorderiaUtils.logError(mke.getMessage());
                    }catch (Exception e){
                        DorderiaUtils.logError(e.getLocalizedMessage());
                    }
                }
            });
        }
        // A non-null action makes the whole background area tappable.
        if (null != backgroundModel.getAction()){
            background.setOnClickListener(new ActionClickListener(backgroundModel.getAction(),
                    message,dialog));
        }
    }

    /**
     * Needs a non-null image model and an image view under layout_image; the background model may
     * be absent.
     */
    protected void applyImage(View view) {
        final ImageView imageView = (ImageView)view.findViewById(R.id.layout_image);

        final InAppImage imageModel = message.getImage();

        int background_width = 0;

        // The background's border width, converted to pixels, is added to the image's own margin
        // so the image sits inside the border; without a background the offset is 0.
        if(null != message.getBackground())
            background_width = (int) DorderiaUtils.dpToPixels(message.getBackground().getBorderWidth());

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)imageView.getLayoutParams();
        int dp = (int) DorderiaUtils.dpToPixels(imageModel.getMargin()) + background_width;
        // Left, top and right get the combined margin, and the bottom margin is always 0.
        lp.setMargins(dp,dp,dp,0);
        imageView.setLayoutParams(lp);
        // Colour 0 is fully transparent, which clears any background the resource gave the image
        // view.
        imageView.setBackgroundColor(0);

        // The model's scale type is honoured only by a ScalableImageView; a plain ImageView, or an
        // absent scale type, falls back to CENTER_CROP.
        if(null != imageModel.getScaleType()){

            if(imageView instanceof ScalableImageView)
                ((ScalableImageView) imageView).setScale(imageModel.getScaleType());
            else
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


        imageView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = ImageCache.
                            getInstance(context.getPackageName()).
                            getImage(imageModel.getUri(),message.getCid());

                    // A file that exists but fails to decode clears the image, while a missing
                    // file leaves the resource's image in place.
                    if(null != file && file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                        if(null != bitmap){

                            ScaledBitmapDrawable bitmapDrawable  = new ScaledBitmapDrawable(bitmap);
                            bitmapDrawable.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            bitmapDrawable.setBorderColor(Color.parseColor(imageModel.getBorderColor()));
                            bitmapDrawable.setBorderWidth(imageModel.getBorderWidth());
                            bitmapDrawable.setCornerRadius(imageModel.getRadius());

                            imageView.setImageDrawable(bitmapDrawable);
                        }
                        else
                            imageView.setImageDrawable(null);
                    }
                }catch (MktoException mke){
                    DorderiaUtils.logError(mke.getMessage());
                }catch (Exception e){
                    DorderiaUtils.logError(e.getMessage());
                }
            }
        });

        if(null != imageModel.getAction()){

            imageView.setOnClickListener(new ActionClickListener(imageModel.getAction(),
                    message, dialog));
        }


    }

    /**
     * Needs a close-button model and a CloseButton view under layout_close_button, and its colour
     * goes through Color.parseColor like the others. The listener is attached with whatever action
     * the model holds; an action of "close" makes ActionClickListener only dismiss the dialog.
     */
    protected void applyCloseButton(View view) {

        final CloseButton closeButton = (CloseButton)view.findViewById(R.id.layout_close_button);
        closeButton.setLayoutParams(closeButtonLayoutParams(closeButton));
        closeButton.setStyle(message.getCloseButton().getStyle());
        closeButton.setTint(Color.parseColor(message.getCloseButton().getColor()));
        closeButton.setOnClickListener(new ActionClickListener(message.
                getCloseButton()
                .getAction(),
                message,dialog)
        );
    }


    protected void applyPrimaryText(View view) {

        TextView primary_text = (TextView) view.findViewById(R.id.layout_primary_text);
        applyText(message.getPrimaryText(), primary_text);

    }

    protected void applySecondaryText(View view) {
        TextView secondary_text = (TextView)view.findViewById(R.id.layout_secondary_text);
        applyText(message.getSecondaryText(), secondary_text);

    }

    /**
     * Shared by both text slots. The alignment must be non-null, since equalsIgnoreCase is called
     * on it. "start", "center" and "end" in any case map to LEFT, CENTER and RIGHT, and any other
     * value also centres the text.
     */
    private void applyText(final InAppText inAppText, TextView textView) {
        
        final TextView textView1 = textView;

        //setting gravity
        if (inAppText.getAlignment().equalsIgnoreCase("start")) {
            textView.setGravity(Gravity.LEFT);
        } else if (inAppText.getAlignment().equalsIgnoreCase("center")) {
            textView.setGravity(Gravity.CENTER);
        } else if (inAppText.getAlignment().equalsIgnoreCase("end")) {
            textView.setGravity(Gravity.RIGHT);
        } else {
            textView.setGravity(Gravity.CENTER);

        }

        SpannableString styledString = new SpannableString(inAppText.getText());

        // Underline, bold and italic each span the whole string and can combine; bold and italic
        // together give two StyleSpans that render as bold italic.
        if (inAppText.isUnderline()) {
            styledString.setSpan(new UnderlineSpan(), 0, styledString.length(), 0);
        }

        if (inAppText.isBold()) {

            styledString.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD),
                    0, styledString.length(),
                    0);
        }
        if (inAppText.isItalic()) {
            styledString.setSpan(
                    new StyleSpan(android.graphics.Typeface.ITALIC),
                    0, styledString.length(),
                    0);
        }



        textView1.setText(styledString);
        // The one-argument setTextSize reads the size as scaled pixels (sp), and the same number
        // also picks the line cap.
        textView1.setTextSize(inAppText.getSize());
        textView1.setMaxLines(maxLinesFor(inAppText.getSize()));
        textView1.setTextColor(Color.parseColor(inAppText.getColor()));

        // Text is tappable only when the model gives it an action.
        if(null != inAppText.getAction()){

            textView1.setOnClickListener(new ActionClickListener(inAppText.getAction(),
                    message, dialog)
            );
        }
        
    }


    protected void applyPrimaryButton(View view) {

        Button primary_btn = (Button) view.findViewById(R.id.layout_primary_button);
         applyButton(message.getPrimaryButton(), primary_btn);
    }

    protected void applySecondaryButton(View view) {

        Button secondary_btn = (Button) view.findViewById(R.id.layout_secondary_button);
        applyButton(message.getSecondaryButton(), secondary_btn);
    }

    /**
     * Labels are styled as in applyText but with no alignment or line cap. The URI decides the
     * background: with one, a cached bitmap is posted and the colour, border, gradient and style
     * settings are not used; without one, a colour shape is built at once.
     */
    private void applyButton(final InAppButton inAppButton, final Button button) {

        SpannableString styledString =  new SpannableString(inAppButton.getText());

        if (inAppButton.getUnderline()) {
            styledString.setSpan(new UnderlineSpan(), 0, styledString.length(), 0);
        }

        if (inAppButton.getBold()) {
            styledString.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD),
                    0, styledString.length(),
                    0);
        }

        if (inAppButton.getItalic()) {

            styledString.setSpan(
                    new StyleSpan(android.graphics.Typeface.ITALIC),
                    0, styledString.length(),
                    0);
        }

        button.setText(styledString);
        button.setTextSize(inAppButton.getTextSize());
        button.setTextColor(Color.parseColor(inAppButton.getTextColor()));


        if(null != inAppButton.getAction()){
            button.setOnClickListener(new ActionClickListener(
                    inAppButton.getAction(),
                    message, dialog)
            );
        }
        if(null != inAppButton.getUri()){

            // If the cached image is missing or fails to decode, the button keeps the background
            // from its resource, because no colour fallback is applied on this path.
            button.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = ImageCache.
                                getInstance(context.getPackageName()).
                                getImage(inAppButton.getUri(),message.getCid());

                        if(null != file && file.exists()) {

                            Bitmap bitmap = BitmapFactory.decodeFile(
                                    file.getAbsolutePath());

                            if(null != bitmap){
                                ScaledBitmapDrawable bitmapDrawable  = new
                                        ScaledBitmapDrawable(bitmap);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    button.setBackground(bitmapDrawable);
                                else
                                    button.setBackgroundDrawable(bitmapDrawable);
                            }
                        }
                    }catch (MktoException mke){
                        DorderiaUtils.logError(mke.getMessage());
                    }catch (Exception e){
                        DorderiaUtils.logError(e.getMessage());
                    }
                }
            });

        }else{
            // The fill colour must parse with Color.parseColor, and this shape becomes the bottom
            // layer.
            GradientDrawable borderShape = new GradientDrawable();
            borderShape.setColor(Color.parseColor(inAppButton.getColor()));

            if (inAppButton.getBorder()) {
                // The border uses InAppButton's default width and colour constants, not values
                // from the model.
                borderShape.setStroke(InAppButton.DEFAULT_BORDERWIDTH, InAppButton.DEFAULT_BORDERCOLOR);
            }

            applyCornerRadius(borderShape,inAppButton);

            LayerDrawable ret;

            // A LayerDrawable draws its layers in array order, so the gradient is drawn over the
            // colour shape; it gets the same corner radius so both layers share one outline.
            if (inAppButton.getGradient()) {


                GradientDrawable gradientDrawable = createBackgroundGradient();
                  applyCornerRadius(gradientDrawable,inAppButton);
                ret = new LayerDrawable(
                        new Drawable[]{borderShape, gradientDrawable});

            } else
                ret = new LayerDrawable(new Drawable[]{borderShape});

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                button.setBackground(ret);
            else
                button.setBackgroundDrawable(ret);

        }
    }

    /**
     * The radius follows the button style: STYLE1 gives 0 dp, STYLE2 8 dp and STYLE3 28 dp, each
     * converted to pixels. Any other style leaves the drawable's radius unchanged.
     */
    public void applyCornerRadius(GradientDrawable gradientDrawable,InAppButton inAppButton){
        switch (inAppButton.getStyle()){
            case STYLE1:
                gradientDrawable.setCornerRadius(DorderiaUtils.dpToPixels(0));
                break;
            case STYLE2:
                gradientDrawable.setCornerRadius(DorderiaUtils.dpToPixels(8));
                break;
            case STYLE3:
                gradientDrawable.setCornerRadius(DorderiaUtils.dpToPixels(28));
                break;
        }
    }

    /**
     * Adds alignment rules to the close button's existing params and returns that same object. The
     * alignment must be non-null. "start" in any case picks the left or start side, and any other
     * value, including "end", picks the right or end side.
     */
    protected ViewGroup.LayoutParams closeButtonLayoutParams(CloseButton closeButton) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        LayoutFactory.LayoutType layout_type = message.getLayoutType();
        String align = message.getCloseButton().getLayoutAlignment();

        // Only layouts 1 to 3 with a STYLE5 close button pin it to the top corner of
        // layout_content with zero margins; every other combination pins it to the top corner of
        // the parent and keeps the margins from the resource. For example, Layout4 with STYLE5 and
        // "start" gets ALIGN_PARENT_START and ALIGN_PARENT_TOP on API 19 and later.
        if((layout_type == LayoutFactory.LayoutType.LAYOUT_1 || layout_type ==  LayoutFactory.LayoutType.LAYOUT_2
                || layout_type == LayoutFactory.LayoutType.LAYOUT_3)
                && (message.getCloseButton().getStyle() == InAppCloseButton.CloseButtonStyle.STYLE5)){

            if(align.equalsIgnoreCase("start")){
                layoutParams.addRule(toRelativeRule(RelativeLayout.ALIGN_LEFT),R.id.layout_content);
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.layout_content);
            }
            else {
                layoutParams.addRule(toRelativeRule(RelativeLayout.ALIGN_RIGHT),R.id.layout_content);
                layoutParams.addRule(RelativeLayout.ALIGN_TOP,R.id.layout_content);
            }
            layoutParams.setMargins(0,0,0,0);

            // From API 17, start and end margins are held apart from left and right, so they are
            // zeroed too.
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.setMarginEnd(0);
                layoutParams.setMarginStart(0);
            }
        }
        else {
            if (align.equalsIgnoreCase("start")) {
                layoutParams.addRule(toRelativeRule(RelativeLayout.ALIGN_PARENT_LEFT));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                layoutParams.addRule(toRelativeRule(RelativeLayout.ALIGN_PARENT_RIGHT));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        }

        return layoutParams;
    }

    // On API 19+ swaps left/right alignment rules for their start/end counterparts.
    int toRelativeRule(int i) {

        // Rules with no relative counterpart, and every rule below API 19, come back unchanged;
        // for example, ALIGN_RIGHT becomes ALIGN_END on API 19 but stays ALIGN_RIGHT on API 18.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            switch (i){


                case RelativeLayout.ALIGN_LEFT:
                    i = RelativeLayout.ALIGN_START;
                    break;

                case RelativeLayout.ALIGN_PARENT_RIGHT:
                    i = RelativeLayout.ALIGN_PARENT_END;
                    break;

                case RelativeLayout.ALIGN_PARENT_LEFT:
                    i = RelativeLayout.ALIGN_PARENT_START;
                    break;

                case RelativeLayout.ALIGN_RIGHT:
                    i = RelativeLayout.ALIGN_END;
                    break;

            }
        }
        return i;
    }


    /**
     * Returns a new drawable on every call, so each button's gradient layer can take its own
     * corner radius; the colours come from the gradient_start and gradient_end resources.
     */
    public GradientDrawable createBackgroundGradient() {
        int[] colors = {context.getResources().getColor(R.color.gradient_start),
                context.getResources().getColor(R.color.gradient_end)};

        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                colors);

        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        return gradientDrawable;
    }

    /**
     * The thresholds are exclusive: 31 and above allow 1 line, 21 to 30 allow 2, and 20 or less,
     * including 0 and negatives, allow 3. For example, size 30 still gets 2 lines.
     */
    public int maxLinesFor(int size) {

        if (size > 30) {

            return 1;
        } else if (size > 20) {

            return 2;
        } else
            return 3;
    }
}
