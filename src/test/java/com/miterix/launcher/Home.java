package com.miterix.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the tests: apps installed in Robolectric's package manager, rows stored
 * through LauncherProvider, the Launcher started through its lifecycle.
 */
final class Home {
    private Home() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app with a MAIN/LAUNCHER activity <pkg>.Main and a bitmap icon. */
    static ComponentName installApp(String pkg, String label) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | label.hashCode());
        shadowOf(context().getPackageManager()).setUnbadgedApplicationIcon(pkg,
                new BitmapDrawable(context().getResources(), bitmap));
        return component;
    }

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

    /**
     * A long-press on the view, then the finger moved through the drag layer to x, y of the
     * drag layer and lifted there.
     */
    static void drag(View view, float x, float y) {
        DragLayer layer = (DragLayer) view.getRootView().findViewById(R.id.draglayer);
        Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
        layer.offsetDescendantRectToMyCoords(view, r);
        touch(layer, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout());
        touch(layer, MotionEvent.ACTION_MOVE, (r.centerX() + x) / 2, (r.centerY() + y) / 2);
        touch(layer, MotionEvent.ACTION_MOVE, x, y);
        idle(100);
        touch(layer, MotionEvent.ACTION_UP, x, y);
        idle(1000);
    }

    /** The item of a page whose place is the cell x, y. */
    static View childAt(WorkspaceView page, int x, int y) {
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            if (lp.leftMargin == x * page.getCellWidth() && lp.topMargin == y * page.getCellHeight()) {
                return child;
            }
        }
        throw new AssertionError("nothing at " + x + "," + y);
    }

    static ActivityController<Launcher> start() {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        idle(1000);
        return controller;
    }

    /** Lets the main looper run what is due in the next ms milliseconds, threads included. */
    static void idle(long ms) {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
