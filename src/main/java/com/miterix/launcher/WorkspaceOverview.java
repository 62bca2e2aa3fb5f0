/*
 * Builds a full-screen overview of the launcher's workspace screens: each screen is drawn into a
 * bitmap, shrunk, and wrapped in a clickable thumbnail view that slides into a grid.
 * acquireScreens must run first; it finds the sibling workspace pager, rebuilds the thumbnails
 * and, through initAnimation, one slide-in and one fade-out per thumbnail, kept in arrays that
 * share the screen index. show plays the slide-ins together, and each one on ending copies its end
 * position into the thumbnail's margins so onLayout keeps it there. hide fades them all out, and
 * the last screen's fade hides the overlay; tapping a thumbnail hands its index to the Launcher.
 */
package com.miterix.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class WorkspaceOverview extends FrameLayout{

	/**
	 * Static, so every instance shares it and the latest constructor call replaces it;
	 * AnimationView reads it for its border colour resource.
	 */
	private static Context mContext;    // The context the view runs in

    /**
     * Inside AnimationView, instance fields with the same names shadow this paint and imagePaint,
     * so thumbnails are drawn with those instead.
     */
    private static Paint backgroundPaint;     // Paint used to draw the screen backgrounds
    private static Paint imagePaint;     // Paint used to draw the screen bitmap

    /**
     * Static and set only through setLauncher; thumbnail clicks call it, so setLauncher must run
     * before any thumbnail can be tapped.
     */
    private static Launcher mLauncher; 	// Instance of the Launcher, notified when a screen is picked
    /**
     * Index i holds the thumbnail of workspace child i; the array length also picks the shrink
     * factor in loadThumbnailBitmapFromView.
     */
    private AnimationView[] screens;       // Thumbnail views, one per workspace screen

    /**
     * Entry i slides thumbnail i into its grid cell and entry i of hideAnimations fades it out.
     * Both are reallocated by acquireScreens, and entries stay null for screen counts
     * initAnimation has no layout for.
     */
    private static TranslateAnimation[] showAnimations;
    private static AlphaAnimation[] hideAnimations;
    /**
     * One timestamp stamped on every animation in show and hide, so all thumbnails move in step.
     */
    private static long mSystemTime;

    /**
     * Read once in the constructor; every column position in initAnimation is measured from it.
     */
    private static int mLayoutWidth;

    /**
     * Compared with each index in acquireScreens to mark one thumbnail as current, so it must be
     * set before that call.
     */
    private int mCurrentScreen; 		// Index of the current screen in the Workspace

    /**
     * Used as the outer margin, as the vertical gap between rows, and, multiplied by the shrink
     * factor, as the width cut from each thumbnail.
     */
    private static final int SCREEN_PADDING = 20;			// The padding around screens, in pixels
    /**
     * hide subtracts 100, so fades last 250 ms.
     */
    private static final int ANIMATION_DURATION = 350; 		// The animation duration, in milliseconds
    
	
	
	///////////////
	// Constructor
	///////////////
	
	public WorkspaceOverview(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		// Stays null until acquireScreens allocates it; show and hide index into it, so they
		// require that call first.
		screens = null;
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.parseColor("#88FFFFFF"));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);

        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        imagePaint.setDither(true);

        // A ViewGroup skips its own onDraw by default; clearing this flag lets it draw.
        setWillNotDraw(false);
        
        // Taken from the display rather than this view's measured width, so all positions assume
        // the overview spans the full screen width.
        mLayoutWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        
	}
	
	
	//////////////////////
	// Overridden Methods
	//////////////////////
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The base FrameLayout pass runs first, then every child is placed again purely from its
		// margins and layout-param size, ignoring gravity and measured size; the slide-in
		// listeners move thumbnails only by changing these margins.
		super.onLayout(changed, left, top, right, bottom);

		LayoutParams lp;
        int numChilds = getChildCount();
        for (int i = 0; i < numChilds; i++) {
            View child = getChildAt(i);

            // The cast holds for the children added by acquireScreens, which all carry FrameLayout
            // params.
            lp = (LayoutParams) child.getLayoutParams();
            // Example: leftMargin 20, topMargin 20, width 224, height 339 lays the child out at
            // (20,20) to (244,359). Until its slide-in ends the margins are 0, so a new thumbnail
            // sits at the top-left corner.
            child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height);
        }
	}
	
	
	///////////////
	// Custom Methods
	///////////////
	
	public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

	public void setCurrentScreen(int screen) {
		mCurrentScreen = screen;
	}
	
    /**
     * Rebuilds every thumbnail and its animations from the current workspace screens.
     */
    public void acquireScreens() {
        requestLayout();
        // The workspace is looked up among the overview's siblings, so the overview must be
        // attached to a ViewGroup parent holding a view with this id. If none is found, the
        // overview is left with no children and the arrays keep their previous contents.
        WorkspaceViewPager workspace = (WorkspaceViewPager) ((ViewGroup) getParent()).findViewById(R.id.workspace);
        // Old thumbnails are dropped before new ones are added, so repeated calls do not stack
        // duplicates.
        removeAllViews();
        invalidate();
        if (workspace != null) {
            int count = workspace.getChildCount();
            // All three arrays are sized before the loop because loadThumbnailBitmapFromView reads
            // screens.length and initAnimation reads showAnimations.length on the first pass.
            screens = new AnimationView[count];
            showAnimations = new TranslateAnimation[count];
            hideAnimations = new AlphaAnimation[count];
            for (int i = 0; i < count; i++) {
            	
            	final int numScreen = i;
            	
                Bitmap b = loadThumbnailBitmapFromView((ViewGroup) workspace.getChildAt(i));
            	AnimationView anim = new AnimationView(mContext, numScreen);
                anim.setImageBitmap(b);
                
                // Only the thumbnail whose index equals mCurrentScreen gets the highlighted
                // border.
                if (i == mCurrentScreen)
                	anim.setCurrent(true);
                
                int bWidth = b.getWidth();
                int bHeight = b.getHeight();
                // Six pixels larger than the bitmap in each direction because AnimationView draws
                // the bitmap at a 3-pixel inset, leaving a frame of its rounded panel on every
                // side. The margins start at 0 here.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                		bWidth + 6, bHeight + 6);
                anim.setLayoutParams(lp);
                
                anim.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The Launcher is told to go back first and then switched to the tapped
						// screen, whose index is read from the clicked view.
						mLauncher.onBackPressed();
						mLauncher.setCurrentWorkspace(((AnimationView) v).getScreen());
					}
				});
                
                addView(anim, lp);
                
                // Stored before initAnimation, which reads screens[numScreen] to capture the view
                // its end listeners reposition.
                screens[i] = anim;
               
                initAnimation(bWidth + 6, bHeight + 6, numScreen);
            }
            // Asks the runtime for a collection once every full-size screen bitmap has been
            // replaced by its scaled copy.
            System.gc();
            
        }

    }
    
    /**
     * Makes the overlay visible and starts each thumbnail's slide-in from one shared start time;
     * an animation must exist for every index.
     */
    public void show() {
    	
    	this.setVisibility(View.VISIBLE);
    	
    	int count = screens.length;
    	mSystemTime = System.currentTimeMillis();
    	
		for (int i = 0; i < count; ++i) {
			
			// Fill before applies the start offset from the first frame, and fill after holds the
			// end offset until the end listener swaps it for real margins.
			showAnimations[i].setStartTime(mSystemTime);
			showAnimations[i].setFillBefore(true);
			showAnimations[i].setFillAfter(true);
			showAnimations[i].setRepeatCount(0);
			showAnimations[i].setDuration(ANIMATION_DURATION);

			// Clearing first drops any animation still attached, such as a fade from hide, so the
			// slide-in replaces it.
			screens[i].clearAnimation();
			screens[i].startAnimation(showAnimations[i]);
		}
    	
    }
    
    /**
     * Fades every thumbnail out together. Only the last screen's fade has a listener, and it sets
     * the whole overlay to GONE; with one start time and equal durations it ends with the others.
     */
    public void hide() {
    	
    	int count = screens.length;
    	mSystemTime = System.currentTimeMillis();
    	
		for (int i = 0; i < count; ++i) {
			
			hideAnimations[i].setStartTime(mSystemTime);
			hideAnimations[i].setFillBefore(true);
			// Fill after keeps the thumbnails transparent once the fade ends, rather than letting
			// them return to full opacity.
			hideAnimations[i].setFillAfter(true);
			hideAnimations[i].setRepeatCount(0);
			hideAnimations[i].setDuration(ANIMATION_DURATION - 100);

			screens[i].clearAnimation();
			screens[i].startAnimation(hideAnimations[i]);
			
		}
		
    }
    
    /**
     * Builds the slide-in and fade-out for one thumbnail from the screen count: 3, 5, 7 and 9 have
     * fixed grids, and any other count creates nothing. Within a grid every slide-in starts from
     * one shared, horizontally centred point. Because new thumbnails sit at margin 0, the
     * translate deltas act as absolute pixel positions. width and height are the view size, bitmap
     * plus 6.
     */
    private void initAnimation(final int width, final int height, final int numScreen) {
    	
    	final int animationCount = showAnimations.length;
    	final AnimationView screen = screens[numScreen];
    	
    	// Columns used below: left at SCREEN_PADDING, right at mLayoutWidth - width -
    	// SCREEN_PADDING, centre at mLayoutWidth/2 - width/2. Rows: top at SCREEN_PADDING, second
    	// at height + 2*SCREEN_PADDING, third at 2*height + 3*SCREEN_PADDING, leaving 20 pixels
    	// between rows.
    	switch (animationCount) {
		// Three screens: two across the top row, left and right, and the third centred on the
		// second row, all starting centred at height + 20 from the top. Example with mLayoutWidth
		// 720 and width 326: left at 20, right at 374, third at 197.
		case 3:
			
			if (numScreen == 0) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + 20;
				
				showAnimations[numScreen] = new TranslateAnimation(fromX, SCREEN_PADDING, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						// Cases 3 and 5 re-read the array when the slide ends; setting the margins
						// to the slide's end position keeps the view where the animation left it
						// once the translation is cleared.
						final AnimationView screen = screens[numScreen];
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = SCREEN_PADDING;
					    lp.topMargin = SCREEN_PADDING;
					    // Clearing removes the translation held by fill after; setLayoutParams
					    // then requests a layout that applies the new margins.
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				// Fades of screens before the last one have no listener.
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 1) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + 20;
				
				showAnimations[numScreen] = new TranslateAnimation(fromX, mLayoutWidth - width - SCREEN_PADDING, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final AnimationView screen = screens[numScreen];
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = mLayoutWidth - width - SCREEN_PADDING;
					    lp.topMargin = SCREEN_PADDING;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 2) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + 20;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, (mLayoutWidth / 2) - (width / 2), fromY, height + SCREEN_PADDING * 2);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final AnimationView screen = screens[numScreen];
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = (mLayoutWidth / 2) - (width / 2);
					    lp.topMargin = height + SCREEN_PADDING * 2;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);

					    // Logs the left edge at error level after each slide; it can still show
					    // the old position until the layout requested by setLayoutParams runs.
					    Log.e(this.getClass().toString(), "POST: " + screen.getLeft());
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				// The last screen's fade: its end hides the whole overlay, and show sets it
				// visible again.
				hideAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						// This is the overlay's setVisibility, since the anonymous listener has no
						// such method, so the whole overview disappears and not just this
						// thumbnail.
						setVisibility(View.GONE);
						
					}
				});
			}
			
			break;
		// Five screens: three across the top (left, centre, right) and two on the second row
		// placed 10 pixels either side of the centre line, all starting centred at height + 20.
		case 5:
			
			if (numScreen == 0) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + 20;
				
				showAnimations[numScreen] = new TranslateAnimation(fromX, SCREEN_PADDING, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final AnimationView screen = screens[numScreen];
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = SCREEN_PADDING;
					    lp.topMargin = SCREEN_PADDING;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 1) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + 20;
				
				// The middle thumbnail of the top row moves only upward, since its start and end x
				// are equal.
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, fromX, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final AnimationView screen = screens[numScreen];
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = (mLayoutWidth / 2) - (width / 2);
					    lp.topMargin = SCREEN_PADDING;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
					    
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 2) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + 20;
				
				showAnimations[numScreen] = new TranslateAnimation(fromX, mLayoutWidth - width - SCREEN_PADDING, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final AnimationView screen = screens[numScreen];
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = mLayoutWidth - width - SCREEN_PADDING;
					    lp.topMargin = SCREEN_PADDING;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 3) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + 20;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, (mLayoutWidth / 2) - width - 10, fromY, height + SCREEN_PADDING * 2);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final AnimationView screen = screens[numScreen];
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = (mLayoutWidth / 2) - width - 10;
					    lp.topMargin = height + SCREEN_PADDING * 2;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 4) {

				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + 20;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, (mLayoutWidth / 2) + 10, fromY, height + SCREEN_PADDING * 2);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final AnimationView screen = screens[numScreen];
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = (mLayoutWidth / 2) + 10;
					    lp.topMargin = height + SCREEN_PADDING * 2;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				hideAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						setVisibility(View.GONE);
						
					}
				});
				
			}
			
			break;
		// Seven screens: two full rows of three and a seventh centred on a third row. All start at
		// the seventh's cell, 2*height + 60 from the top, so that thumbnail stays in place.
		case 7:
			
			if (numScreen == 0) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height * 2 + SCREEN_PADDING * 3;
				
				showAnimations[numScreen] = new TranslateAnimation(fromX, SCREEN_PADDING, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						// Cases 7 and 9 use the view captured when initAnimation ran rather than
						// re-reading the array; it is the same object until acquireScreens runs
						// again.
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = SCREEN_PADDING;
					    lp.topMargin = SCREEN_PADDING;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 1) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height * 2 + SCREEN_PADDING * 3;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, fromX, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    // fromX serves as the centre-column margin because it uses the same
					    // formula.
					    lp.leftMargin = fromX;
					    lp.topMargin = SCREEN_PADDING;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 2) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height * 2 + SCREEN_PADDING * 3;
				
				showAnimations[numScreen] = new TranslateAnimation(fromX, mLayoutWidth - width - SCREEN_PADDING, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = mLayoutWidth - width - SCREEN_PADDING;
					    lp.topMargin = SCREEN_PADDING;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 3) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height * 2 + SCREEN_PADDING * 3;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, SCREEN_PADDING, fromY, height + SCREEN_PADDING * 2);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = SCREEN_PADDING;
					    lp.topMargin = height + SCREEN_PADDING * 2;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 4) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height * 2 + SCREEN_PADDING * 3;
				
				showAnimations[numScreen] = new TranslateAnimation(fromX, fromX, fromY, height + SCREEN_PADDING * 2);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = fromX;
					    lp.topMargin = height + SCREEN_PADDING * 2;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 5) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height * 2 + SCREEN_PADDING * 3;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, mLayoutWidth - width - SCREEN_PADDING, fromY, height + SCREEN_PADDING * 2);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = mLayoutWidth - width - SCREEN_PADDING;
					    lp.topMargin = height + SCREEN_PADDING * 2;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 6) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height * 2 + SCREEN_PADDING * 3;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, (mLayoutWidth / 2) - (width / 2), fromY, height * 2 + SCREEN_PADDING * 3);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = (mLayoutWidth / 2) - (width / 2);
					    lp.topMargin = height * 2 + SCREEN_PADDING * 3;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				hideAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						setVisibility(View.GONE);
						
					}
				});
			}
			
			break;
		// Nine screens in a full 3 by 3 grid, all starting at the middle cell (centre column,
		// second row), which index 4 never leaves. Example with mLayoutWidth 720 and width 224:
		// columns at 20, 248 and 476, leaving 4 pixels between them.
		case 9:
			
			if (numScreen == 0) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + SCREEN_PADDING * 2;
				
				showAnimations[numScreen] = new TranslateAnimation(fromX, SCREEN_PADDING, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = SCREEN_PADDING;
					    lp.topMargin = SCREEN_PADDING;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 1) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + SCREEN_PADDING * 2;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, fromX, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = fromX;
					    lp.topMargin = SCREEN_PADDING;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 2) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + SCREEN_PADDING * 2;
				
				showAnimations[numScreen] = new TranslateAnimation(fromX, mLayoutWidth - width - SCREEN_PADDING, fromY, SCREEN_PADDING);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = mLayoutWidth - width - SCREEN_PADDING;
					    lp.topMargin = SCREEN_PADDING;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 3) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + SCREEN_PADDING * 2;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, SCREEN_PADDING, fromY, height + SCREEN_PADDING * 2);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = SCREEN_PADDING;
					    lp.topMargin = height + SCREEN_PADDING * 2;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 4) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + SCREEN_PADDING * 2;
				
				showAnimations[numScreen] = new TranslateAnimation(fromX, fromX, fromY, height + SCREEN_PADDING * 2);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = fromX;
					    lp.topMargin = height + SCREEN_PADDING * 2;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 5) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + SCREEN_PADDING * 2;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, mLayoutWidth - width - SCREEN_PADDING, fromY, height + SCREEN_PADDING * 2);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = mLayoutWidth - width - SCREEN_PADDING;
					    lp.topMargin = height + SCREEN_PADDING * 2;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 6) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + SCREEN_PADDING * 2;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, SCREEN_PADDING, fromY, height * 2 + SCREEN_PADDING * 3);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = SCREEN_PADDING;
					    lp.topMargin = height * 2 + SCREEN_PADDING * 3;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 7) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + SCREEN_PADDING * 2;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, fromX, fromY, height * 2 + SCREEN_PADDING * 3);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = fromX;
					    lp.topMargin = height * 2 + SCREEN_PADDING * 3;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				
			} else if (numScreen == 8) {
				
				final int fromX = (mLayoutWidth / 2) - (width / 2);
				final int fromY = height + SCREEN_PADDING * 2;
				
				showAnimations[numScreen] = 
						new TranslateAnimation(fromX, mLayoutWidth - width - SCREEN_PADDING, fromY, height * 2 + SCREEN_PADDING * 3);
				showAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						final LayoutParams lp = (FrameLayout.LayoutParams) screen.getLayoutParams();
					    lp.leftMargin = mLayoutWidth - width - SCREEN_PADDING;
					    lp.topMargin = height * 2 + SCREEN_PADDING * 3;
					    screen.clearAnimation();
					    screen.setLayoutParams(lp);
						
					}
				});
				
				hideAnimations[numScreen] = new AlphaAnimation(1f, 0f);
				hideAnimations[numScreen].setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						setVisibility(View.GONE);
						
					}
				});
				
			}
			
			break;
		// Other counts, including 1, 2, 4, 6, 8 and anything above 9, leave both array entries for
		// this index null.
		default:
			break;
		}
    	
    }

    // Load the thumbnail bitmap from a view
    private Bitmap loadThumbnailBitmapFromView(ViewGroup screen) {
        // Copy the cell layout into a bitmap.
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap above takes the screen's current size, so the screen must already be laid
        // out; createBitmap throws for a zero width or height.
        Canvas c = new Canvas(b);
        screen.draw(c);

        // Shrink factor: 2 below five screens, 2.65 from five on, so three thumbnails fit across.
        // It divides the width and also multiplies the padding that is subtracted.
        float mul = 2f;
        if (screens.length >= 5)
        	mul = 2.65f;
        final int width = screen.getWidth();
        int bw = b.getWidth();
        int bh = b.getHeight();
        // Example with a 720-pixel-wide screen and mul 2.65: 720/2.65 = 271.7, minus 53 gives
        // 218.7, floored to 218. With mul 2: 360 - 40 = 320.
        int newWidth = (int) Math.floor((width/mul) - (SCREEN_PADDING * mul));
        // The height keeps the aspect ratio: a 720 by 1100 screen scaled to width 218 gives
        // floor(1100 * 218 / 720) = 333.
        int newHeight = (int) Math.floor(bh * ((float) newWidth / bw));
        
        // Filtered scaling; the full-size bitmap is not referenced after this call.
        return Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
    }
    
    /**
     * One thumbnail: a rounded translucent panel with the screen bitmap inset by 3 pixels and, for
     * the current screen, a border. It keeps its screen index for the click handler.
     */
    private class AnimationView extends View {
    	
    	private Bitmap mBitmap;
    	
    	/**
    	 * These instance paints shadow the outer class's static paints with the same names.
    	 */
    	private final Paint backgroundPaint = new Paint();
    	private final Paint imagePaint = new Paint();
    	private final Paint borderPaint = new Paint();

    	/**
    	 * Reused on every draw, so onDraw allocates nothing.
    	 */
    	private final RectF mTmpRect = new RectF();
    	
    	private boolean mIsCurrent;
    	private int mScreen;
    	
    	public AnimationView(Context context, int screen) {
			super(context);
			
			mScreen = screen;
			
			backgroundPaint.setColor(Color.parseColor("#66FFFFFF"));
			backgroundPaint.setAntiAlias(true);
			backgroundPaint.setDither(true);
			backgroundPaint.setStyle(Paint.Style.FILL);
			
			// Reads the outer class's static context, so a WorkspaceOverview must have been
			// constructed first.
			borderPaint.setColor(mContext.getResources().getColor(R.color.holo_light_blue));
			borderPaint.setAntiAlias(true);
			borderPaint.setDither(true);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(5);
			
			imagePaint.setAntiAlias(true);
			imagePaint.setDither(true);
			
			mIsCurrent = false;
			
			setWillNotDraw(false);
			
		}
    	
    	public void setImageBitmap(Bitmap b) {
    		mBitmap = b;
    	}
    	
    	public void setCurrent(boolean current) {
    		mIsCurrent = current;
    	}
    	
    	public int getScreen() {
    		return mScreen;
    	}
    	
    	@Override
    	public void onDraw(Canvas canvas) {
    		// The panel fills the whole view, which acquireScreens sizes to the bitmap plus 6, so
    		// the 3-pixel offset below leaves an even frame. mBitmap must be set before the first
    		// draw.
    		RectF tmp = mTmpRect;
            tmp.left = 0;
            tmp.top = 0;
            tmp.right = getWidth();
            tmp.bottom = getHeight();
    		canvas.drawRoundRect(tmp, 10, 10, backgroundPaint);
    		
    		canvas.drawBitmap(mBitmap, 3, 3, imagePaint);
    		
    		if (mIsCurrent) {
    			// The 5-pixel stroke is centred on a path 1 pixel in, so it reaches about 3.5
    			// pixels inward, just past the 3-pixel frame around the bitmap.
    			tmp.left = 1;
    			tmp.top = 1;
    			tmp.right = getWidth() - 1;
                tmp.bottom = getHeight() - 1;
                canvas.drawRoundRect(tmp, 10, 10, borderPaint);
    		}
    	}
    	
    }

}
