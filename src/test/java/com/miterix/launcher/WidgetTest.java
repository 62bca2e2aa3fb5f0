/*
 * Robolectric tests drive the launcher's widget flows end to end. Each test installs providers
 * through Home and starts a launcher. The test then plays the system's part by binding ids in the
 * shadow AppWidgetManager and feeding results back through callOnActivityResult. Each test checks
 * the view at cell 0,0 of the current workspace and the rows stored under WORKSPACE_URI. Two tests
 * first set FLAG_SYSTEM, so the widgets tab shows a pager grid of providers instead of the picker
 * button used by the first test. openWidgetsTab opens the drawer's third tab, and ids turns stored
 * rows into one comparable string.
 */
package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Widgets from the system picker, and from the list of a system install. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void pickedWidgetIsPlacedStoredAndRecreatedAfterARestart() {
        AppWidgetProviderInfo clock = Home.installWidget("com.example.clock", "Clock", null);
        Launcher launcher = Home.start().get();

        openWidgetsTab(launcher);
        launcher.findViewById(R.id.widgetbutton).performClick();
        // The picker is started for a result. Its request code and the widget id in its extras are
        // reused below, so the result the test feeds back matches what the launcher asked for.
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Binding the allocated id to the clock provider plays the part of the user's choice in
        // the system picker, so the id has provider info by the time the result arrives.
        shadowOf(AppWidgetManager.getInstance(launcher)).bindAppWidgetId(id, clock.provider);
        shadowOf(launcher).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Half a second of idling lets queued work run, such as closing the drawer and adding the
        // view, before the checks read them.
        Home.idle(500);

        assertEquals(View.GONE, launcher.findViewById(R.id.allapps).getVisibility());
        WorkspaceView page = launcher.getCurrentWorkspace();
        LauncherAppWidgetHostView widget = (LauncherAppWidgetHostView) Home.childAt(page, 0, 0);
        assertEquals(id, widget.getAppWidgetId());
        // The widget spans two cells by one, so its width is twice the page's cell width, matching
        // cellspan_x 2 and cellspan_y 1 in the stored row.
        assertEquals(2 * page.getCellWidth(), widget.getLayoutParams().width);
        ContentValues row = Home.rows(LauncherProvider.WORKSPACE_URI, null).get(0);
        assertEquals("widget", row.getAsString("object_type"));
        assertEquals(id, (int) row.getAsInteger("object_widget_id"));
        assertEquals(2, (int) row.getAsInteger("object_workspace"));
        assertEquals(2, (int) row.getAsInteger("object_cellspan_x"));
        assertEquals(1, (int) row.getAsInteger("object_cellspan_y"));

        // A second Home.start() builds a fresh launcher, so finding the same id at 0,0 shows the
        // placement survives a restart.
        widget = (LauncherAppWidgetHostView) Home.childAt(
                Home.start().get().getCurrentWorkspace(), 0, 0);
        assertEquals(id, widget.getAppWidgetId());
    }

    @Test
    public void pickedWidgetWithAConfigureActivityIsPlacedWhenItReturnsOk() {
        ComponentName setup = new ComponentName("com.example.weather", "com.example.weather.Setup");
        AppWidgetProviderInfo weather = Home.installWidget("com.example.weather", "Weather", setup);
        Launcher launcher = Home.start().get();
        // The picker click is skipped here. Id 3 is bound directly, and a result with request code
        // 3 is fed in as if the picker had returned.
        shadowOf(AppWidgetManager.getInstance(launcher)).bindAppWidgetId(3, weather.provider);

        shadowOf(launcher).callOnActivityResult(3, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
        ShadowActivity.IntentForResult configure =
                shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.intent.getAction());
        assertEquals(setup, configure.intent.getComponent());
        assertEquals(3, configure.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The provider names a configure activity, so nothing is placed until that activity
        // reports back.
        assertEquals(0, launcher.getCurrentWorkspace().getChildCount());

        // A canceled configure result leaves the workspace empty. Only the RESULT_OK that follows
        // places the widget with id 3.
        shadowOf(launcher).callOnActivityResult(configure.requestCode, Activity.RESULT_CANCELED,
                configure.intent);
        assertEquals(0, launcher.getCurrentWorkspace().getChildCount());
        shadowOf(launcher).callOnActivityResult(configure.requestCode, Activity.RESULT_OK,
                configure.intent);
        assertEquals(3, ((LauncherAppWidgetHostView) Home.childAt(launcher.getCurrentWorkspace(),
                0, 0)).getAppWidgetId());
    }

    @Test
    public void rowOfAWidgetTheManagerNoLongerKnowsIsDeleted() {
        AppWidgetProviderInfo clock = Home.installWidget("com.example.clock", "Clock", null);
        // This row holds widget id 4 for a bound clock provider. The raw row inserted next uses id
        // 9, which no provider is bound to here.
        Home.placeWidget(clock, 4, 2, 0, 0);
        Home.insert(LauncherProvider.WORKSPACE_URI, "object_type", "widget", "object_widget_id",
                9, "object_workspace", 2, "object_location_x", 0, "object_location_y", 2);

        Launcher launcher = Home.start().get();

        // After start only the bound widget is shown, and the row for id 9 has been removed from
        // the table, leaving "[4]".
        assertEquals(1, launcher.getCurrentWorkspace().getChildCount());
        assertEquals("[4]", ids(Home.rows(LauncherProvider.WORKSPACE_URI, null)));
    }

    @Test
    public void systemInstallListsTheProvidersAndALongPressPlacesOne() {
        Home.context().getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        ComponentName setup = new ComponentName("com.example.weather", "com.example.weather.Setup");
        Home.installWidget("com.example.weather", "Weather", setup);
        Home.installWidget("com.example.clock", "Clock", null);
        Home.installWidget("com.example.battery", "Battery", null);
        Launcher launcher = Home.start().get();

        openWidgetsTab(launcher);
        ViewPager widgets = (ViewPager) launcher.findViewById(R.id.widgets_pager);
        // Three providers fit on one page. Their labels come back sorted as Battery, Clock,
        // Weather, although they were installed in another order.
        assertEquals(1, widgets.getAdapter().getCount());
        ViewGroup grid = (ViewGroup) widgets.getChildAt(0);
        List<String> labels = new ArrayList<String>();
        for (GridItem item : ((GridItemView) grid).getItems()) {
            labels.add(item.getLabel().toString());
        }
        assertEquals("[Battery, Clock, Weather]", labels.toString());

        // Child 1 is Clock in that sorted order. It has no setup component, so the long press
        // places it with no configure step.
        Home.longPress(grid.getChildAt(1));
        Home.idle(500);
        LauncherAppWidgetHostView placed = (LauncherAppWidgetHostView) Home.childAt(
                launcher.getCurrentWorkspace(), 0, 0);
        assertEquals("com.example.clock",
                placed.getAppWidgetInfo().provider.getPackageName());
        assertEquals(1, Home.rows(LauncherProvider.WORKSPACE_URI, "object_type='widget'").size());

        openWidgetsTab(launcher);
        // The same grid is reused after the tab is reopened. Child 2 is Weather, whose setup
        // component sends the long press to the configure activity, and only its RESULT_OK adds
        // the second widget.
        Home.longPress(grid.getChildAt(2));
        ShadowActivity.IntentForResult configure =
                shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(setup, configure.intent.getComponent());
        shadowOf(launcher).callOnActivityResult(configure.requestCode, Activity.RESULT_OK,
                configure.intent);
        assertEquals(2, launcher.getCurrentWorkspace().getChildCount());
    }

    @Test
    public void systemInstallListsTheFirstWidgetThatAnAddedPackageBrings() {
        Home.context().getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        Launcher launcher = Home.start().get();

        Home.installWidget("com.example.clock", "Clock", null);
        // The provider is installed after the launcher started, so the package-added broadcast is
        // what brings Clock into the widgets list.
        AllAppsTest.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.clock");
        openWidgetsTab(launcher);
        GridItemView grid = (GridItemView) ((ViewGroup) launcher.findViewById(R.id.widgets_pager))
                .getChildAt(0);
        assertEquals("Clock", grid.getItems().get(0).getLabel().toString());

        Home.longPress(grid.getChildAt(0));
        Home.idle(500);
        assertEquals("com.example.clock", ((LauncherAppWidgetHostView) Home.childAt(
                launcher.getCurrentWorkspace(), 0, 0)).getAppWidgetInfo().provider.getPackageName());
    }

    /**
     * Clicks the all-apps button, then the third tab of apps_tabview. Each click is followed by
     * idling so the view changes have run before the next lookup.
     */
    private static void openWidgetsTab(Launcher launcher) {
        launcher.findViewById(R.id.btn_allapps).performClick();
        Home.idle(500);
        ((ViewGroup) launcher.findViewById(R.id.apps_tabview)).getChildAt(2).performClick();
        Home.idle(500);
    }

    /**
     * Collects each row's object_widget_id in row order into a string such as "[4]", so a whole
     * table can be checked with one assertEquals.
     */
    private static String ids(List<ContentValues> rows) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ContentValues row : rows) {
            ids.add(row.getAsInteger("object_widget_id"));
        }
        return ids.toString();
    }
}
