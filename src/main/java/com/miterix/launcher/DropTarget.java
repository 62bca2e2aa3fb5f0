package com.miterix.launcher;

import android.graphics.Rect;

/**
 * A view that takes the items of a drag. Positions are in the target's own coordinates; the
 * offsets are those of the finger inside the dragged picture.
 */
public interface DropTarget {
    /**
     * Called only after acceptDrop returned true. On a drop, onDragExit comes first.
     */
    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo, int dragAction);

    /**
     * Comes once per entry. onDragOver then follows on every move, the entering one included, and
     * onDragExit comes when the finger leaves.
     */
    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo, int dragAction);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo, int dragAction);

    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo, int dragAction);

    /**
     * Whether a drop at this place is taken; asked before onDrop.
     */
    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo, int dragAction);

    /**
     * Where the item would land if dropped here, or null.
     */
    Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo, Rect recycle);
}
