/*
 * Builds the visible parts of an in-app message dialog from an InAppMessage model: the background,
 * content image, close button, two text views and two buttons. A concrete subclass supplies
 * setLayout to inflate a view and setView to receive it. The protected setters then find fixed
 * view ids inside that view and style each one from the model. Image-backed parts (background,
 * content image, button image) load in a Runnable posted to the target view. Each one reads a
 * locally cached file keyed by URL and campaign id, decodes it and wraps it in a
 * ScaledBitmapDrawable, and failures are logged through MktoUtils.writeError instead of thrown.
 * Parts that carry an action get an ActionClickListener that shares the message and the dialog
 * fragment.
 */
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
import android.view.LayoutInflater;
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

import dorderia.utils.MktoIOManager;
import dorderia.utils.MktoUtils;

/**
 * Base for in-app layouts; the message, context and fragment set in the constructor are read by
 * every setter and by the deferred runnables, so they must stay valid until those runnables have
 * run.
 */
public abstract class PrimaryLayout {
  /**
   * Used inside posted runnables to get the package name for file lookup, and by getGradient to
   * read color resources.
   */
  protected Context context;
  protected final InAppMessage inAppMessage;
  /**
   * Handed to every ActionClickListener built here, so a tap on any part can act on the dialog
   * that shows the message.
   */
  private final InAppDialogFragment inAppMessageDialogFragment;

  /**
   * Constructs in-app content layout.
   * @param context The Context.
   * @param inAppMessageDialogFragment InAppDialogFragment class.
   * @param inAppMessage {@link com.dorderia.inapp.models.InAppMessage} to be displayed.
   */
  public PrimaryLayout(Context context, InAppDialogFragment inAppMessageDialogFragment, InAppMessage inAppMessage) {
    this.context = context;
    this.inAppMessage = inAppMessage;
    this.inAppMessageDialogFragment = inAppMessageDialogFragment;
  }

  /**
   * Passes the inflated view to be displayed
   * @param view The inflated layout view
   */
  public abstract void setView(View view);

  /**
   * Builds the layout view.
   * @param inflater the inflater
   * @return the generated {@link View} based on layout
   */
  public abstract View setLayout(LayoutInflater inflater);

  /**
   * Set the background view based on the message's {@link com.dorderia.inapp.models.InAppBackground} on the passed in view.
   *
   * @param parent The view to be set.
   */
  protected void setBackgroundView (final View parent) {
    // The parent must contain R.id.layout_background, and the message's background is dereferenced
    // with no null check, so the message must carry one.
    final View view = parent.findViewById(R.id.layout_background);
    final InAppBackground background = inAppMessage.getBackground();

    // The color path runs only for a non-empty color string; Color.parseColor throws
    // IllegalArgumentException for a malformed color, and the border color is parsed here too.
    if (!TextUtils.isEmpty(background.getColor())) {
      GradientDrawable gradientDrawable = new GradientDrawable();
      gradientDrawable.setShape(GradientDrawable.RECTANGLE);
      gradientDrawable.setColor(Color.parseColor(background.getColor()));
      // The radius is converted from dp to pixels, but the stroke width on the next line is passed
      // as the raw border width value.
      gradientDrawable.setCornerRadius(MktoUtils.dpToPx(background.getRadius()));
      gradientDrawable.setStroke(background.getBorderWidth(), Color.parseColor(background.getBorderColor()));

      // setBackground exists from API 16; older devices use the deprecated setBackgroundDrawable
      // with the same effect.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        view.setBackground(gradientDrawable);
      } else {
        view.setBackgroundDrawable(gradientDrawable);
      }

      // The cast requires the background view to sit in a RelativeLayout; a border width of 2, for
      // example, sets a margin of 2 pixels on every side.
      final RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) view.getLayoutParams());
      final int borderWidth = background.getBorderWidth();
      lp.setMargins(borderWidth, borderWidth, borderWidth, borderWidth);
    }
    // Runs after the color path, so when both a color and a URL are set the decoded image replaces
    // the gradient once the posted runnable runs.
    if (!TextUtils.isEmpty(background.getUrl())) {
      // Deferred with post so the lookup and decode run later on the UI thread, after the current
      // layout pass, not during this call.
      view.post(new Runnable() {
        @Override
        public void run() {
          try {
            // If the cached file is missing or fails to decode, the view keeps whatever background
            // it already had, such as the gradient set above.
            File file = MktoIOManager.getIOManager(context.getPackageName()).getFileFromLocal(background.getUrl(), inAppMessage.getCampaignId());
            if (file != null && file.exists()) {
              Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
              if (null != bitmap) {
                ScaledBitmapDrawable mktoDrawable = new ScaledBitmapDrawable(bitmap);
                mktoDrawable.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mktoDrawable.setBorderColor(Color.parseColor(background.getBorderColor()));
                // Unlike the color path, border width and radius are both converted from dp to
                // pixels for the image drawable.
                mktoDrawable.setBorderWidth(MktoUtils.dpToPx(background.getBorderWidth()));
                mktoDrawable.setCornerRadius(MktoUtils.dpToPx(background.getRadius()));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                  view.setBackground(mktoDrawable);
                } else {
                  view.setBackgroundDrawable(mktoDrawable);
                }
              }
            }
          } catch (Exception e) {
            MktoUtils.writeError(e.getLocalizedMessage());
          } catch (MktoException e) {
            MktoUtils.writeError(e.getMessage());
          }
        }
      });
    }
    // The background becomes clickable only when the model gives it an action.
    if (null != background.getAction()) {
      view.setOnClickListener(new ActionClickListener(background.getAction(), inAppMessage, inAppMessageDialogFragment));
    }
  }

  /**
   * Set the content image view based on the passed in {@link com.dorderia.inapp.models.InAppImage} on the passed in view.
   * @param view The view to be set.
   */
  protected void setImageView(View view) {
    // The view must contain an ImageView with id R.id.layout_image, and the message's image model
    // is used with no null check.
    final ImageView imageView = (ImageView) view.findViewById(R.id.layout_image);
    final InAppImage inAppImage = inAppMessage.getInAppImage();

    // The background's border width in pixels is added to the image's own margin to push the image
    // in from the border. For example, with a 10dp margin, a 2dp border and a density of 2, the
    // margin is 20 + 4 = 24 px on left, top and right.
    int parentMargin = 0;
    if (null != inAppMessage.getBackground()) {
      parentMargin = (int) MktoUtils.dpToPx(inAppMessage.getBackground().getBorderWidth());
    }

    ViewGroup.MarginLayoutParams subViewLayoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
    int margin = (int) MktoUtils.dpToPx(inAppImage.getMargin()) + parentMargin;
    // The bottom margin is always 0 and only the other three sides get the computed margin.
    subViewLayoutParams.setMargins(margin, margin, margin, 0);
    imageView.setLayoutParams(subViewLayoutParams);

    imageView.setBackgroundColor(Color.TRANSPARENT);

    // Only a ScalableImageView uses the model's scale type; a plain ImageView, or a null scale
    // type, falls back to CENTER_CROP.
    if (null != inAppImage.getScaleType()) {
      if (imageView instanceof ScalableImageView) {
        ScalableImageView image = (ScalableImageView) imageView;
        image.setScale(inAppImage.getScaleType());
      } else {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
    } else {
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    // If the file exists but cannot be decoded the image is cleared to null; if the file is
    // missing the ImageView is left unchanged.
    imageView.post(new Runnable() {
      @Override
      public void run() {
        try {
          File file = MktoIOManager.getIOManager(context.getPackageName()).getFileFromLocal(inAppImage.getUrl(), inAppMessage.getCampaignId());
          if (file != null && file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (null != bitmap) {
              ScaledBitmapDrawable mktoDrawable = new ScaledBitmapDrawable(bitmap);
              mktoDrawable.setScaleType(ImageView.ScaleType.CENTER_CROP);
              mktoDrawable.setBorderColor(Color.parseColor(inAppImage.getBorderColor()));
              // Here the border width and radius are passed without dp conversion, unlike the
              // background image drawable.
              mktoDrawable.setBorderWidth(inAppImage.getBorderWidth());
              mktoDrawable.setCornerRadius(inAppImage.getRadius());

              imageView.setImageDrawable(mktoDrawable);
            } else {
              imageView.setImageDrawable(null);
            }
          }
        } catch (Exception e) {
          MktoUtils.writeError(e.getMessage());
        } catch (MktoException e) {
          MktoUtils.writeError(e.getMessage());
        }
      }
    });

    if (null != inAppImage.getAction()) {
      imageView.setOnClickListener(new ActionClickListener(inAppImage.getAction(), inAppMessage, inAppMessageDialogFragment));
    }
  }

  /**
   * Set the close button view based on the passed in {@link com.dorderia.inapp.models.InAppCloseButton} on the passed in view.
   * @param v The view to be set.
   */
  protected void setCloseButtonView(final View v) {
    // Requires a CloseButton with id R.id.layout_close_button and a close-button model on the
    // message. Its listener is attached whatever the action value is, so the close button is
    // always clickable.
    final CloseButton closeButton = (CloseButton) v.findViewById(R.id.layout_close_button);
    // addRule adds to the existing params instead of replacing them, so rules set here combine
    // with any rules from the layout XML.
    closeButton.setLayoutParams(getLayoutParamsForClosebutton(closeButton));
    closeButton.setStyle(inAppMessage.getCloseButton().getStyle());
    closeButton.setTint(Color.parseColor(inAppMessage.getCloseButton().getColor()));
    closeButton.setOnClickListener(new ActionClickListener(inAppMessage.getCloseButton().getAction(), inAppMessage, inAppMessageDialogFragment));
  }

  /**
   * Set the primary text view based on the passed in {@link InAppText} on the passed in view.
   * @param view The view to be set.
   */
  protected void setPrimaryTextView(View view) {
    TextView primaryTextView = (TextView) view.findViewById(R.id.layout_primary_text);
    setTextView(this.inAppMessage.getPrimaryText(), primaryTextView);
  }

  /**
   * Set the secondary text view based on the passed in {@link InAppText} on the passed in view.
   * @param view The view to be set.
   */
  protected void setSecondaryTextView(View view) {
    TextView secondaryTextView = (TextView) view.findViewById(R.id.layout_secondary_text);
    setTextView(this.inAppMessage.getSecondaryText(), secondaryTextView);
  }

  /**
   * Alignment is matched case-insensitively: "start" maps to LEFT and "end" to RIGHT, so they do
   * not flip for right-to-left text. Any other value centers the text, and a null alignment
   * throws.
   */
  private void setTextView(InAppText inAppText, TextView textView) {
      if (inAppText.getAlignment().equalsIgnoreCase("start")) {
          textView.setGravity(Gravity.LEFT);
      } else if (inAppText.getAlignment().equalsIgnoreCase("center")) {
          textView.setGravity(Gravity.CENTER);
      } else if (inAppText.getAlignment().equalsIgnoreCase("end")) {
          textView.setGravity(Gravity.RIGHT);
      } else {
          textView.setGravity(Gravity.CENTER);
      }

      // Each span covers the whole string; bold and italic are separate StyleSpans, so setting
      // both gives bold italic text.
      SpannableString spanString = new SpannableString(inAppText.getText());
      if (inAppText.isUnderline()) {
          spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
      }
      if (inAppText.isBold()) {
          spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
      }
      if (inAppText.isItalic()) {
          spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);
      }

      textView.setText(spanString);
      // The single-argument setTextSize reads the size in scaled pixels (sp).
      textView.setTextSize(inAppText.getSize());
      // The line limit comes from the size, so a 24-size text gets 2 lines and longer text is cut
      // at that limit.
      textView.setMaxLines(calculateTextViewLines(inAppText.getSize()));
      textView.setTextColor(Color.parseColor(inAppText.getColor()));

      if (null != inAppText.getAction()) {
          textView.setOnClickListener(new ActionClickListener(inAppText.getAction(), inAppMessage, inAppMessageDialogFragment));
      }
  }

  /**
   * Set the primary button view based on the passed in {@link InAppButton} on the passed in view.
   * @param view The view to be set.
   */
  protected void setPrimaryButton(View view) {
    Button primaryButton = (Button) view.findViewById(R.id.layout_primary_button);
    setButton(this.inAppMessage.getPrimaryButton(), primaryButton);
  }

  /**
   * Set the secondary button view based on the passed in {@link InAppButton} on the passed in view.
   * @param view The view to be set.
   */
  protected void setSecondaryButton(View view) {
    Button secondaryButton = (Button) view.findViewById(R.id.layout_secondary_button);
    setButton(this.inAppMessage.getSecondaryButton(), secondaryButton);
  }

  /**
   * The button's text styling and action are always applied. Its background comes either from a
   * cached image, when a URL is given, or from a fill color with corner style and an optional
   * gradient layer.
   */
  private void setButton(final InAppButton buttons, final Button button) {
    SpannableString spanString = new SpannableString(buttons.getText());
    if (buttons.isUnderline()) {
      spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
    }
    if (buttons.isBold()) {
      spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
    }
    if (buttons.isItalic()) {
      spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);
    }

    button.setText(spanString);
    button.setTextSize(buttons.getSize());
    button.setTextColor(Color.parseColor(buttons.getTextColor()));

    if (null != buttons.getAction()) {
      button.setOnClickListener(new ActionClickListener(buttons.getAction(), inAppMessage, inAppMessageDialogFragment));
    }
    // Only a null URL takes the color path; an empty string still goes to the image lookup, and if
    // no file is found the button keeps its existing background.
    if (null != buttons.getUrl()) {
      button.post(new Runnable() {
        @Override
        public void run() {
          try {
            File file = MktoIOManager.getIOManager(context.getPackageName()).getFileFromLocal(buttons.getUrl(), inAppMessage.getCampaignId());
            if (file != null && file.exists()) {
              Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
              if (null != bitmap) {
                // The image drawable is used as is, with no border, radius or scale type set,
                // unlike the background and content image.
                ScaledBitmapDrawable mktoDrawable = new ScaledBitmapDrawable(bitmap);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                  button.setBackground(mktoDrawable);
                } else {
                  button.setBackgroundDrawable(mktoDrawable);
                }
              }
            }
          } catch (Exception e) {
            MktoUtils.writeError(e.getMessage());
          } catch (MktoException e) {
            MktoUtils.writeError(e.getMessage());
          }
        }
      });
    } else {
      GradientDrawable gd = new GradientDrawable();
      // The button's fill color must parse with Color.parseColor or this throws. When isBorder is
      // set, the stroke uses the fixed class defaults, not model values.
      gd.setColor(Color.parseColor(buttons.getColor()));
      if (buttons.isBorder()) {
        gd.setStroke(InAppButton.DEFAULT_BORDERWIDTH, InAppButton.DEFAULT_BORDERCOLOR);
      }
      setButtonStyle(gd, buttons);

      LayerDrawable layerDrawable;
      // LayerDrawable draws layers in array order, so the gradient is painted over the solid fill.
      // Both layers get the same corner radius so their edges match.
      if (buttons.isGradient()) {
        GradientDrawable gradient = getGradient();
        setButtonStyle(gradient, buttons);
        layerDrawable = new LayerDrawable(new Drawable[]{gd, gradient});
      } else {
        layerDrawable = new LayerDrawable(new Drawable[]{gd});
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        button.setBackground(layerDrawable);
      } else {
        button.setBackgroundDrawable(layerDrawable);
      }
    }
  }

  /**
   * Set the button style radius.
   * @param gd The GradientDrawable object for the button
   * @param buttons The InAppButton object to be styled
   */

  public void setButtonStyle(GradientDrawable gd, InAppButton buttons) {
    // Only corner radius depends on style: STYLE1 is square, STYLE2 rounds by 8dp and STYLE3 by
    // 28dp. Any other value leaves the drawable's current radius, and a null style throws.
    switch (buttons.getStyle()) {
      case STYLE1:
        gd.setCornerRadius(MktoUtils.dpToPx(0));
        break;
      case STYLE2:
        gd.setCornerRadius(MktoUtils.dpToPx(8));
        break;
      case STYLE3:
        gd.setCornerRadius(MktoUtils.dpToPx(28));
        break;
    }
  }

  /**
   * Retrieve the LayoutParams for the close button based on LayoutType
   *
   * @param closeButtonView The button to be set.
   * @return {@link android.view.ViewGroup.LayoutParams}. The LayoutParams for the button.
   */
  protected ViewGroup.LayoutParams getLayoutParamsForClosebutton(CloseButton closeButtonView) {
    // The cast requires the close button to sit in a RelativeLayout.
    RelativeLayout.LayoutParams closeImageViewLayoutParams = ((RelativeLayout.LayoutParams) closeButtonView.getLayoutParams());
    LayoutFactory.LayoutType type = this.inAppMessage.getLayoutType();
    String alignment = this.inAppMessage.getCloseButton().getLayoutAlignment();

    // For a STYLE5 close button in layouts 1 to 3, the button is anchored to the top corner of
    // R.id.layout_content with all margins cleared. In every other case it is pinned to the
    // parent's top corner. Any alignment other than "start" puts it on the end or right side.
    if ((type == LayoutFactory.LayoutType.LAYOUT_1 || type == LayoutFactory.LayoutType.LAYOUT_2 || type == LayoutFactory.LayoutType.LAYOUT_3) && this.inAppMessage.getCloseButton().getStyle() == InAppCloseButton.CloseButtonStyle.STYLE5) {
      if (alignment.equalsIgnoreCase("start")) {
        closeImageViewLayoutParams.addRule(resolveLayoutAlignCompat(RelativeLayout.ALIGN_LEFT), R.id.layout_content);
        closeImageViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.layout_content);
      } else {
        closeImageViewLayoutParams.addRule(resolveLayoutAlignCompat(RelativeLayout.ALIGN_RIGHT), R.id.layout_content);
        closeImageViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.layout_content);
      }

      // The start and end margins are cleared as well on API 17 and up, since relative margins set
      // in XML would otherwise win over the zeroed left and right margins.
      closeImageViewLayoutParams.setMargins(0, 0, 0, 0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        closeImageViewLayoutParams.setMarginEnd(0);
        closeImageViewLayoutParams.setMarginStart(0);
      }
    } else {
      if (alignment.equalsIgnoreCase("start")) {
        closeImageViewLayoutParams.addRule(resolveLayoutAlignCompat(RelativeLayout.ALIGN_PARENT_LEFT));
        closeImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      } else {
        closeImageViewLayoutParams.addRule(resolveLayoutAlignCompat(RelativeLayout.ALIGN_PARENT_RIGHT));
        closeImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      }
    }
    return closeImageViewLayoutParams;
  }

  /**
   * On API 19 and up, maps left and right align verbs to their start and end forms so the position
   * follows layout direction. For example, ALIGN_PARENT_RIGHT becomes ALIGN_PARENT_END. Other
   * verbs, and all verbs on older versions, come back unchanged.
   */
  int resolveLayoutAlignCompat(int verb) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          switch (verb) {
              case RelativeLayout.ALIGN_LEFT: return RelativeLayout.ALIGN_START;
              case RelativeLayout.ALIGN_RIGHT: return RelativeLayout.ALIGN_END;
              case RelativeLayout.ALIGN_PARENT_LEFT: return RelativeLayout.ALIGN_PARENT_START;
              case RelativeLayout.ALIGN_PARENT_RIGHT: return RelativeLayout.ALIGN_PARENT_END;
          }
      }
      return verb;
  }

  /**
   * Return a GradientDrawable object with 2 colors.
   * @return the GradientDrawable object
   */

  public GradientDrawable getGradient() {
    // A new drawable is built on each call, so each button gets its own instance and
    // setButtonStyle can set its radius without affecting another button.
    int[] colorArray = new int[2];
    colorArray[0] = context.getResources().getColor(R.color.gradient_start);
    colorArray[1] = context.getResources().getColor(R.color.gradient_end);
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
    gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

    return gradient;
  }

  /**
   * Calculate correct number of lines to display for the textview type
   * @param textSize the font size
   * @return the maximum number of lines
   */
  public int calculateTextViewLines(int textSize) {
      // Larger text gets fewer lines: sizes above 30 get 1 line, 21 to 30 get 2, and 20 or less
      // get 3. For example, a size of exactly 30 falls into the middle band and gets 2 lines.
      int maxLines;

      if (textSize > 30) {
          maxLines = 1;
      } else if (textSize > 20) {
          maxLines = 2;
      } else {
          maxLines = 3;
      }

      return maxLines;
  }
}
