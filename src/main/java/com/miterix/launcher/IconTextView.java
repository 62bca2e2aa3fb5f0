/*
 * A launcher cell view that draws an app icon above its label, optionally on a rounded text
 * background, all by hand in onDraw. setText fits the label to a width of a quarter of the screen
 * and records the text block width in maxTextWidth; setIcon scales the icon to the icon_size
 * dimension. onDraw then centres the icon and a DynamicLayout of the text using these fields.
 * Pressing dims the icon, and onTextBackgroundChanged switches between the background bubble and a
 * text shadow, starting from the enable_text_background preference. Several sizing fields are
 * static and are rewritten by each new instance.
 */
package com.miterix.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

public class IconTextView extends View {

  /**
   * Static, so it holds the density of the most recently created instance.
   */
  private static int mDensity;
  private static final int mUnit = TypedValue.COMPLEX_UNIT_DIP;
  private static final int mBackgroundColorDefault = 0;
  private int mBackgroundColorCurrent;
  private static int mBackgroundColorActive;

  // Text properties
  private static final int TEXT_FOREGROUND_COLOR = Color.WHITE;
  private static final int TEXT_BACKGROUND_COLOR = Color.parseColor("#88000000");
  private static final float DEFAULT_TEXT_SIZE = 12f;
  private static float mTextPadding = 4f;
  private static final int MAX_LINES = 2;
  private static final float CORNER_RADIUS = 8f;
  /**
   * The 8 dp corner radius converted to pixels for the current display.
   */
  private static float mCornerRadius;
  private static final int CONTENT_HORIZONTAL_PADDING = 4;

  // Paint and Measurements
  private Paint mBackgroundPaint;
  private Paint mIconPaint;
  private TextPaint mTextPaint;
  private float textSize;

  private static DisplayMetrics mDisplayMetrics;
  private Context mContext;

  // Text and icon
  private String mText;
  private Bitmap mIcon;
  
  /**
   * A quarter of the screen width less 8 px; for example 480 px gives 120 - 8 = 112.
   */
  private int contentWidth;
  /**
   * The text block width, used both as the DynamicLayout width and for the background bubble.
   */
  private int maxTextWidth = 0;

  private float iconSize;

  private boolean mUseBackground;

  public IconTextView(Context context) {
    super(context);

    // Initializing fields and objects
    mContext = context;
    Resources r = mContext.getResources();
    mDisplayMetrics = r.getDisplayMetrics();
    mCornerRadius = TypedValue.applyDimension(mUnit, CORNER_RADIUS, mDisplayMetrics);
    textSize = TypedValue.applyDimension(mUnit, DEFAULT_TEXT_SIZE, mDisplayMetrics);

    mBackgroundColorActive = r.getColor(R.color.holo_light_blue);
    mBackgroundColorCurrent = mBackgroundColorDefault;
    contentWidth = (mDisplayMetrics.widthPixels / 4) - 8;
    mDensity = mDisplayMetrics.densityDpi;
    iconSize = r.getDimensionPixelSize(R.dimen.icon_size);

    // Initializing text paint. Text is drawn using DynamicLayout
    mTextPaint = new TextPaint();
    mTextPaint.setAntiAlias(true);
    mTextPaint.setColor(TEXT_FOREGROUND_COLOR);
    mTextPaint.density = mDensity;
    mTextPaint.setTextSkewX(0);
    mTextPaint.setTextSize(textSize);

    mIconPaint = new Paint();
    mIconPaint.setAntiAlias(true);
    mIconPaint.setDither(true);

    mBackgroundPaint = new Paint();
    mBackgroundPaint.setAntiAlias(true);
    mBackgroundPaint.setDither(true);
    mBackgroundPaint.setColor(TEXT_BACKGROUND_COLOR);

    mIcon = null;
    mText = null;

    // The background bubble is on unless the preference turns it off.
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
    mUseBackground = pref.getBoolean("enable_text_background", true);
  }


  /**
   * Null or empty text is ignored and the previous label kept. The label is split on single
   * whitespace characters, so repeated spaces produce empty tokens.
   */
  public void setText(String text) {
    if (text != null && text.length() > 0) {

      ArrayList<String> stringList = new ArrayList<String>();

      String[] lines = null;
      Rect bounds = new Rect();

      maxTextWidth = 0;
      lines = text.split("\\s");
      maxTextWidth = 0;

      int linecount;
      // Only the first MAX_LINES tokens are kept for the shortened form.
      if (lines.length <= MAX_LINES)
        linecount = lines.length;
      else
        linecount = MAX_LINES;

      for (int i = 0; i < linecount; i++) {
        String temp = lines[i];

        bounds.setEmpty();
        mTextPaint.measureText(temp);

        mTextPaint.getTextBounds(temp, 0, temp.length(), bounds);

        // A token is checked for shortening when it is wider than any before it, or when it is the
        // last kept token and later tokens were dropped.
        if (bounds.width() * mTextPaint.getTextScaleX() > maxTextWidth
            || (i == linecount - 1 && linecount < lines.length)) {
          // The scale is cut to an int before multiplying, so at the default scale of 1 this is
          // the token's pixel width.
          maxTextWidth = (int) (bounds.width() * (int) mTextPaint.getTextScaleX());

          if (maxTextWidth >= contentWidth || (i == linecount - 1 && linecount < lines.length)) {

            // If the last line on screen, ellipsize
            if (i == linecount - 1 && linecount < lines.length)
              temp += " ...";

            float maxLineWidth = ((contentWidth - (CONTENT_HORIZONTAL_PADDING * 2)) - (int) mTextPadding);

            temp = TextUtils.ellipsize(temp, mTextPaint, maxLineWidth, TextUtils.TruncateAt.END).toString();
          }
        }

        stringList.add(temp);
      }

      mText = TextUtils.join(" ", stringList);

      bounds.setEmpty();
      mTextPaint.measureText(text);
      mTextPaint.getTextBounds(text, 0, text.length(), bounds);

      // The whole label is measured; if it fits in contentWidth, the original text replaces the
      // shortened form.
      if (bounds.width() * mTextPaint.getTextScaleX() > contentWidth) {
        maxTextWidth = contentWidth;
      } else {
        maxTextWidth = bounds.width();

        mText = text;
      }

      // With contentWidth 112, a 60 px label stays 60, then gains 8 of padding to become 68. A 106
      // px label reaches the 104 threshold, becomes 112 and then drops by 4 to 108.
      if (maxTextWidth >= contentWidth - (CONTENT_HORIZONTAL_PADDING * 2))
        maxTextWidth = contentWidth;

      if (maxTextWidth < contentWidth)
        maxTextWidth += mTextPadding * 2;

      if (maxTextWidth == contentWidth)
        maxTextWidth -= (CONTENT_HORIZONTAL_PADDING);

      if (getVisibility() == VISIBLE) {
        invalidate();
      }
    }

  }

  public void setIcon(Drawable icon) {
    if (icon != null) {
      // The drawable must be a BitmapDrawable for this cast; its bitmap is scaled to an iconSize
      // square.
      Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();

      if (bitmap != null)
        mIcon = Bitmap.createScaledBitmap(bitmap, (int) iconSize, (int) iconSize, true);

      if (getVisibility() == VISIBLE) {
        invalidate();
      }
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    // A pressed or focused view stores the active highlight colour, and any other state stores the
    // default.
    if (isPressed() || hasFocus())
      mBackgroundColorCurrent = mBackgroundColorActive;
    else
      mBackgroundColorCurrent = mBackgroundColorDefault;

    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The icon is drawn at alpha 150 of 255 while pressed.
    if (isPressed()) {
      mIconPaint.setAlpha(150);
    } else {
      mIconPaint.setAlpha(255);
    }

    int x = (getWidth() / 2) - ((int) iconSize / 2);
    // Starting positions; at low density the icon sits at the top. Both are recomputed below
    // whenever there is text.
    int y = (mDensity == DisplayMetrics.DENSITY_LOW) ? 0 : ((getHeight() / 2) - ((int) (iconSize / 3)) - 10);
    int compoundPaddingY = y + (int) iconSize + (int) (mTextPadding) + (int) (mTextPadding / 2);
    int cy = compoundPaddingY - (int) (mTextPadding / 2);

    // The shadow is used only when the background bubble is off, which keeps the text readable
    // without it.
    if (!mUseBackground)
      mTextPaint.setShadowLayer(0.5f, 0.5f, 0.5f, Color.BLACK);
    else
      mTextPaint.setShadowLayer(0, 0, 0, 0);

    // The icon is drawn inside this block, so a view with an icon but no text draws nothing.
    if (mText != null && mText.length() > 0) {
      canvas.save();
      DynamicLayout dl = new DynamicLayout(mText, mTextPaint, maxTextWidth,
          Layout.Alignment.ALIGN_CENTER, 1, 1, false);
      int h = getHeight();
      int hh = dl.getHeight();
      // Estimates the block height from the first line's ascent, which is negative, plus twice its
      // bottom, plus the icon and padding; y centres that block and then moves it up by twice the
      // padding.
      int eh = dl.getLineAscent(0) + (dl.getLineBottom(0) * 2) + (int) dl.getSpacingAdd()
          + (int) iconSize + (int) mTextPadding;
      y = (h / 2) - (eh / 2) - (int) mTextPadding * 2;
      compoundPaddingY = y + (int) iconSize + (int) mTextPadding;
      cy = compoundPaddingY - (int) (mTextPadding / 2) - 1;

      if (mIcon != null)
        canvas.drawBitmap(mIcon, x, y, mIconPaint);

      if (mUseBackground) {
        RectF r = new RectF();
        r.left = 0;
        // The bubble is the text width plus 4 px of horizontal padding plus one text padding, and
        // one layout height plus half a padding tall.
        r.right = maxTextWidth + CONTENT_HORIZONTAL_PADDING + (int) mTextPadding;
        r.top = 0;
        r.bottom = hh + mTextPadding / 2 + 1;

        // Centres the bubble horizontally and clamps it to the left edge when it is wider than the
        // view.
        int cx = ((getWidth() / 2) - (maxTextWidth / 2) - 2 - (int) (mTextPadding / 2));

        if (cx < 0)
          cx = 0;

        canvas.save();
        canvas.translate(cx, cy);
        canvas.drawRoundRect(r, mCornerRadius, mCornerRadius, mBackgroundPaint);
        cy += CONTENT_HORIZONTAL_PADDING;
        canvas.restore();
      }

      // Centres the text by the layout's ellipsized width, which is maxTextWidth.
      x = (getWidth() / 2) - (dl.getEllipsizedWidth() / 2);
      canvas.translate(x, compoundPaddingY);
       dl.draw(canvas);
      canvas.restore();

      this.setDrawingCacheEnabled(true);
    }

  }

  /**
   * Only redraws; the preference itself is not written here.
   */
  public void onTextBackgroundChanged(boolean useBubble) {
    mUseBackground = useBubble;

    invalidate();
  }
}
