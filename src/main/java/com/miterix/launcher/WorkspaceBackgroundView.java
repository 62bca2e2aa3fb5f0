/*
 * Draws an overlay for the workspace pager: small cross marks at the corners of a 5 by 5 grid of
 * cells and, while a scroll area is shown, a filled two-pixel strip along the left or right edge.
 * show() fades the overlay in and hide() fades it out, with listeners switching visibility at the
 * start of the fade-in and the end of the fade-out. The visibility flag, scroll area, cell size
 * and animations live in static fields, so every instance shares them.
 */
package com.miterix.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class WorkspaceBackgroundView extends View
{
	private static final int ANIMATION_DURATION = 250;
	
	private static AnimationSet inAnimation;
	private static AnimationSet outAnimation;
	private static AlphaAnimation showAlphaAnimation;
	private static AlphaAnimation hideAlphaAnimation;
	private static ScaleAnimation showScaleAnimation;
	private static ScaleAnimation hideScaleAnimation;
	
	private static WorkspaceViewPager mWorkspaceViewPager;
	private static int[] cellSize;
	
	/**
	 * True from show() until the fade-out ends.
	 */
	private static boolean mIsVisible;
	private static int mScrollArea = -1;
	
	public WorkspaceBackgroundView(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);
		// Starts hidden; the fade-in listener makes it visible when the animation begins.
		setVisibility(View.GONE);
		buildDrawingCache();
	}
	
	private final Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation anim) {
		}

		@Override
		public void onAnimationRepeat(Animation anim) {
		}

		@Override
		public void onAnimationStart(Animation anim) {
			setVisibility(View.VISIBLE);
		}
		
	};
		
	/**
	 * At the end of the fade-out, the view is removed from layout and marked hidden, so further
	 * hide() calls do nothing until the next show().
	 */
	private final Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation anim) {
			setVisibility(View.GONE);
			mIsVisible = false;
		}

		@Override
		public void onAnimationRepeat(Animation anim) {
		}

		@Override
		public void onAnimationStart(Animation anim) {
		}
		
	};
	
	/**
	 * New animation objects are built on every call; outAnimation exists only after show() has run
	 * once, so hide() uses it only once mIsVisible is true. mIsVisible is set here, so a hide()
	 * during the fade-in starts the fade-out at once.
	 */
	public void show()
	{
		setWillNotDraw(false);
		mIsVisible = true;
		inAnimation = new AnimationSet(true);
		inAnimation.setAnimationListener(showAnimationListener);
		// Keeps the view at full opacity once the fade-in ends.
		inAnimation.setFillAfter(true);
		outAnimation = new AnimationSet(true);
		outAnimation.setAnimationListener(hideAnimationListener);
		outAnimation.setFillBefore(true);

		// Animation in
		showAlphaAnimation = new AlphaAnimation(0, 1);
		showAlphaAnimation.setDuration(ANIMATION_DURATION);
		
		// Animation out
		hideAlphaAnimation = new AlphaAnimation(1, 0);
		hideAlphaAnimation.setDuration(ANIMATION_DURATION);

		inAnimation.addAnimation(showAlphaAnimation);
		outAnimation.addAnimation(hideAlphaAnimation);
		
		startAnimation(inAnimation);
	}
	
	public void hide()
	{
		if(mIsVisible)
			startAnimation(outAnimation);
	}
	
	/**
	 * Stores the edge to highlight and redraws: 0 is the left edge, 1 the right, and any other
	 * value draws no strip.
	 */
	public void showScrollArea(int area)
	{
		mScrollArea = area;
		invalidate();
	}
	
	public void hideScrollArea()
	{
		// -1 matches neither edge, so the next draw shows only the grid marks.
		mScrollArea = -1;
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// Looks up the sibling workspace pager on every draw; cellSize holds the cell width, then
		// the height, in pixels.
		ViewGroup parent = (ViewGroup)getParent();
		mWorkspaceViewPager = (WorkspaceViewPager)parent.findViewById(R.id.workspace);
		cellSize = mWorkspaceViewPager.getCellSize();

		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#992DA7D7"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		
		int h_y1, h_y2;
		int h_x1, h_x2;
		int v_x1, v_x2;
		int v_y1, v_y2;
		// Only y starts at 0 here; x is reset to 0 at the start of each row, and y steps down one
		// cell height per row.
		int x, y = 0;
		
		// small cross marks at the top-left corner of every cell
		for(int i=0; i<5; i++)
		{
			x = 0;
			for(int j=0; j<5; j++)
			{
				// With cells 100 wide, the mark for j = 1 has a horizontal stroke from 92 to 104
				// and a vertical stroke at 98 from y - 5 to y + 5. The j = 0 mark is pinned to the
				// left edge instead, with its horizontal stroke from -4 to 6 and its vertical
				// stroke at 1.
				if(j > 0)
				{
					h_x1 = x - 8;
					h_x2 = x + 4;
				} else {
					h_x1 = -4;
					h_x2 = 6;
				}
				h_y1 = y;
				h_y2 = y;
				if(j > 0)
				{
					v_x2 = v_x1 = h_x1 + 6;
				} else {
					v_x2 = v_x1 = 1;
				}
				v_y1 = h_y1 - 5;
				v_y2 = h_y2 + 5;
				canvas.drawLine(h_x1, h_y1, h_x2, h_y2, paint);
				canvas.drawLine(v_x1, v_y1, v_x2, v_y2, paint);
				x += cellSize[0];
			}
			y += cellSize[1];
		}
		// Area 0 fills the leftmost two pixels over the full height and area 1 the rightmost two,
		// using the same color as the marks.
		if(mScrollArea == 0)
		{
			paint.setStyle(Paint.Style.FILL);
			h_x2 = 2;
			h_y2 = getHeight();
			canvas.drawRect(0, 0, h_x2, h_y2, paint);
		} else if(mScrollArea == 1) {
			paint.setStyle(Paint.Style.FILL);
			h_x1 = getWidth() - 2;
			h_y2 = getHeight();
			h_x2 = getWidth();
			h_y1 = 0;
			canvas.drawRect(h_x1, h_y1, h_x2, h_y2, paint);
		}
	}
}
