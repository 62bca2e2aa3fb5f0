package com.miterix.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the launcher's views and hands its touch events to the drag controller, so that a drag
 * begun by a long-press on any view inside goes on here.
 */
public class DragLayer extends FrameLayout {
    /**
     * Must be set before the first touch event reaches the layer.
     */
    private DragController mDragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    /**
     * Returns false until a drag starts, so children get their touches while the controller
     * records the point. During a drag it returns true and takes the stream.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDragController.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return mDragController.dispatchUnhandledMove(focused, direction);
    }
}
