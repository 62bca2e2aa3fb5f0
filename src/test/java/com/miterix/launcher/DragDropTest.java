/*
 * Robolectric tests of drag and drop on the home screen, run with native graphics so animations,
 * frames and page scrolls behave as they would on a device. Each test places items through
 * provider rows or the Home helpers, starts a Launcher, and drags by long-pressing the real view
 * and sending touches to the DragLayer. The checks look at both the views on the current workspace
 * page and the rows in WORKSPACE_URI, often after a fresh start that reloads from those rows.
 * Shared helpers turn a cell into a screen point, look up a row's cell, and find an app in the
 * panel.
 */
package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


/**
 * Drag and drop: a long-press on the real view, then the finger moved through the drag layer. The
 * screen draws its frames as a device does, so animations and page scrolls run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DragDropTest {
    /**
     * All workspace rows: application, shortcut, folder and folderitem alike.
     */
    private static final Uri ROWS = LauncherProvider.WORKSPACE_URI;

    @Before
    public void installApps() {
        // Runs before each test, so Mail, Maps and Clock are installed in all of them.
        Home.installApp("com.example.mail", "Mail");
        Home.installApp("com.example.maps", "Maps");
        Home.installApp("com.example.clock", "Clock");
    }

    @Test
    public void appDraggedOutOfAllAppsStaysOnItsCell() {
        Launcher launcher = Home.start().get();
        // Screen point of the middle of cell 2,1 on the page shown, where the finger is lifted.
        int[] target = Home.cell(launcher, 2, 1);

        // A drag from the panel closes it and leaves an application row for page 2, cell 2,1.
        Home.drag(allAppsItem(launcher, "Maps"), target[0], target[1]);

        assertEquals(View.GONE, launcher.findViewById(R.id.allapps).getVisibility());
        View icon = Home.childAt(launcher.getCurrentWorkspace(), 2, 1);
        assertEquals("com.example.maps", ((GridItem) icon.getTag()).getPackageName());
        ContentValues row = Home.rows(ROWS, "object_packagename=?", "com.example.maps").get(0);
        assertEquals("application", row.getAsString("object_type"));
        assertEquals(2, (int) row.getAsInteger("object_workspace"));
        assertEquals(2, (int) row.getAsInteger("object_location_x"));
        assertEquals(1, (int) row.getAsInteger("object_location_y"));

        // A second copy of Maps goes to 0,1 and the first icon moves from 2,1 to 2,2, giving two
        // rows whose sorted cells are 0,1 and 2,2.
        int[] second = Home.cell(launcher, 0, 1);
        Home.drag(allAppsItem(launcher, "Maps"), second[0], second[1]);
        drag(launcher, icon, 2, 2);
        assertEquals("[0,1, 2,2]", cells(Home.rows(ROWS, "object_packagename=?",
                "com.example.maps")));

        // A fresh start reloads the page from the rows and shows both copies.
        WorkspaceView page = Home.start().get().getCurrentWorkspace();
        assertEquals(2, page.getChildCount());
        for (int[] cell : new int[][] {{0, 1}, {2, 2}}) {
            icon = Home.childAt(page, cell[0], cell[1]);
            assertEquals("com.example.maps", ((GridItem) icon.getTag()).getPackageName());
        }
    }

    @Test
    public void appsDroppedOnIconsMakeFoldersAndAppsDroppedOnFoldersJoinThem() {
        // Adds Bank, Notes and News; each package is its label in lower case.
        for (String name : new String[] {"Bank", "Notes", "News"}) {
            Home.installApp("com.example." + name.toLowerCase(), name);
        }
        Home.placeApp("com.example.mail", 2, 0, 0);
        Home.placeApp("com.example.notes", 2, 1, 3);
        Home.placeApp("com.example.news", 2, 2, 3);
        Home.placeApp("com.example.clock", 2, 3, 3);
        Launcher launcher = Home.start().get();
        WorkspaceView page = launcher.getCurrentWorkspace();
        int[] onMail = Home.cell(launcher, 0, 0);

        // Maps dropped on Mail turns the cell into a folder with the default name, holding both
        // apps.
        Home.drag(allAppsItem(launcher, "Maps"), onMail[0], onMail[1]);
        FolderIconView first = (FolderIconView) Home.childAt(page, 0, 0);
        assertEquals("Unnamed Folder", first.getLabel());
        assertEquals(2, first.getItems().size());
        // Bank from the panel and News from the page join the folder, making four items.
        Home.drag(allAppsItem(launcher, "Bank"), onMail[0], onMail[1]);
        drag(launcher, Home.childAt(page, 2, 3), 0, 0);
        assertEquals(4, first.getItems().size());
        // Clock dropped on Notes makes a second folder; the page keeps only the two folders.
        drag(launcher, Home.childAt(page, 3, 3), 1, 3);
        FolderIconView second = (FolderIconView) Home.childAt(page, 1, 3);
        assertEquals(2, second.getItems().size());
        assertEquals(2, page.getChildCount());
        // Maps is already in the first folder, so dropping it again adds no item and no row.
        Home.drag(allAppsItem(launcher, "Maps"), onMail[0], onMail[1]);
        assertEquals(4, first.getItems().size());

        assertEquals(2, Home.rows(ROWS, "object_type='folder'").size());
        assertEquals(1, Home.rows(ROWS, "object_packagename=?", "com.example.maps").size());
        assertEquals(4, Home.rows(ROWS, "object_type='folderitem' and _object_parent_id=?",
                first.getUri().getLastPathSegment()).size());
        assertEquals(2, Home.rows(ROWS, "object_type='folderitem' and _object_parent_id=?",
                second.getUri().getLastPathSegment()).size());
        // After a fresh start the counts come from the rows, and a repeated drop of Maps is
        // refused again.
        launcher = Home.start().get();
        page = launcher.getCurrentWorkspace();
        assertEquals(4, ((FolderIconView) Home.childAt(page, 0, 0)).getItems().size());
        assertEquals(2, ((FolderIconView) Home.childAt(page, 1, 3)).getItems().size());
        Home.drag(allAppsItem(launcher, "Maps"), onMail[0], onMail[1]);
        assertEquals(4, ((FolderIconView) Home.childAt(page, 0, 0)).getItems().size());
        assertEquals(1, Home.rows(ROWS, "object_packagename=?", "com.example.maps").size());
    }

    @Test
    public void iconFolderAndWidgetMoveToFreeCellsAndAnItemDroppedOnItsPlaceStays() {
        Uri mail = Home.placeApp("com.example.mail", 2, 0, 0);
        Uri folder = Home.insert(ROWS, "object_type", "folder", "object_workspace", 2,
                "object_location_x", 3, "object_location_y", 0);
        Home.insert(ROWS, "object_type", "folderitem", "object_packagename", "com.example.maps",
                "object_workspace", 2, "_object_parent_id",
                Integer.valueOf(folder.getLastPathSegment()));
        AppWidgetProviderInfo info = Home.installWidget("com.example.clock", "Clock", null);
        Uri widget = Home.placeWidget(info, 7, 2, 0, 1);
        Launcher launcher = Home.start().get();
        WorkspaceView page = launcher.getCurrentWorkspace();

        // Mail, the folder and the widget each move to a free cell; the last drag drops Mail on
        // its own new cell 2,2, where it stays.
        drag(launcher, Home.childAt(page, 0, 0), 2, 2);
        drag(launcher, Home.childAt(page, 3, 0), 3, 3);
        drag(launcher, Home.childAt(page, 0, 1), 0, 3);
        drag(launcher, Home.childAt(page, 2, 2), 2, 2);

        assertTrue(Home.childAt(page, 2, 2) instanceof IconTextView);
        assertTrue(Home.childAt(page, 3, 3) instanceof FolderIconView);
        assertTrue(Home.childAt(page, 0, 3) instanceof LauncherAppWidgetHostView);
        assertEquals(3, page.getChildCount());
        // The rows follow the views: each is on page 2 at its new cell.
        assertCell(mail, 2, 2, 2);
        assertCell(folder, 2, 3, 3);
        assertCell(widget, 2, 0, 3);

        WorkspaceBackgroundView background = (WorkspaceBackgroundView) launcher.findViewById(
                R.id.dragdropbackground);
        // hide animates the background out, so it is GONE only once the frames have run.
        background.show();
        background.hide();
        Home.frames(page, 1000);
        assertEquals(View.GONE, background.getVisibility());
    }

    @Test
    public void heldInTheRightScrollZoneTheItemGoesToTheNextPage() {
        Uri mail = Home.placeApp("com.example.mail", 2, 1, 1);
        Uri shortcut = Home.insert(ROWS, "object_type", "shortcut", "object_label", "Call",
                "object_action", Intent.ACTION_DIAL, "object_icon", HomeScreenTest.png(),
                "object_workspace", 2, "object_location_x", 2, "object_location_y", 1);
        Launcher launcher = Home.start().get();
        WorkspaceViewPager pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
        View background = launcher.findViewById(R.id.dragdropbackground);
        // Five pixels inside the right edge, within the scroll zone.
        int edge = pager.getWidth() - 5;

        DragLayer layer = Home.longPress(Home.childAt(launcher.getCurrentWorkspace(), 1, 1));
        Home.touch(layer, MotionEvent.ACTION_MOVE, edge, 120);
        // 300 ms is shorter than the scroll delay, so the right edge is marked before the page
        // moves.
        Home.frames(pager, 300);
        assertTrue("right edge marked", Color.alpha(pixel(background, background.getWidth() - 1,
                background.getHeight() / 2)) > 0);
        // After the delay, the pager moves one page, to screen 3.
        Home.frames(pager, 1000);
        assertEquals(3, pager.getCurrentScreen());
        // The drop at the edge lands in the last column, at cell 3,1 of page 3.
        Home.touch(layer, MotionEvent.ACTION_UP, edge, 120);
        Home.idle(1000);
        assertTrue(Home.childAt(launcher.getCurrentWorkspace(), 3, 1) instanceof IconTextView);
        assertCell(mail, 3, 3, 1);

        // Child 2 of the pager is page 2, where the shortcut sits at 2,1.
        WorkspaceView third = (WorkspaceView) pager.getChildAt(2);
        pager.snapToPage(2);
        Home.frames(pager, 1000);
        layer = Home.longPress(Home.childAt(third, 2, 1));
        Home.touch(layer, MotionEvent.ACTION_MOVE, edge, 250);
        // Held 1300 ms, more than twice the delay, yet the pager still ends on page 3 and the
        // shortcut lands at 3,2: there is one scroll for each entry into the zone.
        Home.frames(pager, 1300);
        Home.touch(layer, MotionEvent.ACTION_UP, edge, 250);
        Home.idle(1000);
        assertEquals("Call", ((GridItem) Home.childAt(launcher.getCurrentWorkspace(), 3, 2)
                .getTag()).getLabel());
        assertCell(shortcut, 3, 3, 2);
    }

    @Test
    public void itemsDroppedOnTheDropZoneLeaveThePageWithTheirRows() {
        Home.placeApp("com.example.mail", 2, 0, 0);
        Uri folder = Home.insert(ROWS, "object_type", "folder", "object_workspace", 2,
                "object_location_x", 3, "object_location_y", 0);
        Home.insert(ROWS, "object_type", "folderitem", "object_packagename", "com.example.maps",
                "object_workspace", 2, "_object_parent_id",
                Integer.valueOf(folder.getLastPathSegment()));
        Home.placeWidget(Home.installWidget("com.example.clock", "Clock", null), 7, 2, 0, 2);
        Launcher launcher = Home.start().get();
        WorkspaceView page = launcher.getCurrentWorkspace();
        DropZone zone = (DropZone) launcher.findViewById(R.id.droparea);
        TextView zoneText = (TextView) launcher.findViewById(R.id.drop_area_text);

        // Long-press on Mail; after 300 ms the drop zone has slid in and takes drops.
        DragLayer layer = Home.longPress(Home.childAt(page, 0, 0));
        Home.idle(300);
        assertTrue("drop zone slid in", zone.isDropEnabled());
        // The point 150,20 lies on the drop zone; while the finger is there, the zone's text turns
        // opaque red.
        Home.touch(layer, MotionEvent.ACTION_MOVE, 150, 20);
        assertEquals(0xFFFF0000, zoneText.getCurrentTextColor());
        Home.touch(layer, MotionEvent.ACTION_UP, 150, 20);
        Home.idle(1000);
        // The folder and the widget dropped there go too, and all rows go with them, the folder's
        // item row included.
        Home.drag(Home.childAt(page, 3, 0), 150, 20);
        Home.drag(Home.childAt(page, 0, 2), 150, 20);

        assertEquals(0, page.getChildCount());
        assertEquals(0, Home.rows(ROWS, null).size());
        // After the last drag, the zone is disabled and the grid background is hidden.
        assertFalse("drop zone gone", zone.isDropEnabled());
        assertEquals(View.GONE, launcher.findViewById(R.id.dragdropbackground).getVisibility());
    }

    @Test
    public void appFromAllAppsOnTheDropZoneAsksToUninstallAndSystemAppsAreRefused() {
        // FLAG_SYSTEM marks this app as a system app.
        Home.installApp("com.example.system", "System").applicationInfo.flags |=
                ApplicationInfo.FLAG_SYSTEM;
        Launcher launcher = Home.start().get();

        // Maps dropped from the panel on the drop zone asks first; confirming starts ACTION_DELETE
        // for its package and adds no workspace row.
        Home.drag(allAppsItem(launcher, "Maps"), 150, 20);
        ShadowAlertDialog.getLatestAlertDialog().getButton(
                android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Home.idle(100);
        Intent uninstall = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.maps", uninstall.getDataString());
        assertEquals(0, Home.rows(ROWS, null).size());

        // A system app gets the forbidden message instead.
        Home.drag(allAppsItem(launcher, "System"), 150, 20);
        assertEquals(launcher.getString(R.string.uninstall_message_forbidden),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void dropOnAWidgetIsRefusedAndTheIconGoesBack() {
        Uri mail = Home.placeApp("com.example.mail", 2, 3, 3);
        Home.placeWidget(Home.installWidget("com.example.clock", "Clock", null), 7, 2, 0, 1);
        Launcher launcher = Home.start().get();
        WorkspaceView page = launcher.getCurrentWorkspace();

        // Mail dropped on the widget's cell 0,1 is refused, so it stays at 3,3 with its row
        // unchanged.
        drag(launcher, Home.childAt(page, 3, 3), 0, 1);

        assertTrue(Home.childAt(page, 3, 3) instanceof IconTextView);
        assertCell(mail, 2, 3, 3);
        assertEquals(2, page.getChildCount());
    }

    @Test
    public void homeCancelsADragAndTheDropZoneAndGridGoAway() {
        Uri mail = Home.placeApp("com.example.mail", 2, 0, 0);
        Launcher launcher = Home.start().get();
        DropZone zone = (DropZone) launcher.findViewById(R.id.droparea);

        DragLayer layer = Home.longPress(Home.childAt(launcher.getCurrentWorkspace(), 0, 0));
        Home.touch(layer, MotionEvent.ACTION_MOVE, 200, 200);
        // The grid background is shown while the drag runs.
        Home.idle(500);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.dragdropbackground).getVisibility());
        // A new MAIN intent arrives mid-drag; the checks below expect the drag to be cancelled,
        // with Mail left at 0,0 even after the UP.
        launcher.onNewIntent(new Intent(Intent.ACTION_MAIN));
        Home.touch(layer, MotionEvent.ACTION_UP, 200, 200);
        Home.idle(1000);

        assertFalse(zone.isDropEnabled());
        assertEquals(View.GONE, launcher.findViewById(R.id.dragdropbackground).getVisibility());
        assertCell(mail, 2, 0, 0);
    }

    /** Drags the view to the middle of the cell x, y of the page shown. */
    private static void drag(Launcher launcher, View view, int x, int y) {
        int[] point = Home.cell(launcher, x, y);
        Home.drag(view, point[0], point[1]);
    }

    private static void assertCell(Uri row, int page, int x, int y) {
        // Finds the row by _object_id, which is the last path segment of the Uri its insert
        // returned.
        ContentValues values = Home.rows(ROWS, "_object_id=?", row.getLastPathSegment()).get(0);
        assertEquals(page, (int) values.getAsInteger("object_workspace"));
        assertEquals(x, (int) values.getAsInteger("object_location_x"));
        assertEquals(y, (int) values.getAsInteger("object_location_y"));
    }

    /** The cells of the rows, "x,y" each, in row order. */
    private static String cells(List<ContentValues> rows) {
        List<String> cells = new ArrayList<String>();
        for (ContentValues row : rows) {
            cells.add(row.getAsInteger("object_location_x") + ","
                    + row.getAsInteger("object_location_y"));
        }
        // Sorted, so the string does not depend on the order in which the provider returns rows.
        Collections.sort(cells);
        return cells.toString();
    }

    /** Opens the all-apps panel and returns the cell of the app with that label. */
    static View allAppsItem(Launcher launcher, String label) {
        // Opens the panel only when it is not shown, then waits for its animation.
        if (launcher.findViewById(R.id.allapps).getVisibility() != View.VISIBLE) {
            launcher.findViewById(R.id.btn_allapps).performClick();
            Home.idle(500);
        }
        ViewGroup pager = (ViewGroup) launcher.findViewById(R.id.apps_pager);
        for (int p = 0; p < pager.getChildCount(); p++) {
            ViewGroup grid = (ViewGroup) pager.getChildAt(p);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                // contentEquals compares the label's characters whatever CharSequence type
                // getLabel returns.
                if (label.contentEquals(((GridItem) cell.getTag()).getLabel())) {
                    return cell;
                }
            }
        }
        throw new AssertionError(label + " not in all apps");
    }

    private static int pixel(View view, int x, int y) {
        // Draws the view into a bitmap of its own size to read one pixel; the native graphics mode
        // makes the drawing real.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
