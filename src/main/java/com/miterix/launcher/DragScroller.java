package com.miterix.launcher;

/**
 * Callbacks a drag operation uses to scroll the content one way or the other.
 */
public interface DragScroller {
    void scrollLeft();
     void scrollRight();
}
