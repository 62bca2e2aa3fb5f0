package com.miterix.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;

/**
 * The view of one app widget on a workspace page.
 */
public class LauncherAppWidgetHostView extends AppWidgetHostView {

    /**
     * Adds nothing to AppWidgetHostView. It exists as a distinct type.
     */
    public LauncherAppWidgetHostView(Context context) {
        super(context);
    }
}
