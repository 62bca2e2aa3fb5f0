/*
 * Hosts a row of full-width home-screen pages that the user swipes sideways, and animates snapping
 * between them. The constructor reads the page count, default page, wallpaper-scroll and indicator
 * settings from shared preferences. The pages are built in onSizeChanged once the size is known,
 * and each one is registered as a drop target with the drag controller, so setDragController (and
 * setAppWidgetHost) must come first. During a swipe, onInterceptTouchEvent and onTouchEvent move
 * mTouchX, and computeScroll makes the scroll position follow it. On release, snapToPage starts a
 * Scroller animation, and computeScroll then drives it frame by frame while updating the page
 * indicator and wallpaper offsets. Several fields are static and so shared by every instance: page
 * count, orientation, cell size, display metrics and widget host.
 */
package com.miterix.launcher;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Implements DragScroller so a drag can move one page left or right, and FolderOpenListener so an
 * open folder locks touch paging until closeFolders runs.
 */
public class WorkspaceViewPager extends FrameLayout implements DragScroller, WorkspaceView.FolderOpenListener {
	/**
	 * Fling speed in pixels per second; a release slower than this in snapToPageWithVelocity uses
	 * the fixed 550 ms snap instead of a speed-based duration.
	 */
	private static final int MIN_FLING_VELOCITY = 250;
	/**
	 * Minimum accumulated finger travel, in pixels, before a release can count as a fling.
	 */
	private static final int MIN_LENGTH_FOR_FLING = 25;
    /**
     * Release speed in pixels per second above which a release counts as a fling.
     */
    private static final int SNAP_VELOCITY = 500;
    private static final int PAGE_SNAP_ANIMATION_DURATION = 550;
    /**
     * Divides System.nanoTime() to give seconds.
     */
    private static final float NANOTIME_DIV = 1000000000.0f;
    private static final float SMOOTHING_SPEED = 0.75f;
    private static final float SMOOTHING_CONSTANT = (float) (0.016 / Math.log(SMOOTHING_SPEED));

    /**
     * Index of the page that is current or is the target of the latest snap; snapToPage changes it
     * before the animation finishes.
     */
    private int mCurrentPage;
    /**
     * Separate from the scroll offset returned by getScrollX(); it is written only in
     * computeScroll and read for visibility, clipping, page-centre and wallpaper calculations.
     */
    private int mScrollX = 0;
    /**
     * Integer scroll target while a finger drags; computeScroll moves the view to it.
     */
    private int mTouchX = 0;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop = 0;

    private float mLastMotionX;
    /**
     * Fractional part of the last applied finger movement, carried into the next move so sub-pixel
     * motion is not lost.
     */
    private float mLastMotionXRemainder;
    /**
     * Sum of absolute finger travel in this gesture, compared with MIN_LENGTH_FOR_FLING on
     * release.
     */
    private float mTotalMotionX;

    private float mSmoothingTime;
    private int mMaximumVelocity;
    /**
     * Reused by dispatchDraw so each frame avoids allocating a new array.
     */
    private int[] mTempVisiblePagesRange = new int[2];

    /**
     * Last x passed to scrollTo; scrollBy and every snap delta are measured from it.
     */
    private int mUnboundedScrollX;
    /**
     * Static, so one orientation is shared by every instance; set by onOrientationChange and read
     * by onMeasure and onSizeChanged.
     */
    private static int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    private OvershootInterpolator mScrollInterpolator;
    
    private int mTouchState = TOUCH_STATE_REST;
    
    /**
     * Static page count; most loops use it rather than getChildCount(), so it has to match the
     * number of child pages.
     */
    private static int mNumWorkspaces;
    private boolean scrollWallpaper = true;
    private boolean showIndicator = true;

    private Context mContext;
    private WallpaperManager mWallpaperManager;
    private boolean mFirstLayout = true;

    public enum TransitionEffect {
        ZoomIn,
        ZoomOut,
    }

    private DragController mDragController;
    public static final int UPDATE_WORKSPACE_ICONS = 1;

    /**
     * Pages in the same order as the child views; null until the first onSizeChanged call creates
     * them.
     */
    private ArrayList<WorkspaceView> mItems;

    /**
     * Fractions of the page width: a drag past 0.33 that is flung back the other way returns to
     * the page it started on, and a drag past 0.4 turns the page without a fling.
     */
    private static final float RETURN_TO_ORIGINAL_PAGE_THRESHOLD = 0.33f;
    private static final float SIGNIFICANT_MOVE_THRESHOLD = 0.4f;

    /**
     * Cell size from the last onMeasure: a quarter of the height in both orientations, and a
     * quarter of the width in portrait or a fifth in landscape.
     */
    private static int mCellWidth;
    private static int mCellHeight;
    
    /**
     * Status bar heights in pixels per density bucket; onMeasure subtracts the chosen one from the
     * page height in portrait.
     */
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    private static final int XHIGH_DPI_STATUS_BAR_HEIGHT = 50;
    
    private static int mStatusBarHeight;
    
    /**
     * Lower bound on the speed used to compute a fling snap duration, so slow flings still finish
     * in bounded time.
     */
    private static final int MINIMUM_SNAP_VELOCITY = 2200;
    private IndicatorView mScrollIndicator;
    private static DisplayMetrics mDisplayMetrics;
    
    private static AppWidgetHost mAppWidgetHost;
    private static int mDefaultPage;
    
    /**
     * Only the attribute constructor below sets up the scroller, preferences and metrics; this one
     * just calls the superclass.
     */
    public WorkspaceViewPager(Context context) {
        super(context, null);
    }

    public WorkspaceViewPager(Context context, AttributeSet attrs) {
    	super(context, attrs);
        mContext = context;
        setOverScrollMode(OVER_SCROLL_ALWAYS);
        mScrollInterpolator = new OvershootInterpolator();
        mScroller = new Scroller(getContext(), mScrollInterpolator);
        // Requests that this view fill its parent in both directions.
        setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWallpaperManager = WallpaperManager.getInstance(mContext);
        final ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mTouchSlop = configuration.getScaledTouchSlop();
        
        mDisplayMetrics = mContext.getResources().getDisplayMetrics();
        
        // Chooses the status bar height from the density bucket, so a 240 dpi (high) screen gets
        // 38 px; any density not listed falls back to the medium value of 25.
        switch(mDisplayMetrics.densityDpi) {
        	case DisplayMetrics.DENSITY_LOW:
        		mStatusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT; 
        		break;
        	case DisplayMetrics.DENSITY_MEDIUM:
        		mStatusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
        		break;
        	case DisplayMetrics.DENSITY_HIGH:
        		mStatusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
        		break;
        	case DisplayMetrics.DENSITY_XHIGH:
        		mStatusBarHeight = XHIGH_DPI_STATUS_BAR_HEIGHT;
        		break;
    		default:
    			mStatusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        scrollWallpaper = prefs.getBoolean("enable_wallpaper_scroll", true);
        showIndicator = prefs.getBoolean("enable_workspace_indicator", true);
        
        // Get number of screens from the shared preferences
        mNumWorkspaces = Integer.valueOf(prefs.getString("num_workspaces", "5"));
        
        // Get default workspace screen number from the shared preferences
        mDefaultPage = mCurrentPage = Integer.valueOf(prefs.getString("default_workspace", "2"));
        
        // Clears the no-draw flag so this view's own draw pass runs.
        setWillNotDraw(false);
        requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Animates back to mDefaultPage with the standard 550 ms snap.
     */
    public void setDefaultPage() {
    	snapToPage(mDefaultPage);
    }

    public void setDragController(DragController dc) {
        mDragController = dc;
    }

    /**
     * The parent must be a FrameLayout holding the page indicator and drag layer; the drag
     * controller is handed to the drag layer here, so setDragController has to be called before
     * the view is attached.
     */
    @Override
    public void onAttachedToWindow() {
        FrameLayout parent = (FrameLayout) this.getParent();
        if (parent != null) {
            mScrollIndicator = (IndicatorView) parent.findViewById(R.id.page_indicator);
            mScrollIndicator.setWillNotDraw(false);
            mScrollIndicator.scrollTo(0, 0);
        	int visibility = showIndicator ? View.VISIBLE : View.GONE;
            mScrollIndicator.setVisibility(visibility);
            mDragLayer = (DragLayer) parent.findViewById(R.id.draglayer);
            mDragLayer.setDragController(mDragController);
        }
    }
    
    /**
     * Horizontal inset that centres a page within this view; onLayout gives every page the full
     * measured width, so after layout this is 0 (480 - 480 = 0).
     */
    private int getRelativeChildOffset(int index) {
    	return (getMeasuredWidth() - getChildAt(index).getWidth()) / 2;
	}

	/**
	 * Scroll position of a page's left edge: page 0's centring inset plus the widths of all pages
	 * before it, so page 2 with 480 px pages gives 960.
	 */
	private int getChildOffset(int index) {
        int offset = getRelativeChildOffset(0);
        for (int i = 0; i < index; i++) {
            offset += getChildAt(i).getWidth();
        }
        return offset;
    }
	
	/**
	 * Maps the scroll position onto the indicator strip. The total scroll range is the offset of
	 * the last page; with 5 pages 480 px wide the range is 1920, so getScrollX() 960 gives offset
	 * 0.5, a bar 96 px wide, and xPos (480 - 96) * 0.5 = 192. The offset division is done in
	 * floating point, so a zero range gives NaN or infinity rather than an exception, and NaN
	 * casts to 0. This needs mScrollIndicator, which is set in onAttachedToWindow.
	 */
	public void updateScrollingIndicatorPosition() {
        if (showIndicator) {
            final int numPages = getChildCount();
            int scrollX = getWidth();
            int currentPage = Math.max(0, numPages - 1);
            int pageScroll = getChildOffset(currentPage) - getRelativeChildOffset(currentPage);

            float offset = Math.max(0, Math.min(1, (float) getScrollX() / pageScroll));
            int indicatorWidth = scrollX / numPages;
            int xPos = (int) ((scrollX - indicatorWidth) * offset);
            mScrollIndicator.setIndicatorWidth(indicatorWidth);
            mScrollIndicator.scrollTo(xPos, 0);
            mScrollIndicator.setPageCount(numPages);
            mScrollIndicator.setCurrentPage(mCurrentPage);
            mScrollIndicator.invalidate();
        }
    }

    public int getCurrentScreen() {
        return mCurrentPage;
    }

    /**
     * Places pages edge to edge, each as wide and tall as this view, so page i starts at i *
     * width.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int offset = 0;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.layout(offset, 0, offset + width, height);
            offset += width;
        }

        // On the first layout it jumps to the current page without animation, and sets the
        // scroller's final x to match so onInterceptTouchEvent sees no pending distance.
        if (mFirstLayout) {
            final int newX = getChildOffset(mCurrentPage) - getRelativeChildOffset(mCurrentPage);
            scrollTo(newX, 0);
            mScroller.setFinalX(newX);
            mFirstLayout = false;
        }
        
        // Re-targets the current page on every layout; snapToPage measures from mUnboundedScrollX,
        // so the delta is zero when the view is already aligned.
        snapToPage(mCurrentPage);
    }

    private DragLayer mDragLayer;
    
    /**
     * Sizes come from the display metrics rather than the incoming specs, minus the hotseat bar,
     * which must be a view in the parent and supplies whatever size it measured last. Portrait: an
     * 800 px display with a 100 px hotseat and a 38 px status bar gives a height of 662.
     * Landscape: the hotseat width is subtracted from the display width. The final measured size
     * comes from super.onMeasure, which runs after setMeasuredDimension, and the cell sizes are
     * derived from that result.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        
        int parentHeight = mDisplayMetrics.heightPixels;
        int parentWidth = mDisplayMetrics.widthPixels;

        View v = (View) getParent();
        ViewGroup hotseatbar = (ViewGroup) v.findViewById(R.id.hotseatbar);
        
        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            int hotseatheight = hotseatbar.getMeasuredHeight();            
            int cheightSpec = MeasureSpec.makeMeasureSpec(parentHeight- hotseatheight - mStatusBarHeight, MeasureSpec.EXACTLY);
            int cwidthSpec = widthMeasureSpec;
            setMeasuredDimension(cwidthSpec, cheightSpec);
            setLayoutParams(new LayoutParams(parentWidth, parentHeight - hotseatheight - mStatusBarHeight));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mCellWidth = getMeasuredWidth() / 4;
            mCellHeight = getMeasuredHeight() / 4;
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                child.measure(cwidthSpec,
                		cheightSpec);
            }
        } else {
	        int hotseatwidth = hotseatbar.getMeasuredWidth();
	        int cheightSpec = heightMeasureSpec;
	        int cwidthSpec = MeasureSpec.makeMeasureSpec(parentWidth - hotseatwidth, MeasureSpec.EXACTLY);
	        setMeasuredDimension(cwidthSpec, cheightSpec);
	        setLayoutParams(new LayoutParams(parentWidth - hotseatwidth, mDisplayMetrics.heightPixels));
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        mCellWidth = getMeasuredWidth() / 5;
	        mCellHeight = getMeasuredHeight() / 4;
	        for (int i = 0; i < childCount; i++) {
	            final View child = getChildAt(i);
	            child.measure(cwidthSpec,
	            		cheightSpec);
	        }
        }
    }
    
    /**
     * Both values are static, so the new orientation and metrics apply to the next measure and
     * size change of every instance.
     */
    public void onOrientationChange(int orientation) {
    	mOrientation = orientation;
    	
    	mDisplayMetrics = mContext.getResources().getDisplayMetrics();
    }
    
    /**
     * Returns a new array each call, holding the values from the most recent onMeasure.
     */
    public int[] getCellSize() {
    	return new int[] { mCellWidth, mCellHeight };
    }
    
    /**
     * The first call builds mNumWorkspaces pages, giving each its index, orientation, drag
     * controller and folder listener, and registers each as a drop target. Later calls reapply
     * orientation and size to the existing pages. Both paths then jump to the current page at
     * currentPage * width, so page 2 at width 480 lands on x = 960.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The moment when we know about our width and height is the moment
        // when we actually want to add our children
        if (mItems == null) {
        	mItems = new ArrayList<WorkspaceView>();
        	for (int i = 0; i < mNumWorkspaces; i++) {
            	WorkspaceView wsv = new WorkspaceView(mContext, mAppWidgetHost, i);
            	wsv.onOrientationChanged(this, mOrientation);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
                wsv.setDragController(mDragController);
                wsv.setFolderOpenListener(this);
                mDragController.addDropTarget(wsv);
                addView(wsv, p);
                mItems.add(wsv);
            }
            // Tells the wallpaper manager how far apart page positions are: 0.5 / (5 - 1) = 0.125
            // for five pages. updateWallpaperOffset later replaces this with 1 / (n - 1).
            mWallpaperManager.setWallpaperOffsetSteps(0.5f / (getChildCount() - 1), 0.0f);                
            int screenWidth = w;
            int whichScreen = mCurrentPage;
            int newX = whichScreen * screenWidth;
            int delta = newX - getScrollX();
            if (delta != 0) {
                scrollTo(newX, 0);
                updateScrollingIndicatorPosition();
            }
            mDragController.setMoveTarget(this);
            mItems.get(mCurrentPage).setDragController(mDragController);
        } else {
        	// Update all layouts according to the new orientation 
        	for (int i = 0; i < mNumWorkspaces; i++) {
        		WorkspaceView wsv = (WorkspaceView) getChildAt(i);
        		wsv.onOrientationChanged(this, mOrientation);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
                wsv.setLayoutParams(p);
                wsv.setDragController(mDragController);
                wsv.setFolderOpenListener(this);
                mDragController.addDropTarget(wsv);
            }
        	
        	// Update wallpaper and scroll position to the new center position
        	mWallpaperManager.setWallpaperOffsetSteps(0.5f / (getChildCount() - 1), 0.0f);                
            int screenWidth = w;
            int whichScreen = mCurrentPage;
            int newX = whichScreen * screenWidth;
            int delta = newX - getScrollX();
            if (delta != 0) {
                scrollTo(newX, 0);
                updateScrollingIndicatorPosition();
            }
	        mDragController.setMoveTarget(this);
        }
        // Runs computeScroll directly so a pending scroller step is applied at the new size before
        // the indicator is placed and faded out.
        computeScroll();
        updateScrollingIndicatorPosition();
        mScrollIndicator.fadeOut();
    }

    /**
     * toScreen is exclusive and both ends are clamped to [0, mNumWorkspaces]; the call with
     * (current - 1, current + 1) covers the previous and current pages, so for current page 0 it
     * covers page 0 only. Pages are disabled while cached, and clearChildrenCache turns them back
     * on.
     */
    void enableChildrenCache(int fromScreen, int toScreen) {
        if (fromScreen < 0) fromScreen = 0;
        if (toScreen > mNumWorkspaces) toScreen = mNumWorkspaces;

        final int count = toScreen;

        for (int i = fromScreen; i < count; i++) {
            final WorkspaceView layout = (WorkspaceView) getChildAt(i);
            layout.setDrawingCacheEnabled(true);
            layout.buildDrawingCache();
            layout.setChildrenDrawingCacheEnabled(true);
            layout.setChildrenDrawnWithCacheEnabled(true);
            layout.setEnabled(false); // In transit
            layout.setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE
                                              | PERSISTENT_SCROLLING_CACHE);
        }
    }

    /**
     * Undoes enableChildrenCache for every page, whether or not it was cached, and re-enables each
     * one.
     */
    void clearChildrenCache() {
        final int count = mNumWorkspaces;

        for (int i = 0; i < count; i++) {
            final WorkspaceView layout = (WorkspaceView) getChildAt(i);
            layout.setEnabled(true);
            layout.setDrawingCacheEnabled(false);
            layout.setChildrenDrawnWithCacheEnabled(false);
            layout.setPersistentDrawingCache(PERSISTENT_NO_CACHE);
        }
    }
    
    /**
     * Passes the cancel to every page, so no icon long-press fires once a swipe begins.
     */
    @Override
    public void cancelLongPress() {
        super.cancelLongPress();

        // Cancel long press for all children
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.cancelLongPress();
        }
    }

    /**
     * Returns true once the gesture becomes a horizontal scroll, which takes the rest of it away
     * from the page's children and sends it to onTouchEvent. The velocity tracker is also fed
     * here, so the events seen before interception count toward the release speed.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	boolean intercept = false;
        if (mNumWorkspaces <= 0) {
            /* We don't want to handle touch events when we have no children */
            return super.onInterceptTouchEvent(ev);
        }
        enableVelocityTracker(ev);
        final int action = ev.getAction();

        if ((action == MotionEvent.ACTION_MOVE)
                && (mTouchState != TOUCH_STATE_REST)) {
        	return true;
        }
        
        final float x = ev.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mTotalMotionX = 0;
                mLastMotionXRemainder = 0;
                mDownMotionX = x;

                // A down during a running snap: if less than the touch slop of distance is left,
                // the animation is stopped and the touch goes to the children; otherwise the state
                // stays scrolling so the finger catches the moving page at once.
                final int xDist = Math.abs(mScroller.getFinalX() - mScroller.getCurrX());
                final boolean finishedScrolling = (mScroller.isFinished() || xDist < mTouchSlop);

                if (finishedScrolling) {
                    mTouchState = TOUCH_STATE_REST;
                    mScroller.abortAnimation();
                } else {
                    mTouchState = TOUCH_STATE_SCROLLING;

                    enableChildrenCache(mCurrentPage - 1, mCurrentPage + 1);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                final int xDiff = (int) Math.abs(x - mLastMotionX);
            	// Only movement beyond the touch slop starts a swipe; mTouchX is seeded from
            	// mScrollX so following the finger begins from the current position.
            	if (xDiff > mTouchSlop) {
                    // Scroll if the user moved far enough along the X axis
                    mTotalMotionX += Math.abs(mLastMotionX - x);
                    mLastMotionX = x;
                    mTouchX = mScrollX;                    
                    mLastMotionXRemainder = 0;
                    mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                    mTouchState = TOUCH_STATE_SCROLLING;
                    final View currentPage = getChildAt(mCurrentPage);
                    if (currentPage != null) {
                    	cancelLongPress();
                    }
                }
                break;

            // End of gesture: it resets the state, recycles the tracker and re-enables pages
            // disabled by enableChildrenCache.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag
                mTouchState = TOUCH_STATE_REST;
                disableVelocityTracker();
                clearChildrenCache();
                break;
        }
        intercept = mTouchState != TOUCH_STATE_REST;
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	
        // While a folder is open or lockAll has been called, every event is consumed and nothing
        // moves.
        if (mLocked) {
            return true;
        }
        
        if (getChildCount() <= 0) {
            // If we have no children, there's nothing we can do.
            return super.onTouchEvent(ev);
        }
        enableVelocityTracker(ev);
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mDownMotionX = mLastMotionX = ev.getX();
                mTotalMotionX = 0;
                mLastMotionXRemainder = 0;
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final float x = ev.getX();
                    // Only whole pixels are applied, and the compound int assignment truncates.
                    // From last x 100 to x 97.4, deltaX is 2.6, so mTouchX grows by 2 and 0.6 is
                    // carried; the next event at x 95 gives 97.4 + 0.6 - 95 = 3.0. A finger moving
                    // left raises mTouchX and scrolls toward higher pages.
                    final float deltaX = mLastMotionX + mLastMotionXRemainder - x;
                    mTotalMotionX += Math.abs(deltaX);
                    if (Math.abs(deltaX) >= 1.0f) {
                        mTouchX += deltaX;
                        mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                        mLastMotionX = x;
                        mLastMotionXRemainder = deltaX - (int) deltaX;
                    }
                } else {
                    // This path covers downs delivered straight here without interception: the
                    // swipe starts once the slop is exceeded.
                    final float x = ev.getX();
                    final int xDiff = (int) Math.abs(x - mLastMotionX);
                    boolean xMoved = xDiff > mTouchSlop;
                    if (xMoved) {
                        mTouchState = TOUCH_STATE_SCROLLING;
                        mTotalMotionX += Math.abs(mLastMotionX - x);
                        mLastMotionX = x;
                        mLastMotionXRemainder = 0;
                        mTouchX = mScrollX;
                        mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                        View currentPage = getChildAt(mCurrentPage);
                        if (currentPage != null) {
                            currentPage.cancelLongPress();
                        }
                    }
                }
                // The invalidate leads to computeScroll, which moves the scroll position to
                // mTouchX.
                invalidate();
                updateScrollingIndicatorPosition();
                break;
            // finalDelta > 0 means the finger ended right of where it went down, which points to
            // the previous page. With a 480 px page, a move counts as significant past 192 px, and
            // the snap-back threshold is 158.4 px. For a drag of +200 then a fling at -800 px/s:
            // isFling is true and the signs differ, so returnToOriginalPage is true; the second
            // branch is taken and finalPage stays the current page. Anything neither significant
            // nor a fling snaps to the page nearest the screen centre.
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final float x = ev.getX();
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity in pixels per second (units 1000), capped at the system maximum
                    // fling speed.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity();

                    final float deltaX = mLastMotionX + mLastMotionXRemainder - x;
                    mTotalMotionX += Math.abs(deltaX);
                    
                    int finalDelta = (int) (x - mDownMotionX);
                    int pageWidth = getChildAt(mCurrentPage).getWidth();
                    boolean isSignificantMove = Math.abs(finalDelta) > pageWidth *
                            SIGNIFICANT_MOVE_THRESHOLD;

                    boolean isFling = mTotalMotionX > MIN_LENGTH_FOR_FLING &&
                            Math.abs(velocityX) > SNAP_VELOCITY;

                    boolean returnToOriginalPage = false;
                    if (Math.abs(finalDelta) > pageWidth * RETURN_TO_ORIGINAL_PAGE_THRESHOLD &&
                            Math.signum(velocityX) != Math.signum(finalDelta) && isFling) {
                        returnToOriginalPage = true;
                    }

                    if (((isSignificantMove && finalDelta > 0 &&
                                !isFling) || (isFling && velocityX > 0)) &&
                            mCurrentPage > 0) {
                        int finalPage = returnToOriginalPage ? mCurrentPage : mCurrentPage - 1;
                        updateScrollingIndicatorPosition();
                        snapToPageWithVelocity(finalPage, velocityX);
                    } else if (((isSignificantMove && finalDelta < 0 &&
                                    !isFling) || (isFling && velocityX < 0)) &&
                                    mCurrentPage < getChildCount() - 1) {
                        int finalPage = returnToOriginalPage ? mCurrentPage : mCurrentPage + 1;
                        updateScrollingIndicatorPosition();
                        snapToPageWithVelocity(finalPage, velocityX);
                    } else {
                        updateScrollingIndicatorPosition();
                        snapToDestination();
                    }
                }
                mTouchState = TOUCH_STATE_REST;                    
                disableVelocityTracker();
                updateScrollingIndicatorPosition();
                break;
            case MotionEvent.ACTION_CANCEL:
                disableVelocityTracker();
                mTouchState = TOUCH_STATE_REST;
                updateScrollingIndicatorPosition();
                break;
        }

        // Always consumes the event so later events in the gesture keep coming here.
        return true;
    }

    /**
     * Creates the tracker on first use in a gesture; disableVelocityTracker recycles it and resets
     * it to null for the next gesture.
     */
    private void enableVelocityTracker(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void disableVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Walks page right edges from page 0. The first page whose right edge lies beyond mScrollX is
     * the left one, and pages are then added until the screen width is covered. With 480 px pages
     * and mScrollX 700: edge 480 ≤ 700 gives left 1 (edge 960); 960 < 1180 gives right 2, so the
     * range is [1, 2]. It gives -1, -1 when there are no pages.
     */
    private void getVisiblePages(int[] range) {
        final int pageCount = mNumWorkspaces;
        if (pageCount > 0) {
            final int pageWidth = getChildAt(0).getWidth();
            final int screenWidth = getMeasuredWidth();
            int x = getChildAt(0).getLeft() + pageWidth;
            int leftScreen = 0;
            while (x <= mScrollX && leftScreen < pageCount - 1) {
                leftScreen++;
                x += getChildAt(leftScreen).getWidth();
            }
            int rightScreen = leftScreen;
            while (x < mScrollX + screenWidth && rightScreen < pageCount - 1) {
                rightScreen++;
                x += getChildAt(rightScreen).getWidth();
            }
            range[0] = leftScreen;
            range[1] = rightScreen;
        } else {
            range[0] = -1;
            range[1] = -1;
        }
    }

    /**
     * Draws only the visible pages, from right to left, clipped to the window at mScrollX in
     * scrolled coordinates, instead of letting FrameLayout draw every child.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int pageCount = getChildCount();
        if (pageCount > 0) {
            getVisiblePages(mTempVisiblePagesRange);
            final int leftScreen = mTempVisiblePagesRange[0];
            final int rightScreen = mTempVisiblePagesRange[1];
            if (leftScreen != -1 && rightScreen != -1) {
                final long drawingTime = getDrawingTime();
                // Clip to the bounds
                canvas.save();
                canvas.clipRect(mScrollX, 0, mScrollX + getRight() - getLeft(),
                        0 + getBottom() - getTop());
                for (int i = rightScreen; i >= leftScreen; i--) {
                    drawChild(canvas, getChildAt(i), drawingTime);
                }
                canvas.restore();
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves the current and default page so both survive recreation of the view.
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.currentScreen = mCurrentPage;
        state.defaultPage = mDefaultPage;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The page is applied only when a value was saved, and it is also handed to
        // ScrollHelper.setCurrentScreen; no scroll happens here.
        if (savedState.currentScreen != -1) {
            mCurrentPage = savedState.currentScreen;
            mDefaultPage = savedState.defaultPage;
            ScrollHelper.setCurrentScreen(mCurrentPage);
        }
    }

    /**
     * writeToParcel writes currentScreen then defaultPage, and the Parcel constructor reads them
     * in the same order; the two must stay in step. A value of -1 means nothing was saved.
     */
    public static class SavedState extends BaseSavedState {
        int currentScreen = -1;
        int defaultPage = -1;

        private SavedState(Parcel in) {
            super(in);
            currentScreen = in.readInt();
            defaultPage  = in.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(currentScreen);
            out.writeInt(defaultPage);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override            
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    
    /**
     * Computes (t - 1)^5 + 1, a quintic ease-out that rises from 0 to 1 without exceeding 1 on [0,
     * 1]; t = 0.5 gives 0.96875. Its slope at 0 is 5, which the fling duration formula relies on.
     */
    private static class OvershootInterpolator implements Interpolator {
        public OvershootInterpolator() {}

        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }
    }

    /**
     * Keyboard focus moving left or right past the page edge changes page; duration 0 means the
     * snap takes |delta| milliseconds, so 480 ms for a 480 px page.
     */
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        if (direction == View.FOCUS_LEFT) {
            if (getCurrentScreen() > 0) {
                snapToPage(getCurrentScreen() - 1, 0);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (getCurrentScreen() < getChildCount() - 1) {
                snapToPage(getCurrentScreen() + 1, 0);
                return true;
            }
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    /**
     * Adds to the last requested x rather than the current scroll, and ignores y.
     */
    @Override
    public void scrollBy(int x, int y) {
    	scrollTo(mUnboundedScrollX + x, 0);
    }

    /**
     * Every scroll records the requested x and syncs mTouchX to it, so the drag-following step in
     * computeScroll sees no gap until the finger moves again.
     */
    @Override
    public void scrollTo(int x, int y) {
        mUnboundedScrollX = x;
        super.scrollTo(x, y);
        mTouchX = x;
        mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
        updateScrollingIndicatorPosition();
    }

    /**
     * While a snap is animating, it copies the scroller's x into mTouchX and mScrollX, applies it,
     * moves the wallpaper and asks for another frame. While a finger drags instead, it jumps the
     * whole gap between mTouchX and the last scroll, and redraws and moves the wallpaper only for
     * gaps larger than 1 px.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mTouchX = mScrollX = mScroller.getCurrX();
            updateScrollingIndicatorPosition();
            scrollTo(mScrollX, 0);
            updateWallpaperOffset();
            invalidate();    
        } else if (mTouchState == TOUCH_STATE_SCROLLING) {
            float touchX = mTouchX;
            float dx = touchX - mUnboundedScrollX;
            mScrollX += dx;
            scrollTo(Math.round(mUnboundedScrollX + dx), 0);
            updateScrollingIndicatorPosition();

            if (dx > 1.0f || dx < -1.0f) {
                updateWallpaperOffset();
                postInvalidate();
            }
        }
    }
    
    /**
     * Maps a 0..1 distance ratio to sin((f - 0.5) * 0.3 * pi / 2), which gives about -0.233 at 0,
     * 0 at 0.5 and +0.233 at 1.
     */
    float distanceInfluenceForSnapDuration(float f) {
        f -= 0.5f; // center the values about 0.
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }
    
    public void snapToPage(int whichPage) {
        snapToPage(whichPage, PAGE_SNAP_ANIMATION_DURATION);
    }

    /**
     * Clamps to a real page first: 7 with 5 pages becomes 4, and -1 becomes 0.
     */
    private void snapToPage(int whichPage, int duration) {
        whichPage = Math.max(0, Math.min(whichPage, mNumWorkspaces - 1));

        int newX = getChildOffset(whichPage) - getRelativeChildOffset(whichPage);
        int delta = newX - mUnboundedScrollX;
        snapToPage(whichPage, delta, duration);
    }

    /**
     * Moves drag listening from the old page to the target, and marks the target as dragging when
     * a drag is in progress, before starting the animation. mCurrentPage changes right away, so
     * getCurrentScreen reports the target while the animation runs. whichScreen is not clamped
     * here and must be a valid index into mItems.
     */
    public void snapToPage(int whichScreen, int delta, int duration) {
        if (duration == 0) {
            duration = Math.abs(delta);
        }
        mDragController.removeDragListener(mItems.get(mCurrentPage).getDragListener());
        mItems.get(mCurrentPage).setDragging(false);
        mCurrentPage = whichScreen;
        mItems.get(mCurrentPage).setDragController(mDragController);
        if (mDragController.isDragging()) {
			mItems.get(mCurrentPage).setDragging(true);
		}
        // Stops any running animation first, so the new one always starts from mUnboundedScrollX.
        if (!mScroller.isFinished()) mScroller.abortAnimation();
        mScroller.startScroll(mUnboundedScrollX, 0, delta, 0, duration);
        invalidate();
    }

    /**
     * For a page 480 px wide, delta 480 and a 3000 px/s fling: the ratio is 1 and distance = 240 +
     * 240 * 0.2334 ≈ 296, so the duration is 4 * round(98.7) = 396 ms. A 1000 px/s fling is raised
     * to 2200 px/s and gives 4 * 135 = 540 ms.
     */
    public void snapToPageWithVelocity(int whichPage, int velocity) {
        whichPage = Math.max(0, Math.min(whichPage, mNumWorkspaces - 1));
        int halfScreenSize = getMeasuredWidth() / 2;

        int windowWidth = getMeasuredWidth();
        int scrollOffset = (windowWidth - getChildAt(whichPage).getWidth()) / 2;
        int newX = getChildOffset(whichPage) - scrollOffset;
    	int delta = newX - mUnboundedScrollX;
        int duration = 0;

        // Flings in either direction slower than this take the fixed-duration path.
        if (Math.abs(velocity) < MIN_FLING_VELOCITY) {
            // If the velocity is low enough, then treat this more as an automatic page advance
            // as opposed to an apparent physical response to flinging
        	snapToPage(whichPage, PAGE_SNAP_ANIMATION_DURATION);
        	return;
        }

        if (duration == 0) {
            duration = Math.abs(delta);
        }
            
        // Here we compute a "distance" that will be used in the computation of the overall
        // snap duration. This is a function of the actual distance that needs to be traveled;
        // we keep this value close to half screen size in order to reduce the variance in snap
        // duration as a function of the distance the page needs to travel.
        float distanceRatio = Math.min(1f, 1.0f * Math.abs(delta) / (2 * halfScreenSize));
        float distance = halfScreenSize + halfScreenSize *
                distanceInfluenceForSnapDuration(distanceRatio);

        velocity = Math.abs(velocity);
        velocity = Math.max(MINIMUM_SNAP_VELOCITY, velocity);

        // we want the page's snap velocity to approximately match the velocity at which the
        // user flings, so we scale the duration by a value near to the derivative of the scroll
        // interpolator at zero, ie. 5. We use 4 to make it a little slower.
        duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
        snapToPage(whichPage, delta, duration);
        invalidate();
    }

    /**
     * Uses mScrollX: at 700 with 480 px pages the screen centre is 940, page 1 (centre 720) is 220
     * away and page 2 (centre 1200) is 260 away, so page 1 wins. The strict comparison keeps the
     * lower index on ties, and the result is -1 with no pages, which snapToPage then clamps to 0.
     */
    private int getPageNearestToCenterOfScreen() {
       int minDistanceFromScreenCenter = Integer.MAX_VALUE;
       int minDistanceFromScreenCenterIndex = -1;
       int screenCenter = mScrollX + (getMeasuredWidth() / 2);
       final int childCount = mNumWorkspaces;
       for (int j = 0; j < childCount; j++) {
           View layout = getChildAt(j);
           int childWidth = layout.getMeasuredWidth();
           int halfChildWidth = (childWidth / 2);
           int childCenter = getChildOffset(j) + halfChildWidth;
           int distanceFromScreenCenter = Math.abs(childCenter - screenCenter);
           if (distanceFromScreenCenter < minDistanceFromScreenCenter) {
               minDistanceFromScreenCenter = distanceFromScreenCenter;
               minDistanceFromScreenCenterIndex = j;
           }
       }
       return minDistanceFromScreenCenterIndex;
    }

    private void snapToDestination() {
        snapToPage(getPageNearestToCenterOfScreen(), PAGE_SNAP_ANIMATION_DURATION);
    }

    public void setToScreen(int whichScreen) {
        snapToPage(whichScreen);
    }
    
    /**
     * The scroll range is the last page's right edge minus this view's width, so 5 pages of 480 px
     * give 2400 - 480 = 1920.
     */
    private void updateWallpaperOffset() {
    	updateWallpaperOffset(getChildAt(mNumWorkspaces - 1).getRight() - (getRight() - getLeft()));
    }

    /**
     * Does nothing without a window token. The offset is mScrollX / range clamped to [0, 1], so
     * 960 of 1920 gives 0.5, with steps of 1 / (5 - 1) = 0.25.
     */
    private void updateWallpaperOffset(int scrollRange) {
        if (scrollWallpaper) {
        	IBinder token = getWindowToken();
        	if (token != null) {
        		mWallpaperManager.setWallpaperOffsetSteps(1.0f / (getChildCount() - 1), 0.0f);
        		mWallpaperManager.setWallpaperOffsets(getWindowToken(), Math.max(0.0f, Math.min(mScrollX / (float) scrollRange, 1.0f)), 0);
        	}
        }
    }
    
    public WorkspaceView getCurrentWorkspace() {
    	return mItems.get(mCurrentPage);
    }

    private float mDownMotionX;

    /**
     * Set by lockAll and folderOpened, and cleared only by closeFolders; while it is set,
     * onTouchEvent swallows every event.
     */
    private boolean mLocked;

    public void lockAll() {
        mLocked = true;
    }

    /**
     * Called through DragScroller during a drag; the snap takes |delta| milliseconds.
     */
    @Override
    public void scrollLeft() {
        if (mCurrentPage > 0) {
            snapToPage(mCurrentPage - 1, 0);
        }
    }

    @Override
    public void scrollRight() {
        if (mCurrentPage < mNumWorkspaces - 1) {
            snapToPage(mCurrentPage + 1, 0);
        }
    }

    /**
     * Closes the folder on the current page only, then re-enables touch paging.
     */
    public void closeFolders() {
        mItems.get(mCurrentPage).closeFolder();
        mLocked = false;
    }

    @Override
    public void folderOpened() {
        mLocked = true;
    }

    public void updateWorkspaceIcons(boolean bubbleText) {
   		for (int i = 0; i < mNumWorkspaces; i++) {
   			WorkspaceView view = mItems.get(i);
   			view.updateWorkspaceIcons(bubbleText);
   		}
   	}

   	/**
   	 * Takes effect at the next updateWallpaperOffset call.
   	 */
   	public void setScrollWallpaper(boolean scroll) {
        scrollWallpaper = scroll;
   	}

    /**
     * Requires mScrollIndicator, so the view must already be attached.
     */
    public void setShowIndicator(boolean show) {
        showIndicator = show;
	    int visibility = showIndicator ? View.VISIBLE : View.GONE;
	    mScrollIndicator.setVisibility(visibility);
    }

	/**
	 * Shrinking removes pages from the right end. For every removed page it deletes the rows of
	 * its widgets, icons and folders from LauncherProvider.WORKSPACE_URI, matching _object_id to
	 * the last path segment of each item's Uri, and releases widget ids from the host. Going from
	 * 5 to 3 pages removes indexes 4 then 3 and snaps to page (3 - 1) / 2 = 1. Growing appends
	 * pages whose index is the current child count. An equal count does nothing.
	 */
	public void updateNumWorkspaces(int num) {
		if (num != mNumWorkspaces) {
            if (num <= mNumWorkspaces) {
				// Remove workspaces from the right, deleting their stored items
				int numWS = mNumWorkspaces - 1;
				for (int i = numWS; i > num - 1; i--) {
					WorkspaceView child = (WorkspaceView) getChildAt(i);
					mItems.remove(i);
                    mDragController.removeDropTarget(child);
					mNumWorkspaces--;
		    		int numChilds = child.getChildCount();
		            for (int k = 0; k < numChilds; k++) {
		            	View workspaceChild = child.getChildAt(k);
		            	// Each kind keeps its Uri differently: widgets in the tag itself, icons in
		            	// a GridItem tag, and folders through getUri() after their own items are
		            	// removed.
		            	if (workspaceChild instanceof LauncherAppWidgetHostView) {
		            		LauncherAppWidgetHostView widget = (LauncherAppWidgetHostView) workspaceChild;
		                    int appWidgetId = widget.getAppWidgetId();
		    				mAppWidgetHost.deleteAppWidgetId(appWidgetId);
		    				Uri uri = (Uri) widget.getTag();
		                	String object_id = uri.getLastPathSegment();
		                	mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[]{object_id});
		                } else if (workspaceChild instanceof IconTextView) {
	            			Uri uri = ((GridItem) workspaceChild.getTag()).getUri();
		                	String object_id = uri.getLastPathSegment();
		                	mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[]{object_id});
		    			} else if (workspaceChild instanceof FolderIconView) {
		    				FolderIconView fiv = (FolderIconView) workspaceChild;
		                    fiv.removeItems();
		    				Uri uri = fiv.getUri();
		                	String object_id = uri.getLastPathSegment();
		                	mContext.getContentResolver().delete(LauncherProvider.WORKSPACE_URI, "_object_id=?", new String[]{object_id});
		    			}
		    		}
					removeView(child);
				}
				mCurrentPage = mItems.size() - 1;
				snapToPage((mItems.size() - 1) / 2);
			} else {
				int count = num - mNumWorkspaces;
				for (int i = 0; i < count; i++) {
					final WorkspaceView wsv = new WorkspaceView(mContext, mAppWidgetHost, getChildCount());
					// Width matches the parent, height is this view's current height, and the
					// third argument is the gravity.
					final FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getHeight(), 1);
					wsv.setFolderOpenListener(this);
					wsv.setAppWidgetHost(mAppWidgetHost);
					mDragController.addDropTarget(wsv);
					mItems.add(wsv);
					mNumWorkspaces++;
					addView(wsv, p);
				}
			}
		}
	}

    /**
     * Values above the page count are lowered to the count itself, and the snap then clamps that
     * to the last index.
     */
    public void setDefaultWorkspace(int num) {
    	if (num > mItems.size()) {
			num = mItems.size();
		}

    	mDefaultPage = num;
    	snapToPage(mDefaultPage);
    }

    /**
     * Static and shared by every instance; it must be set before onSizeChanged builds the pages so
     * each page receives it.
     */
    public void setAppWidgetHost(AppWidgetHost host) {
        mAppWidgetHost = host;
    }
    
    /**
     * Forwards the removed package to every page so each can handle its own items.
     */
    public void notifyPackageRemoved(ResolveInfo info) {
    	for (int i = 0; i < mNumWorkspaces; i++) {
   			WorkspaceView wsv = mItems.get(i);
   			wsv.notifyPackageRemoved(info);
    	}
    }
}
