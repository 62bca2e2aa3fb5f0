/*
 * Runs one drag at a time for the launcher's drag layer. startDrag draws the long-pressed view
 * into a bitmap, adds it as a DragView to the scroll view, and shows the drop area and the grid
 * background. It reads the touch point that onInterceptTouchEvent stored before the drag, so the
 * layer must have seen the press first, and setScrollView must be called before it. While
 * mDragging is set, every event goes to onTouchEvent: moves pass through handleMove, ACTION_UP
 * calls drop and then endDrag, and ACTION_CANCEL calls cancelDrag.
 */
package com.miterix.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Runs one drag at a time: a picture of the dragged view follows the finger through the drag
 * layer, the drop target under the finger is told of it in its own coordinates, and holding the
 * finger in the scroll zone at the left or right edge scrolls the pages.
 */
public class DragController {
    /** The item leaves its place. */
    public static final int DRAG_ACTION_MOVE = 0;
    /** The item is a copy, its source keeps it. */
    public static final int DRAG_ACTION_COPY = 1;

    /**
     * Milliseconds, as Handler.postDelayed takes them: the finger must stay in an edge zone this
     * long before a page scroll runs.
     */
    private static final int SCROLL_DELAY = 600;
    /**
     * Values of mScrollArea; SCROLL_LEFT and SCROLL_RIGHT are also passed to showScrollArea to
     * mark that edge.
     */
    private static final int SCROLL_NONE = -1;
    private static final int SCROLL_LEFT = 0;
    private static final int SCROLL_RIGHT = 1;

    private final Context mContext;
    private final Handler mHandler = new Handler();
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    /**
     * Scratch rectangle shared by startDrag and findDropTarget; its contents hold only until the
     * next of those calls.
     */
    private final Rect mTmpRect = new Rect();
    /**
     * The last point found by findDropTarget, either in the found target's coordinates or, with no
     * target, in the drag layer's; cancelDrag reuses it for the final onDragExit.
     */
    private final int[] mDropCoordinates = new int[2];

    /**
     * The drag layer; startDrag, handleMove, findDropTarget and endDrag all use it, so it has to
     * be set before the first drag.
     */
    private ViewGroup mScrollView;
    private DragScroller mDragScroller;
    private View mMoveTarget;
    private DragListener mListener;

    private boolean mDragging;
    private View mOriginator;
    private DragSource mDragSource;
    private Object mDragInfo;
    private int mDragAction;
    private DragView mDragView;
    /**
     * The target under the finger at the previous move, so that enter and exit are sent once per
     * change of target rather than on every move.
     */
    private DropTarget mLastDropTarget;
    private int mTouchOffsetX;
    private int mTouchOffsetY;
    /**
     * Last touch point in drag-layer coordinates. Before a drag, onInterceptTouchEvent keeps it
     * current, so startDrag uses the point where the long-press happened.
     */
    private int mMotionX;
    private int mMotionY;
    /**
     * The zone the finger was in at the last move; handleMove acts only when this changes.
     */
    private int mScrollArea = SCROLL_NONE;

    public interface DragListener {
        void onDragStart(DragSource source, Object info, int dragAction);

        void onDragEnd();

        /**
         * x and y are in the coordinates of the drop target under the finger.
         */
        void onDragMove(DragView view, int x, int y);
    }

    /**
     * Scrolls one page toward the zone the finger is in. It is posted only when the finger enters
     * a zone, so holding there gives one scroll; the finger has to move out and back in for
     * another.
     */
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScrollArea == SCROLL_LEFT) {
                mDragScroller.scrollLeft();
            } else if (mScrollArea == SCROLL_RIGHT) {
                mDragScroller.scrollRight();
            }
        }
    };

    public DragController(Context context) {
        mContext = context;
    }

    /**
     * The drag layer: it holds the dragged picture and measures the scroll zones.
     */
    public void setScrollView(ViewGroup view) {
        mScrollView = view;
    }

    public void setDragScroller(DragScroller scroller) {
        mDragScroller = scroller;
    }

    public void setMoveTarget(View view) {
        mMoveTarget = view;
    }

    public void addDropTarget(DropTarget target) {
        // Keeps the list free of duplicates, so a target registered twice is still asked only once
        // per lookup.
        if (!mDropTargets.contains(target)) {
            mDropTargets.add(target);
        }
    }

    public void removeDropTarget(DropTarget target) {
        mDropTargets.remove(target);
    }

    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    public void removeDragListener(DragListener listener) {
        // Clears only when the same listener asks, so a stale removal cannot drop a listener that
        // was set later.
        if (mListener == listener) {
            mListener = null;
        }
    }

    public View getOriginator() {
        return mOriginator;
    }

    public boolean isDragging() {
        return mDragging;
    }

    /**
     * The listener hears onDragStart before the picture exists. Example: the view's top-left in
     * the layer is 100,300 and the press was at 130,340, which gives a touch offset of 30,40;
     * DragView keeps that point of the picture under the finger.
     */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        mOriginator = v;
        mDragSource = source;
        mDragInfo = dragInfo;
        mDragAction = dragAction;
        mDragging = true;
        if (mListener != null) {
            mListener.onDragStart(source, dragInfo, dragAction);
        }

        final Rect r = mTmpRect;
        // The view's bounds in its own coordinates, then shifted into the drag layer's coordinates
        // by offsetDescendantRectToMyCoords.
        r.set(0, 0, v.getWidth(), v.getHeight());
        mScrollView.offsetDescendantRectToMyCoords(v, r);
        mTouchOffsetX = mMotionX - r.left;
        mTouchOffsetY = mMotionY - r.top;
        // Width and height are raised to at least 1 because Bitmap.createBitmap rejects a zero
        // size, which a view not yet laid out would have.
        final Bitmap picture = Bitmap.createBitmap(Math.max(1, v.getWidth()),
                Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(picture));
        mDragView = new DragView(mContext, picture, mTouchOffsetX, mTouchOffsetY);
        mScrollView.addView(mDragView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Places the picture under the finger at once, before the first move event.
        mDragView.move(mMotionX, mMotionY);

        ((DropZone) mScrollView.findViewById(R.id.droparea)).show();
        ((WorkspaceBackgroundView) mScrollView.findViewById(R.id.dragdropbackground)).show();
    }

    /**
     * Ends a running drag without a drop; the source hears that nothing was dropped.
     */
    public void cancelDrag() {
        // When no drag runs, nothing is sent and endDrag returns without effect.
        if (mDragging) {
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit(mDragSource, mDropCoordinates[0],
                        mDropCoordinates[1], mTouchOffsetX, mTouchOffsetY, mDragView,
                        mDragInfo, mDragAction);
            }
            // A null target with false tells the source that nothing took the item.
            mDragSource.onDropCompleted(null, false);
        }
        endDrag();
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a drag, the layer takes every event from its children by routing it to
        // onTouchEvent, which returns true.
        if (mDragging) {
            return onTouchEvent(ev);
        }
        mMotionX = (int) ev.getX();
        mMotionY = (int) ev.getY();
        // Returning false lets the children keep the events, so their long-press can start a drag.
        return false;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                handleMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // The move comes first so that the final point updates the picture, the targets
                // and the listener before drop looks up the target again.
                handleMove(x, y);
                drop(x, y);
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
        }
        return true;
    }

    public boolean dispatchUnhandledMove(View focused, int direction) {
        return mMoveTarget != null && mMoveTarget.dispatchUnhandledMove(focused, direction);
    }

    private void handleMove(int x, int y) {
        mMotionX = x;
        mMotionY = y;
        mDragView.move(x, y);

        final int[] coordinates = mDropCoordinates;
        final DropTarget target = findDropTarget(x, y, coordinates);
        // The old target's onDragExit gets the point as found for the new position, which is in
        // the new target's coordinates or the layer's.
        if (mLastDropTarget != null && mLastDropTarget != target) {
            mLastDropTarget.onDragExit(mDragSource, coordinates[0], coordinates[1],
                    mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo, mDragAction);
        }
        if (target != null) {
            // Enter is sent only on a change of target; over is sent on every move, including the
            // one that entered.
            if (mLastDropTarget != target) {
                target.onDragEnter(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
                        mTouchOffsetY, mDragView, mDragInfo, mDragAction);
            }
            target.onDragOver(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX,
                    mTouchOffsetY, mDragView, mDragInfo, mDragAction);
        }
        mLastDropTarget = target;
        if (mListener != null) {
            mListener.onDragMove(mDragView, coordinates[0], coordinates[1]);
        }

        // Zone width in pixels, read on each move. Example: with a layer 480 wide and a zone of
        // 40, x below 40 is left, x above 440 is right, and 40 to 440 is none.
        final int zone = mContext.getResources().getDimensionPixelSize(R.dimen.scroll_zone);
        int area = SCROLL_NONE;
        if (x < zone) {
            area = SCROLL_LEFT;
        } else if (x > mScrollView.getWidth() - zone) {
            area = SCROLL_RIGHT;
        }
        // Only a change of zone reschedules: leaving a zone cancels its pending scroll, and
        // entering one restarts the full delay.
        if (area != mScrollArea) {
            mScrollArea = area;
            mHandler.removeCallbacks(mScrollRunnable);
            final WorkspaceBackgroundView background = (WorkspaceBackgroundView) mScrollView
                    .findViewById(R.id.dragdropbackground);
            if (area == SCROLL_NONE) {
                background.hideScrollArea();
            } else {
                background.showScrollArea(area);
                mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
            }
        }
    }

    private void drop(int x, int y) {
        final int[] coordinates = mDropCoordinates;
        final DropTarget target = findDropTarget(x, y, coordinates);
        final DragSource source = mDragSource;
        boolean accepted = false;
        if (target != null) {
            // The target gets onDragExit first so it can drop its hover state; then acceptDrop
            // decides whether onDrop is called.
            target.onDragExit(source, coordinates[0], coordinates[1], mTouchOffsetX,
                    mTouchOffsetY, mDragView, mDragInfo, mDragAction);
            if (target.acceptDrop(source, coordinates[0], coordinates[1], mTouchOffsetX,
                    mTouchOffsetY, mDragView, mDragInfo, mDragAction)) {
                target.onDrop(source, coordinates[0], coordinates[1], mTouchOffsetX,
                        mTouchOffsetY, mDragView, mDragInfo, mDragAction);
                accepted = true;
            }
        }
        // Cleared so that a later cancelDrag does not send a second exit to this target.
        mLastDropTarget = null;
        // The source hears the target view, or null when the finger was over none, together with
        // whether the drop was taken.
        source.onDropCompleted((View) target, accepted);
    }

    /**
     * Returns the shown drop target under x, y of the drag layer and puts the point in its own
     * coordinates; without one the point stays in the drag layer's coordinates.
     */
    private DropTarget findDropTarget(int x, int y, int[] coordinates) {
        final Rect r = mTmpRect;
        // Searched from the last registered target to the first, so where shown targets overlap,
        // the one added last wins.
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            final DropTarget target = mDropTargets.get(i);
            final View view = (View) target;
            // Targets that are hidden, or that have a hidden parent, are skipped.
            if (view.isShown()) {
                r.set(0, 0, view.getWidth(), view.getHeight());
                mScrollView.offsetDescendantRectToMyCoords(view, r);
                if (r.contains(x, y)) {
                    // Example: a target whose top-left in the layer is 0,100 and the point 50,160
                    // give 50,60.
                    coordinates[0] = x - r.left;
                    coordinates[1] = y - r.top;
                    return target;
                }
            }
        }
        coordinates[0] = x;
        coordinates[1] = y;
        return null;
    }

    private void endDrag() {
        // Does nothing when no drag runs, so a call after cancelDrag or a second call has no
        // effect.
        if (mDragging) {
            mDragging = false;
            // Cancels a pending page scroll so it cannot fire after the drop.
            mHandler.removeCallbacks(mScrollRunnable);
            mScrollArea = SCROLL_NONE;
            mScrollView.removeView(mDragView);
            mDragView = null;
            mOriginator = null;
            mDragSource = null;
            mDragInfo = null;
            mLastDropTarget = null;
            // Fields are cleared before the listener hears onDragEnd, so isDragging and
            // getOriginator already show no drag.
            if (mListener != null) {
                mListener.onDragEnd();
            }
            final WorkspaceBackgroundView background = (WorkspaceBackgroundView) mScrollView
                    .findViewById(R.id.dragdropbackground);
            background.hideScrollArea();
            background.hide();
            ((DropZone) mScrollView.findViewById(R.id.droparea)).hide();
        }
    }
}
