package com.miterix.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import dalvik.system.CloseGuard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the tests: apps installed in Robolectric's package manager, rows stored
 * through LauncherProvider, the Launcher started through its lifecycle.
 */
final class Home {
    static {
        // leaked cursors are a matter for a device's log, not for the console
        CloseGuard.setEnabled(false);
    }

    private Home() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app with a MAIN/LAUNCHER activity <pkg>.Main and a bitmap icon. */
    static ActivityInfo installApp(String pkg, String label) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        // Both the activity and the application label are set, so either lookup yields the label.
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The color comes from the label, with alpha forced opaque; e.g. a hash of 0x00123456
        // gives 0xFF123456.
        bitmap.eraseColor(0xFF000000 | label.hashCode());
        shadowOf(context().getPackageManager()).setUnbadgedApplicationIcon(pkg,
                new BitmapDrawable(context().getResources(), bitmap));
        return info;
    }

    /** Installs an app widget provider <pkg>.Widget of 100 x 50 dp. */
    static AppWidgetProviderInfo installWidget(String pkg, String label,
            ComponentName configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".Widget");
        info.label = label;
        info.minWidth = 100;
        info.minHeight = 50;
        info.configure = configure;
        shadowOf(AppWidgetManager.getInstance(context())).addInstalledProvider(info);
        return info;
    }

    /** A widget of the provider bound to the id, stored on the page at the cell x, y. */
    static Uri placeWidget(AppWidgetProviderInfo info, int id, int page, int x, int y) {
        shadowOf(AppWidgetManager.getInstance(context())).bindAppWidgetId(id, info.provider);
        // Widgets are stored spanning 2 x 1 cells.
        return insert(LauncherProvider.WORKSPACE_URI, "object_type", "widget",
                "object_widget_id", id, "object_workspace", page, "object_location_x", x,
                "object_location_y", y, "object_cellspan_x", 2, "object_cellspan_y", 1);
    }

    static Uri placeApp(String pkg, int page, int x, int y) {
        return insert(LauncherProvider.WORKSPACE_URI, "object_type", "application",
                "object_packagename", pkg, "object_workspace", page, "object_location_x", x,
                "object_location_y", y);
    }

    /**
     * Arguments are column, value pairs. Any value that is not an Integer or byte[] is cast to
     * String, so a Long or Boolean throws ClassCastException, and an odd count runs past the
     * array.
     */
    static Uri insert(Uri table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object v = columnsAndValues[i + 1];
            String key = (String) columnsAndValues[i];
            if (v instanceof Integer) {
                values.put(key, (Integer) v);
            } else if (v instanceof byte[]) {
                values.put(key, (byte[]) v);
            } else {
                values.put(key, (String) v);
            }
        }
        return context().getContentResolver().insert(table, values);
    }

    static List<ContentValues> rows(Uri table, String selection, String... args) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // A null selection returns every row.
        Cursor c = context().getContentResolver().query(table, null, selection, args, null);
        while (c.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            rows.add(row);
        }
        c.close();
        return rows;
    }

    /** Sends one touch event to the view at x, y of its own coordinates. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at the middle of the view, through the drag layer. */
    static void tap(View view) {
        // The event goes in at drag layer coordinates, so the layer routes it as a real touch
        // would.
        DragLayer layer = (DragLayer) view.getRootView().findViewById(R.id.draglayer);
        Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
        layer.offsetDescendantRectToMyCoords(view, r);
        touch(layer, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        // 50 ms down stays well under the long-press timeout, so this counts as a tap; 500 ms lets
        // the click and its animations run.
        idle(50);
        touch(layer, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        idle(500);
    }

    /** A finger held on the view until its long-press fires; returns the drag layer. */
    static DragLayer longPress(View view) {
        DragLayer layer = (DragLayer) view.getRootView().findViewById(R.id.draglayer);
        Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
        layer.offsetDescendantRectToMyCoords(view, r);
        touch(layer, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        // The press is recognised only after the tap timeout, and the long press fires the
        // long-press timeout after that; no UP is sent.
        idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout());
        return layer;
    }

    /**
     * A long-press on the view, then the finger moved through the drag layer to x, y of the
     * drag layer and lifted there.
     */
    static void drag(View view, int x, int y) {
        DragLayer layer = longPress(view);
        // Moving to y + 1 and then to y gives the drag a change of position that ends exactly on
        // the target.
        touch(layer, MotionEvent.ACTION_MOVE, x, y + 1);
        touch(layer, MotionEvent.ACTION_MOVE, x, y);
        idle(200);
        touch(layer, MotionEvent.ACTION_UP, x, y);
        idle(1000);
    }

    /**
     * A point of the drag layer inside the cell x, y of the page shown, low enough that the first
     * row is not under the drop zone.
     */
    static int[] cell(Launcher launcher, int x, int y) {
        WorkspaceView page = launcher.getCurrentWorkspace();
        // For a cell height of 100, row 0 gives y = 75.
        return new int[] {page.getCellWidth() * x + page.getCellWidth() / 2,
                page.getCellHeight() * y + page.getCellHeight() * 3 / 4};
    }

    /** The item of a page whose place is the cell x, y. */
    static View childAt(WorkspaceView page, int x, int y) {
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            // Matching uses exact margins, so an item that is off cell boundaries never matches; a
            // miss throws instead of returning null.
            if (lp.leftMargin == x * page.getCellWidth() && lp.topMargin == y * page.getCellHeight()) {
                return child;
            }
        }
        throw new AssertionError("nothing at " + x + "," + y);
    }

    static ActivityController<Launcher> start() {
        // setup() runs the lifecycle up to resume; idle then lets the loading threads finish.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        idle(1000);
        return controller;
    }

    /**
     * Lets ms milliseconds pass while the screen draws a frame every 16 ms, as a device does;
     * page scrolls move on only as frames are drawn.
     */
    static void frames(View screen, long ms) {
        View root = screen.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888));
        // The time is rounded up to whole frames; ms = 40 draws at 0, 16 and 32, so 48 ms pass.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /**
     * Lets the launcher's own threads (app lists, wallpaper decoding) finish while the main looper
     * runs what they post, then what is due in the next ms milliseconds.
     */
    static void idle(long ms) {
        // The 10 s cap keeps a thread that never ends from hanging the test, and the loop runs at
        // least once.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            // The main looper keeps running while waiting, so work that background threads post
            // back, or wait on, can finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (launcherThreadRunning() && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean launcherThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is skipped, since its own stack is in this package too.
            if (thread.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.miterix.launcher")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
