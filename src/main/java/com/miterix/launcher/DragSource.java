package com.miterix.launcher;

import android.view.View;

/**
 * Interface defining an object that can originate a drag within an application.
 */
public interface DragSource {
    /**
     * Drag operation has concluded.
     *
     * @param target Object wherein the drag terminated.
     * @param success Whether the drag completed successfully.
     */
    void onDropCompleted(View target, boolean success);
    /**
     * Tell the drag source where to send drag messages.
     */
    void setDragController(DragController dragger);
}
