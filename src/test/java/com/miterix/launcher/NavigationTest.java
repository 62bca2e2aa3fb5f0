/*
 * Sends the Launcher a Home key press (a new ACTION_MAIN intent), Back, a screen-off broadcast and
 * menu clicks, then checks which panels show. The panels are the workspace pager, its overview of
 * page thumbnails, the hotseat bar, the folder view and all apps. After each step Home.idle runs
 * for 500 ms so that show and hide animations end before any visibility is asserted. framed()
 * decides which thumbnail marks the current page by drawing each thumbnail and sampling the frame
 * colour. Each test starts its own launcher through Home.start(); with the default settings, page
 * index 2 shows at start.
 */
package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The Home key, Back, screen off and the menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    @Test
    public void homeClosesWhatIsOpenAndTogglesTheOverviewWhoseThumbnailShowsItsPage() {
        // The controller is kept so newIntent can deliver Home presses to the running activity.
        ActivityController<Launcher> controller = Home.start();
        Launcher launcher = controller.get();
        WorkspaceViewPager pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
        ViewGroup overview = (ViewGroup) launcher.findViewById(R.id.workspaceoverview);

        // A Home press on the shown workspace opens the overview and hides the pager and hotseat
        // bar.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        Home.idle(500);

        assertEquals(View.VISIBLE, overview.getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.hotseatbar).getVisibility());
        // One thumbnail per page; the framed one is index 2, the page shown at start.
        assertEquals(5, overview.getChildCount());
        assertEquals(2, framed(overview));

        // A second Home press while the overview shows closes it.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        Home.idle(500);
        assertEquals(View.GONE, overview.getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());

        launcher.findViewById(R.id.btn_allapps).performClick();
        Home.idle(500);
        // With all apps open, one Home press closes it without opening the overview.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        Home.idle(500);
        assertEquals(View.GONE, launcher.findViewById(R.id.allapps).getVisibility());
        assertEquals(View.GONE, overview.getVisibility());
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        Home.idle(500);
        // Clicking the fifth thumbnail closes the overview and switches the pager to page index 4.
        overview.getChildAt(4).performClick();
        Home.idle(500);
        assertEquals(View.GONE, overview.getVisibility());
        assertEquals(4, pager.getCurrentScreen());
    }

    @Test
    public void homeWithShowDefaultGoesToTheDefaultPage() {
        // Written before Home.start so the launcher reads the setting when it starts.
        PreferenceManager.getDefaultSharedPreferences(Home.context()).edit()
                .putString("home_action", "show_default").commit();
        ActivityController<Launcher> controller = Home.start();
        WorkspaceViewPager pager =
                (WorkspaceViewPager) controller.get().findViewById(R.id.workspace);
        // Moves away from the default page so the jump back can be seen.
        pager.snapToPage(4);

        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        Home.idle(500);

        // The jump goes to index 2 and does not open the overview.
        assertEquals(2, pager.getCurrentScreen());
        assertEquals(View.GONE, controller.get().findViewById(R.id.workspaceoverview)
                .getVisibility());
    }

    @Test
    public void backAndScreenOffCloseTheOverviewTheFolderAndAllApps() {
        Home.installApp("com.example.mail", "Mail");
        // A folder on page 2 at cell 0,0; the folder item's _object_parent_id is the folder's row
        // id taken from its URI.
        Uri folder = Home.insert(LauncherProvider.WORKSPACE_URI, "object_type", "folder",
                "object_workspace", 2, "object_location_x", 0, "object_location_y", 0);
        Home.insert(LauncherProvider.WORKSPACE_URI, "object_type", "folderitem",
                "object_packagename", "com.example.mail", "object_workspace", 2,
                "_object_parent_id", Integer.valueOf(folder.getLastPathSegment()));
        ActivityController<Launcher> controller = Home.start();
        Launcher launcher = controller.get();
        View overview = launcher.findViewById(R.id.workspaceoverview);
        View folderView = launcher.findViewById(R.id.folderview);
        View allApps = launcher.findViewById(R.id.allapps);

        // Both ways of closing run the same sequence, and each pass first opens the overview with
        // a Home press.
        for (Runnable close : new Runnable[] {
                () -> launcher.onBackPressed(),
                () -> Home.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF))}) {
            controller.newIntent(new Intent(Intent.ACTION_MAIN));
            Home.idle(500);
            assertEquals(View.VISIBLE, overview.getVisibility());
            close.run();
            Home.idle(500);
            assertEquals(View.GONE, overview.getVisibility());
            // Closing the overview brings back the hotseat bar it had hidden.
            assertEquals(View.VISIBLE, launcher.findViewById(R.id.hotseatbar).getVisibility());

            // The folder opens at once; its visibility is asserted without idling.
            Home.childAt(launcher.getCurrentWorkspace(), 0, 0).performClick();
            assertEquals(View.VISIBLE, folderView.getVisibility());
            close.run();
            Home.idle(500);
            assertEquals(View.GONE, folderView.getVisibility());

            launcher.findViewById(R.id.btn_allapps).performClick();
            Home.idle(500);
            assertEquals(View.VISIBLE, allApps.getVisibility());
            close.run();
            Home.idle(500);
            assertEquals(View.GONE, allApps.getVisibility());
            // Closing all apps shows the workspace pager again.
            assertEquals(View.VISIBLE, launcher.findViewById(R.id.workspace).getVisibility());
        }
    }

    @Test
    public void optionsMenuAndOverflowPopupStartWhatTheyName() {
        Launcher launcher = Home.start().get();
        ShadowActivity shadow = shadowOf(launcher);
        RoboMenu menu = new RoboMenu(launcher);
        // Fills the menu directly; two items are expected.
        launcher.onCreateOptionsMenu(menu);
        assertEquals(2, menu.size());

        // The wallpaper item starts a chooser whose EXTRA_INTENT is ACTION_SET_WALLPAPER.
        assertTrue(shadow.clickMenuItem(R.id.set_wallpaper));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Settings starts for a result, which SettingsTest later hands back through
        // callOnActivityResult.
        shadow.clickMenuItem(R.id.settings);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(),
                settings.intent.getComponent().getClassName());

        ViewGroup tabs = (ViewGroup) launcher.findViewById(R.id.apps_tabview);
        // The overflow button is the first child of the fourth tab in apps_tabview.
        View overflow = ((ViewGroup) tabs.getChildAt(3)).getChildAt(0);
        List<String> started = new ArrayList<String>();
        for (int entry = 0; entry < 5; entry++) {
            // The popup is opened again on each pass because clicking an entry closes it.
            overflow.performClick();
            Dialog popup = ShadowDialog.getLatestDialog();
            assertTrue(popup.isShowing());
            ViewGroup rows = (ViewGroup) popup.findViewById(android.R.id.content);
            rows = (ViewGroup) rows.getChildAt(0);
            // Entries sit at even child indices, so entry * 2 reaches the five entries at 0, 2, 4,
            // 6 and 8.
            rows.getChildAt(entry * 2).performClick();
            assertFalse(popup.isShowing());
            Intent intent = shadow.getNextStartedActivity();
            // Records the action plus any data, or the short class name when the intent has no
            // action.
            started.add(intent.getAction() != null ? intent.getAction()
                    + (intent.getData() != null ? " " + intent.getDataString() : "")
                    : intent.getComponent().getShortClassName());
        }
        assertEquals(Intent.ACTION_CHOOSER, started.get(0));
        // The market search is started with an empty query.
        assertEquals(Intent.ACTION_VIEW + " market://search?q=", started.get(1));
        assertEquals(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, started.get(2));
        assertEquals(".SettingsActivity", started.get(3));
        assertEquals(Settings.ACTION_SETTINGS, started.get(4));
    }

    @Test
    public void noOptionsMenuWhileTheOverviewOrAllAppsShows() {
        ActivityController<Launcher> controller = Home.start();
        Launcher launcher = controller.get();
        RoboMenu menu = new RoboMenu(launcher);
        // While the workspace shows, the options panel may open.
        assertTrue(launcher.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu));

        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        Home.idle(500);
        assertFalse(launcher.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu));
        // Back closes the overview so the all-apps case starts from the workspace.
        launcher.onBackPressed();
        Home.idle(500);
        launcher.findViewById(R.id.btn_allapps).performClick();
        // The menu is already refused right after the click, before the all-apps animation ends.
        assertFalse(launcher.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu));
    }

    /** The index of the thumbnail drawn with the frame of the current page. */
    private static int framed(ViewGroup overview) {
        // Stays -1 if no thumbnail is framed.
        int framed = -1;
        int frame = overview.getResources().getColor(R.color.holo_light_blue);
        for (int i = 0; i < overview.getChildCount(); i++) {
            View thumbnail = overview.getChildAt(i);
            Bitmap bitmap = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(),
                    Bitmap.Config.ARGB_8888);
            thumbnail.draw(new Canvas(bitmap));
            // Samples x = 2 at mid-height, a point on the frame's left edge.
            if (bitmap.getPixel(2, thumbnail.getHeight() / 2) == frame) {
                // A second framed thumbnail fails here, so at most one page is marked.
                assertEquals("one frame", -1, framed);
                framed = i;
            }
        }
        return framed;
    }
}
