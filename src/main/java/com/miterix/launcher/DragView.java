package com.miterix.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The picture of a dragged item; it follows the finger, held at the point where it was picked up.
 */
public class DragView extends View {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint();
    private final int mRegistrationX;
    private final int mRegistrationY;

    public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY) {
        super(context);
        mBitmap = bitmap;
        mRegistrationX = registrationX;
        mRegistrationY = registrationY;
        // Alpha 180 of 255 draws the picture about 71 % opaque.
        mPaint.setAlpha(180);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is always the bitmap's, whatever the layout params ask for.
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
    }

    /**
     * Places the picture under the finger at x, y of the drag layer.
     */
    public void move(int x, int y) {
        // The view sits at the layer's top-left, so the translation alone places it. For example,
        // the finger at 130 with registration 30 puts the left edge at 100, keeping the pick-up
        // point under the finger.
        setTranslationX(x - mRegistrationX);
        setTranslationY(y - mRegistrationY);
    }
}
