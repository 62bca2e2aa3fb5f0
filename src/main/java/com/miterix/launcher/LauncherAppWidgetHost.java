package com.miterix.launcher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * The launcher's widget host; the views it creates for the pages are LauncherAppWidgetHostViews.
 */
public class LauncherAppWidgetHost extends AppWidgetHost {

    public LauncherAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    /**
     * Every widget view is a LauncherAppWidgetHostView, whatever its id or provider. Workspace
     * code and tests can therefore recognise widget cells by type.
     */
    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        return new LauncherAppWidgetHostView(context);
    }
}
