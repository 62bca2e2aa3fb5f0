/*
 * Draws a page indicator for a paged screen in one of several styles: a sliding bar whose position
 * follows scrollTo, or a centred row of circles, squares, bitmaps or short bars with the current
 * page highlighted. Style, page count, current page, the dot bitmaps and the fade switch are
 * static, so every instance shares them. setIndicatorStyle must run before a 3D-dot draw, because
 * that branch reads the bitmaps it loads. For the bar style, scrollTo starts a fade-in and fadeOut
 * schedules a delayed, stepwise fade. Each step posts a message to a handler that calls
 * invalidate, so onDraw repaints with the new alpha.
 */
package com.miterix.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class IndicatorView extends View {
    public static final int INDICATOR_STYLE_3D_DOTS = 99;
    public static final int INDICATOR_STYLE_ANDROID = 1;
    public static final int INDICATOR_STYLE_BLUE_THINGS = 3;
    public static final int INDICATOR_STYLE_CYAN_THINGS = 6;
    public static final int INDICATOR_STYLE_FLAT = 9;
    public static final int INDICATOR_STYLE_GREEN_THINGS = 4;
    public static final int INDICATOR_STYLE_LED = 10;
    public static final int INDICATOR_STYLE_MIUI = 8;
    public static final int INDICATOR_STYLE_PURPLE_THINGS = 2;
    public static final int INDICATOR_STYLE_RED_THINGS = 5;
    public static final int INDICATOR_STYLE_SENSATION = 7;
    /**
     * Static and set to true by every constructor, so fading stays enabled until setIndicatorStyle
     * picks a style other than the bar.
     */
    private static boolean mCanAnimate = false;
    private static int mCurrentPage = 0;
    private static DisplayMetrics mDisplayMetrics = null;
    private static Bitmap mDot_active = null;
    private static Bitmap mDot_inactive = null;
    private static int mIndicatorStyle = INDICATOR_STYLE_ANDROID;
    private static int mPageCount = 0;
    private static Resources mResources = null;
    /**
     * Row height in pixels, not scaled by density. The flat style uses it to centre vertically
     * instead of getHeight().
     */
    private static int mHeight = 25;
    private Runnable mAnimationTaskIn;
    private Runnable mAnimationTaskOut;
    private Paint mPaint;
    /**
     * Left edge of the sliding bar in pixels, taken from scrollTo and drawn as given, without
     * density scaling.
     */
    private int mScrollX;
    private boolean mAnimating = false;
    /**
     * Length of the sliding bar in pixels.
     */
    private int mIndicatorWidth = 0;
    /**
     * Alpha of the sliding bar, from 0 to 255. Fade steps change it, and isIndicatorVisible
     * reports true only at exactly 255.
     */
    private int animatingValue = 255;
    /**
     * Created along with the view, so it is bound to the looper of the thread that constructs the
     * view, and the fade tasks run on that thread.
     */
    private RedrawHandler mHandler = new RedrawHandler();

    /** Redraws the indicator whenever an animation step posts a message. */
    private class RedrawHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            IndicatorView.this.invalidate();
        }
    }

    /**
     * Caches resources and display metrics in static fields; setIndicatorStyle and the MIUI branch
     * of onDraw read them for density scaling.
     */
    public IndicatorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        mCanAnimate = true;
        mResources = context.getResources();
        mDisplayMetrics = mResources.getDisplayMetrics();
    }

    public void setIndicatorStyle(int style) {
        Drawable activeDrawable;
        Drawable inactiveDrawable;
        Bitmap activeBitmap;
        Bitmap inactiveBitmap;
        // Dots are 16 dp square: at density 2.0 that is Math.round(32.0) = 32 pixels. Active and
        // inactive dots get the same size, so the row width computed in onDraw holds for both.
        int dotSize = Math.round(16.0f * mDisplayMetrics.density);
        switch (style) {
            case INDICATOR_STYLE_ANDROID:
                mIndicatorStyle = INDICATOR_STYLE_ANDROID;
                mCanAnimate = true;
                break;
            // The five colour cases differ only in the active drawable. All of them map to the
            // single 3D-dots style and share one inactive dot. A resource that is not a
            // BitmapDrawable fails at the cast with ClassCastException.
            case INDICATOR_STYLE_PURPLE_THINGS:
                mIndicatorStyle = INDICATOR_STYLE_3D_DOTS;
                activeDrawable = mResources.getDrawable(R.drawable.dot3d_purple_active);
                inactiveDrawable = mResources.getDrawable(R.drawable.dot3d_inactive);
                activeBitmap = ((BitmapDrawable) activeDrawable).getBitmap();
                inactiveBitmap = ((BitmapDrawable) inactiveDrawable).getBitmap();
                mDot_active = Bitmap.createScaledBitmap(activeBitmap, dotSize, dotSize, true);
                mDot_inactive = Bitmap.createScaledBitmap(inactiveBitmap, dotSize, dotSize, true);
                mCanAnimate = false;
                break;
            case INDICATOR_STYLE_BLUE_THINGS:
                mIndicatorStyle = INDICATOR_STYLE_3D_DOTS;
                activeDrawable = mResources.getDrawable(R.drawable.dot3d_blue_active);
                inactiveDrawable = mResources.getDrawable(R.drawable.dot3d_inactive);
                activeBitmap = ((BitmapDrawable) activeDrawable).getBitmap();
                inactiveBitmap = ((BitmapDrawable) inactiveDrawable).getBitmap();
                mDot_active = Bitmap.createScaledBitmap(activeBitmap, dotSize, dotSize, true);
                mDot_inactive = Bitmap.createScaledBitmap(inactiveBitmap, dotSize, dotSize, true);
                mCanAnimate = false;
                break;
            case INDICATOR_STYLE_GREEN_THINGS:
                mIndicatorStyle = INDICATOR_STYLE_3D_DOTS;
                activeDrawable = mResources.getDrawable(R.drawable.dot3d_green_active);
                inactiveDrawable = mResources.getDrawable(R.drawable.dot3d_inactive);
                activeBitmap = ((BitmapDrawable) activeDrawable).getBitmap();
                inactiveBitmap = ((BitmapDrawable) inactiveDrawable).getBitmap();
                mDot_active = Bitmap.createScaledBitmap(activeBitmap, dotSize, dotSize, true);
                mDot_inactive = Bitmap.createScaledBitmap(inactiveBitmap, dotSize, dotSize, true);
                mCanAnimate = false;
                break;
            case INDICATOR_STYLE_RED_THINGS:
                mIndicatorStyle = INDICATOR_STYLE_3D_DOTS;
                activeDrawable = mResources.getDrawable(R.drawable.dot3d_red_active);
                inactiveDrawable = mResources.getDrawable(R.drawable.dot3d_inactive);
                activeBitmap = ((BitmapDrawable) activeDrawable).getBitmap();
                inactiveBitmap = ((BitmapDrawable) inactiveDrawable).getBitmap();
                mDot_active = Bitmap.createScaledBitmap(activeBitmap, dotSize, dotSize, true);
                mDot_inactive = Bitmap.createScaledBitmap(inactiveBitmap, dotSize, dotSize, true);
                mCanAnimate = false;
                break;
            case INDICATOR_STYLE_CYAN_THINGS:
                mIndicatorStyle = INDICATOR_STYLE_3D_DOTS;
                activeDrawable = mResources.getDrawable(R.drawable.dot3d_cyan_active);
                inactiveDrawable = mResources.getDrawable(R.drawable.dot3d_inactive);
                activeBitmap = ((BitmapDrawable) activeDrawable).getBitmap();
                inactiveBitmap = ((BitmapDrawable) inactiveDrawable).getBitmap();
                mDot_active = Bitmap.createScaledBitmap(activeBitmap, dotSize, dotSize, true);
                mDot_inactive = Bitmap.createScaledBitmap(inactiveBitmap, dotSize, dotSize, true);
                mCanAnimate = false;
                break;
            case INDICATOR_STYLE_SENSATION:
                mIndicatorStyle = INDICATOR_STYLE_SENSATION;
                mCanAnimate = false;
                break;
            case INDICATOR_STYLE_MIUI:
                mIndicatorStyle = INDICATOR_STYLE_MIUI;
                mCanAnimate = false;
                break;
            case INDICATOR_STYLE_FLAT:
            // Style 9 and any value not listed throw IllegalStateException before invalidate is
            // reached, leaving the previous style and bitmaps in place.
            default:
                throw new IllegalStateException();
            case INDICATOR_STYLE_LED:
                mIndicatorStyle = INDICATOR_STYLE_LED;
                mCanAnimate = false;
                break;
        }
        invalidate();
    }

    public void setIndicatorWidth(int layoutWidth) {
        this.mIndicatorWidth = layoutWidth;
    }

    /**
     * Overridden without calling the superclass, so the view's own scroll offset never changes and
     * y is ignored. x only moves the bar, and each scroll restores full alpha unless a fade is
     * already running.
     */
    @Override
    public void scrollTo(int x, int y) {
        this.mScrollX = x;
        if (!this.mAnimating && mCanAnimate) {
            fadeIn();
        }
        invalidate();
    }

    /**
     * Neither this setter nor setPageCount invalidates, so a new value appears only on the next
     * draw.
     */
    public void setCurrentPage(int page) {
        mCurrentPage = page;
    }

    public void setPageCount(int pages) {
        mPageCount = pages;
    }

    /**
     * Restores full alpha in one step. The first run raises any lower value to 255, posts a redraw
     * and reposts itself; the second run sees 255 and clears mAnimating. mAnimating is set before
     * the first post, so scrollTo starts no second fade in the meantime.
     */
    private void animateIn() {
        this.mAnimating = true;
        invalidate();
        this.mAnimationTaskIn = new Runnable() {
            @Override
            public void run() {
                if (IndicatorView.this.animatingValue < 255) {
                    IndicatorView.this.animatingValue = 255;
                    IndicatorView.this.mHandler.sendEmptyMessage(0);
                    IndicatorView.this.mHandler.postDelayed(IndicatorView.this.mAnimationTaskIn, 0L);
                    return;
                }
                IndicatorView.this.mAnimating = false;
            }
        };
        this.mHandler.postDelayed(this.mAnimationTaskIn, 0L);
    }

    /**
     * Waits 1500 ms, then lowers alpha by 15 on each run and reposts with a 1 ms delay until alpha
     * reaches 0. Alpha only ever holds 255 minus a multiple of 15, so it falls 255, 240, ... 15, 0
     * in 17 steps, and the run after that clears mAnimating.
     */
    private void animateOut() {
        this.mAnimating = true;
        invalidate();
        this.mAnimationTaskOut = new Runnable() {
            @Override
            public void run() {
                if (IndicatorView.this.animatingValue > 0) {
                    IndicatorView.this.animatingValue -= 15;
                    IndicatorView.this.mHandler.sendEmptyMessage(0);
                    IndicatorView.this.mHandler.postDelayed(IndicatorView.this.mAnimationTaskOut, 1L);
                    return;
                }
                IndicatorView.this.mAnimating = false;
            }
        };
        this.mHandler.postDelayed(this.mAnimationTaskOut, 1500L);
    }

    /**
     * When a fade is already running, both pending tasks are removed before restarting. Otherwise
     * a queued fade-out step could keep lowering alpha after the fade-in. Without mCanAnimate the
     * call does nothing.
     */
    public void fadeIn() {
        if (mCanAnimate) {
            if (!this.mAnimating) {
                animateIn();
                return;
            }
            this.mAnimating = false;
            this.mHandler.removeCallbacks(this.mAnimationTaskIn);
            this.mHandler.removeCallbacks(this.mAnimationTaskOut);
            animateIn();
        }
    }

    /**
     * Cancelling the running tasks restarts the 1500 ms wait, so repeated calls keep postponing
     * the fade.
     */
    public void fadeOut() {
        if (mCanAnimate) {
            if (!this.mAnimating) {
                animateOut();
                return;
            }
            this.mAnimating = false;
            this.mHandler.removeCallbacks(this.mAnimationTaskIn);
            this.mHandler.removeCallbacks(this.mAnimationTaskOut);
            animateOut();
        }
    }

    public boolean isIndicatorVisible() {
        if (this.animatingValue == 255) {
            return true;
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Each branch sets the colour before the alpha, because setColor also replaces the alpha
        // with the colour's own, which is opaque for these values.
        this.mPaint = new Paint();
        this.mPaint.setAntiAlias(true);
        this.mPaint.setStyle(Paint.Style.FILL);
        if (mIndicatorStyle == INDICATOR_STYLE_ANDROID) {
            this.mPaint.setColor(Color.WHITE);
            this.mPaint.setAlpha(90);
            // Faint 1-pixel track along the bottom edge, inset 10 pixels at each side.
            canvas.drawRect(10.0f, getHeight() - 1, getWidth() - 10, getHeight(), this.mPaint);
            this.mPaint.setColor(Color.parseColor("#2DA7D7"));
            this.mPaint.setAlpha(this.animatingValue);
            int startX = this.mScrollX;
            if (this.mScrollX < 10) {
                startX = 10;
            }
            float startY = getHeight() - 2;
            // stopX is pulled in by 10 only when the bar would pass the right inset. With a view
            // width of 480, a bar width of 96 and a scroll of 384, the end at 480 exceeds 470 and
            // becomes 470. startX is clamped to at least 10.
            int stopX = this.mScrollX + this.mIndicatorWidth;
            if (this.mScrollX + this.mIndicatorWidth > getWidth() - 10) {
                stopX = (this.mScrollX + this.mIndicatorWidth) - 10;
            }
            canvas.drawRect(startX, startY, stopX, getHeight(), this.mPaint);
        } else if (mIndicatorStyle == INDICATOR_STYLE_SENSATION) {
            // Same geometry as the bar style, but 4 pixels tall and always opaque, so it ignores
            // the fade.
            this.mPaint.setColor(Color.parseColor("#AAAAAA"));
            this.mPaint.setAlpha(255);
            int startX;
            if (this.mScrollX < 10) {
                startX = 10;
            } else {
                startX = this.mScrollX;
            }
            float startY = getHeight() - 4;
            int stopX = this.mScrollX + this.mIndicatorWidth;
            if (this.mScrollX + this.mIndicatorWidth > getWidth() - 10) {
                stopX = (this.mScrollX + this.mIndicatorWidth) - 10;
            }
            canvas.drawRect(startX, startY, stopX, getHeight(), this.mPaint);
        } else if (mIndicatorStyle == INDICATOR_STYLE_FLAT) {
            this.mPaint.setColor(Color.WHITE);
            this.mPaint.setAlpha(120);
            // Circles are placed by their centres, so the row spans count - 1 steps of mHeight + 5
            // = 30 pixels. With 5 pages that is 120, and on a 480-pixel view the centres fall at
            // 180, 210, 240, 270 and 300, symmetric about 240. The radius is 25 / 2 - 2 = 10. A
            // current page outside 0 to count - 1 leaves every item dim in this and the later
            // branches.
            int pageWidth = mHeight;
            int width = (mPageCount - 1) * pageWidth;
            int totalIndicatorWidth = width + ((mPageCount - 1) * 5);
            int startX = (getWidth() / 2) - (totalIndicatorWidth / 2);
            int centerY = mHeight / 2;
            for (int i = 0; i < mPageCount; i++) {
                if (i == mCurrentPage) {
                    this.mPaint.setAlpha(200);
                } else {
                    this.mPaint.setAlpha(120);
                }
                canvas.drawCircle(startX, centerY, (mHeight / 2) - 2, this.mPaint);
                startX += mHeight + 5;
            }
        } else if (mIndicatorStyle == INDICATOR_STYLE_MIUI) {
            this.mPaint.setColor(Color.WHITE);
            this.mPaint.setAlpha(120);
            canvas.drawLine(10.0f, getHeight() - 1, getWidth() - 10, getHeight(), this.mPaint);
            // Squares and gaps are both 10 dp. At density 2.0 with 3 pages the row is 3 * 20 + 2 *
            // 20 = 100 pixels, starting at x 190 on a 480-pixel view.
            int dotPadding = Math.round(10.0f * mDisplayMetrics.density);
            int dotSize = Math.round(10.0f * mDisplayMetrics.density);
            int totalIndicatorWidth = (dotSize * mPageCount) + ((mPageCount - 1) * dotPadding);
            int startX = (getWidth() / 2) - (totalIndicatorWidth / 2);
            int startY = (getHeight() - dotSize) - 10;
            for (int i = 0; i < mPageCount; i++) {
                if (i == mCurrentPage) {
                    this.mPaint.setAlpha(200);
                } else {
                    this.mPaint.setAlpha(100);
                }
                canvas.drawRect(startX, startY, startX + dotSize, getHeight() - 8, this.mPaint);
                startX += dotSize + dotPadding;
            }
        } else if (mIndicatorStyle == INDICATOR_STYLE_3D_DOTS) {
            this.mPaint.setColor(Color.WHITE);
            this.mPaint.setAlpha(120);
            // Reads the bitmaps loaded by setIndicatorStyle, so a coloured style must have been
            // set first. Gaps are a fixed 8 pixels: four 32-pixel dots give 128 + 24 = 152 pixels,
            // starting at x 164 on a 480-pixel view. Each dot is centred vertically by its own
            // height.
            int dotWidth = mDot_active.getWidth();
            int width = dotWidth * mPageCount;
            int totalIndicatorWidth = width + ((mPageCount - 1) * 8);
            int startX = (getWidth() / 2) - (totalIndicatorWidth / 2);
            int startY = (getHeight() / 2) - (mDot_active.getHeight() / 2);
            for (int i = 0; i < mPageCount; i++) {
                if (i == mCurrentPage) {
                    this.mPaint.setAlpha(255);
                    canvas.drawBitmap(mDot_active, startX, startY, this.mPaint);
                    startX += mDot_active.getWidth() + 8;
                } else {
                    this.mPaint.setAlpha(120);
                    canvas.drawBitmap(mDot_inactive, startX, startY, this.mPaint);
                    startX += mDot_inactive.getWidth() + 8;
                }
            }
        } else if (mIndicatorStyle == INDICATOR_STYLE_LED) {
            this.mPaint.setColor(Color.WHITE);
            this.mPaint.setAlpha(120);
            // Bars are 25 by 6 pixels around the vertical centre with 5-pixel gaps, none of it
            // density-scaled. For example, 4 pages give 100 + 15 = 115 pixels.
            int width = mPageCount * 25;
            int totalIndicatorWidth = width + ((mPageCount - 1) * 5);
            int startX = (getWidth() / 2) - (totalIndicatorWidth / 2);
            for (int i = 0; i < mPageCount; i++) {
                if (i == mCurrentPage) {
                    this.mPaint.setAlpha(200);
                } else {
                    this.mPaint.setAlpha(120);
                }
                canvas.drawRect(startX, (getHeight() / 2) - 3, startX + 25, (getHeight() / 2) + 3, this.mPaint);
                startX += 25 + 5;
            }
        }
    }
}
