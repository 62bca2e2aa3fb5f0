/*
 * Stores apps, a folder with two items, a shortcut and a row for an app that is not installed,
 * then starts Launcher and checks what it builds from them. The page count and starting page come
 * from the default shared preferences, each row appears at its page and cell, and the row whose
 * package is missing is removed from the provider. png() supplies the icon bytes for the shortcut
 * row.
 */
package com.miterix.launcher;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void storedRowsShowOnTheirPagesAndRowsOfGoneAppsAreDeleted() {
        // Both preferences are stored as strings; with three pages and default 1, the pager should
        // hold three children and start on page 1.
        PreferenceManager.getDefaultSharedPreferences(Home.context()).edit()
                .putString("num_workspaces", "3").putString("default_workspace", "1").commit();
        Home.installApp("com.example.mail", "Mail");
        Home.installApp("com.example.maps", "Maps");
        Home.installApp("com.example.clock", "Clock");
        Home.placeApp("com.example.mail", 1, 1, 2);
        String folder = Home.insert(LauncherProvider.WORKSPACE_URI, "object_type", "folder",
                "object_label", "Travel", "object_workspace", 1, "object_location_x", 3,
                "object_location_y", 0).getLastPathSegment();
        for (String pkg : new String[] {"com.example.maps", "com.example.clock"}) {
            Home.insert(LauncherProvider.WORKSPACE_URI, "object_type", "folderitem",
                    "_object_parent_id", Integer.valueOf(folder), "object_packagename", pkg,
                    "object_workspace", 1);
        }
        Home.insert(LauncherProvider.WORKSPACE_URI, "object_type", "shortcut",
                "object_label", "Call Ann", "object_action", "android.intent.action.DIAL",
                "object_datastring", "tel:123", "object_icon", png(), "object_workspace", 0,
                "object_location_x", 2, "object_location_y", 3);
        // com.example.gone is never installed, so on start its row is expected to be deleted, not
        // shown.
        Home.placeApp("com.example.gone", 1, 0, 0);

        Launcher launcher = Home.start().get();

        WorkspaceViewPager pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
        assertEquals(3, pager.getChildCount());
        assertEquals(1, pager.getCurrentScreen());
        ViewGroup hotseat = (ViewGroup) launcher.findViewById(R.id.hotseatpanel);
        assertEquals(5, hotseat.getChildCount());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.page_indicator).getVisibility());

        WorkspaceView page = (WorkspaceView) pager.getChildAt(1);
        // Page 1 holds only Mail and the Travel folder: no view appears for the missing app, and
        // the folder's two items are not separate children of the page.
        assertEquals(2, page.getChildCount());
        View mail = Home.childAt(page, 1, 2);
        assertEquals("com.example.mail", ((GridItem) mail.getTag()).getPackageName());
        FolderIconView travel = (FolderIconView) Home.childAt(page, 3, 0);
        assertEquals("Travel", travel.getLabel());
        assertEquals(2, travel.getItems().size());
        GridItem shortcut = (GridItem) Home.childAt((WorkspaceView) pager.getChildAt(0), 2, 3).getTag();
        assertEquals("Call Ann", shortcut.getLabel());
        assertEquals("tel:123", shortcut.getIntent().getDataString());
        assertEquals(0, Home.rows(LauncherProvider.WORKSPACE_URI, "object_packagename=?",
                "com.example.gone").size());
    }

    /**
     * Encodes a solid 48 x 48 bitmap as PNG bytes, the form the object_icon column holds.
     */
    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00AA00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
