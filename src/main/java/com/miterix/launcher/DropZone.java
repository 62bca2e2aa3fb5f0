/*
 * A drop-target strip that slides up out of view and back down with 150 ms translate animations,
 * and reports itself as drop-enabled only after a slide-in has finished. onFinishInflate caches
 * the text and icon children, and show, setActive and setText dereference them, so those calls
 * rely on inflation having completed. Each size change snaps the strip up by its height in 1 ms,
 * and the hide listener then clears the enabled flag.
 */
package com.miterix.launcher;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DropZone extends LinearLayout {
    private TextView mTextView;
    private ImageView mIconView;

    /**
     * Set true only by the show listener's onAnimationEnd and false only by the hide listener's,
     * so it changes when an animation ends, not when show or hide is called.
     */
    private boolean mIsVisible;

    public DropZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        mTextView = (TextView) findViewById(R.id.drop_area_text);
        mIconView = (ImageView) findViewById(R.id.drop_area_icon);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int fromX = 0;
        int fromYDelta = 0;
        // The strip moves up by its full new height, e.g. a 60 px tall zone goes from 0 to -60,
        // which puts it just above its laid-out position.
        int toYDelta = -getHeight();
        final TranslateAnimation anim =
                new TranslateAnimation(fromX, fromX, fromYDelta, toYDelta);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        anim.setDuration(1);
        anim.setAnimationListener(mHideAnimationListener);
        startAnimation(anim);
    }

    public void show() {
        // Because mIsVisible flips only at the end of an animation, a second call made during the
        // 150 ms slide-in still passes this check and starts another slide-in.
        if (!mIsVisible) {
            mIconView.setImageResource(R.drawable.ic_launcher_clear_normal_holo);
            mTextView.setTextColor(Color.WHITE);
            final int h = getHeight();
            final int fromX = 0;
            // The slide starts one height above the laid-out position (-h) and ends at it (0).
            final int fromYDelta = -h;
            final int toYDelta = 0;
            final TranslateAnimation anim =
                new TranslateAnimation(fromX, fromX, fromYDelta, toYDelta);
            anim.setRepeatCount(0);
            anim.setFillBefore(true);
            anim.setDuration(150);
            anim.setAnimationListener(mShowAnimationListener);
            final Runnable animationRunner = new Runnable() {
                @Override
				public void run() {
                    startAnimation(anim);
                }
            };
            // Posting to the view's message queue starts the animation on a later pass of the
            // queue rather than inside this call.
            post(animationRunner);
        }
    }

    public void hide() {
        if (mIsVisible) {
            final int h = getHeight();
            final int fromX = 0;
            final int fromYDelta = 0;
            final int toYDelta = -h;
            final TranslateAnimation anim =
                new TranslateAnimation(fromX, fromX, fromYDelta, toYDelta);
            anim.setRepeatCount(0);
            // The translation does not move the view's layout, so fill-after is what keeps it
            // drawn at -h once the animation has ended.
            anim.setFillAfter(true);
            anim.setDuration(150);
            anim.setAnimationListener(mHideAnimationListener);
            final Runnable animationRunner = new Runnable() {
                @Override
				public void run() {
                    startAnimation(anim);
                }
            };
            post(animationRunner);
        }
    }

    private Animation.AnimationListener mShowAnimationListener = new Animation.AnimationListener() {
        @Override
		public void onAnimationEnd(Animation animation) {
            mIsVisible = true;
        }

        @Override
		public void onAnimationRepeat(Animation animation) {
        }

        @Override
		public void onAnimationStart(Animation animation) {
        }
    };

    private Animation.AnimationListener mHideAnimationListener = new Animation.AnimationListener() {
        @Override
		public void onAnimationEnd(Animation animation) {
            mIsVisible = false;
        }

        @Override
		public void onAnimationRepeat(Animation animation) {
        }

        @Override
		public void onAnimationStart(Animation animation) {
        }
    };

    /* 
     * changes the drop zone so that it is highlighted 
     * when an item is dragged over it.
     */
    public void setActive(boolean active) {
        if (active) {
            mIconView.setImageResource(R.drawable.ic_launcher_clear_active_holo);
            mTextView.setTextColor(Color.parseColor("#FFFF0000"));
        } else {
            mIconView.setImageResource(R.drawable.ic_launcher_clear_normal_holo);
            mTextView.setTextColor(Color.WHITE);
        }
    }

    public boolean isDropEnabled() {
        return mIsVisible;
    }

    public void setText(String text) {
        mTextView.setText(text);
    }
}
