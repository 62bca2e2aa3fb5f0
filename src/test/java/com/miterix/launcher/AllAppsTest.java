/*
 * Robolectric tests of the all-apps panel and of package changes. Each test installs fake apps
 * with the Home helpers, starts a Launcher, and reads what the panel shows through labels and
 * page. Those helpers find a pager page by its left edge because the ViewPager's children are not
 * in page order. The tests cover paging by label and by screen density, launching apps from the
 * panel and from a workspace page, and the ACTION_PACKAGE_ADDED and ACTION_PACKAGE_REMOVED
 * broadcasts, checking views on screen together with provider rows.
 */
package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The all-apps panel, launching an app, and packages added and removed. */
@RunWith(RobolectricTestRunner.class)
public class AllAppsTest {

    @Test
    public void allAppsButtonShowsTheAppsInLabelOrderOnPagesOfSixteen() {
        // Installed in reverse so the panel has to sort them; %02d pads the number so label order
        // matches number order, with App 02 before App 10. Seventeen apps at sixteen per page give
        // two pages, the second holding only App 17.
        for (int i = 17; i > 0; i--) {
            Home.installApp("com.example.app" + i, String.format("App %02d", i));
        }
        Launcher launcher = Home.start().get();

        Home.tap(launcher.findViewById(R.id.btn_allapps));

        assertEquals(View.VISIBLE, launcher.findViewById(R.id.allapps).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.workspace).getVisibility());
        ViewPager apps = (ViewPager) launcher.findViewById(R.id.apps_pager);
        assertEquals(View.VISIBLE, apps.getVisibility());
        assertEquals(2, apps.getAdapter().getCount());
        List<String> first = labels(launcher, 0);
        assertEquals(16, first.size());
        assertEquals("App 01", first.get(0));
        assertEquals("App 16", first.get(15));
        assertEquals("[App 17]", labels(launcher, 1).toString());

        ViewGroup tabs = (ViewGroup) launcher.findViewById(R.id.apps_tabview);
        // The third tab switches to the widgets pager and hides the apps pager.
        tabs.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.widgets_pager).getVisibility());
        assertEquals(View.GONE, apps.getVisibility());

        // Leaves the panel on page 1 with the widgets tab chosen; after back and a fresh tap, the
        // apps pager is shown again at page 0.
        apps.setCurrentItem(1);
        launcher.onBackPressed();
        // Lets the closing animation finish before visibility is checked.
        Home.idle(500);
        assertEquals(View.GONE, launcher.findViewById(R.id.allapps).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.workspace).getVisibility());
        Home.tap(launcher.findViewById(R.id.btn_allapps));
        assertEquals(0, apps.getCurrentItem());
        assertEquals(View.VISIBLE, apps.getVisibility());
    }

    @Test
    public void pagesHoldTwentyAppsAtHighAndTwentyFourAtExtraHighDensity() {
        // Twenty-five apps: at hdpi, 20 per page leaves 5 on page 1; at xhdpi, 24 per page leaves
        // 1.
        for (int i = 25; i > 0; i--) {
            Home.installApp("com.example.app" + i, String.format("App %02d", i));
        }
        // The qualifiers are set before start, and a new Launcher is started for each, so each one
        // is built at that density.
        RuntimeEnvironment.setQualifiers("hdpi");
        Launcher launcher = Home.start().get();
        launcher.findViewById(R.id.btn_allapps).performClick();
        Home.idle(500);
        assertEquals(20, page(launcher, 0).getItems().size());
        assertEquals(5, page(launcher, 1).getItems().size());

        RuntimeEnvironment.setQualifiers("xhdpi");
        launcher = Home.start().get();
        launcher.findViewById(R.id.btn_allapps).performClick();
        Home.idle(500);
        assertEquals(24, page(launcher, 0).getItems().size());
        assertEquals(1, page(launcher, 1).getItems().size());
    }

    @Test
    public void tapOnAnAppInAllAppsOrOnAPageStartsIt() {
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        Home.installApp("com.example.mail", "Mail");
        Home.installApp("com.example.maps", "Maps");
        // Mail goes on page 2 at cell 1,1, which the second tap below finds.
        Home.placeApp("com.example.mail", 2, 1, 1);
        Launcher launcher = Home.start().get();

        Home.tap(DragDropTest.allAppsItem(launcher, "Maps"));
        assertLaunched(launcher, maps);
        // The panel closes once the app has been started.
        Home.idle(500);
        assertEquals(View.GONE, launcher.findViewById(R.id.allapps).getVisibility());

        Home.tap(Home.childAt(launcher.getCurrentWorkspace(), 1, 1));
        assertLaunched(launcher,
                new ComponentName("com.example.mail", "com.example.mail.Main"));
    }

    @Test
    public void anAddedAppJoinsAllAppsInLabelOrder() {
        Home.installApp("com.example.mail", "Mail");
        Home.installApp("com.example.clock", "Clock");
        Launcher launcher = Home.start().get();

        Home.installApp("com.example.maps", "Maps");
        Home.installApp("com.example.bank", "Bank");
        // The apps are in the package manager before the broadcasts, so the launcher finds them
        // when it reacts; the panel then sorts old and new apps together.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.bank");

        assertEquals("[Bank, Clock, Mail, Maps]", labels(launcher, 0).toString());
    }

    @Test
    public void aRemovedAppLeavesAllAppsPagesFoldersWidgetsAndTheHotseat() {
        Home.installApp("com.example.mail", "Mail");
        Home.installApp("com.example.clock", "Clock");
        Home.installApp("com.example.maps", "Maps");
        // Seventeen apps give two pages before Maps is removed, and one page of sixteen after.
        for (int i = 1; i <= 14; i++) {
            Home.installApp("com.example.zoo" + i, String.format("Zoo %02d", i));
        }
        Home.placeApp("com.example.maps", 2, 0, 0);
        Home.placeApp("com.example.mail", 2, 1, 0);
        Home.placeWidget(Home.installWidget("com.example.maps", "Map", null), 7, 2, 0, 2);
        // A folder at 3,0 holding Maps, Clock and an item with no package and its own icon, which
        // no package removal can match.
        Uri folder = Home.insert(LauncherProvider.WORKSPACE_URI, "object_type", "folder",
                "object_workspace", 2, "object_location_x", 3, "object_location_y", 0);
        for (String pkg : new String[] {"com.example.maps", "com.example.clock", null}) {
            Home.insert(LauncherProvider.WORKSPACE_URI, "object_type", "folderitem",
                    "object_packagename", pkg, "object_workspace", 2, "_object_parent_id",
                    Integer.valueOf(folder.getLastPathSegment()), "object_action",
                    Intent.ACTION_VIEW, "object_label", "Site", "object_icon",
                    pkg == null ? HomeScreenTest.png() : null);
        }
        // A shortcut with only a data URI and no package, which has to stay.
        Home.insert(LauncherProvider.WORKSPACE_URI, "object_type", "shortcut", "object_action",
                Intent.ACTION_VIEW, "object_datastring", "http://example.com", "object_icon",
                HomeScreenTest.png(), "object_label", "Site", "object_workspace", 2,
                "object_location_x", 2, "object_location_y", 0);
        // Maps at hotseat position 1 replaces the phone button's default, as the first assert
        // shows.
        Home.insert(LauncherProvider.HOTSEAT_URI, "_object_position", 1, "_object_package",
                "com.example.maps", "_object_name", "com.example.maps.Main");
        Launcher launcher = Home.start().get();
        HotseatButton phone = (HotseatButton) launcher.findViewById(R.id.btn_phone);
        assertFalse(phone.isDefault());

        // Removed from the package manager before the broadcast, so the launcher sees it gone.
        shadowOf(launcher.getPackageManager()).removePackage("com.example.maps");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps");

        assertEquals("[Clock, Mail, Zoo 01]", labels(launcher, 0).subList(0, 3).toString());
        assertEquals(1, ((ViewPager) launcher.findViewById(R.id.apps_pager)).getAdapter()
                .getCount());
        WorkspaceView page = launcher.getCurrentWorkspace();
        // What remains on page 2 is Mail, the shortcut and the folder; the Maps icon and the Maps
        // widget are gone.
        assertEquals(3, page.getChildCount());
        assertEquals("com.example.mail",
                ((GridItem) Home.childAt(page, 1, 0).getTag()).getPackageName());
        assertEquals("http://example.com",
                ((GridItem) Home.childAt(page, 2, 0).getTag()).getIntent().getDataString());
        // The folder keeps Clock and the item without a package.
        assertEquals(2, ((FolderIconView) Home.childAt(page, 3, 0)).getItems().size());
        assertEquals(0, Home.rows(LauncherProvider.WORKSPACE_URI, "object_packagename=?",
                "com.example.maps").size());
        // With its row deleted, the phone button falls back to its default dial intent.
        assertTrue(phone.isDefault());
        assertEquals(Intent.ACTION_DIAL, phone.getIntent().getAction());
        assertEquals(0, Home.rows(LauncherProvider.HOTSEAT_URI, null).size());
    }

    static void broadcast(String action, String pkg) {
        // Package broadcasts carry a package: URI; the idle lets the launcher's receiver run
        // before the test checks anything.
        Home.context().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        Home.idle(100);
    }

    static void assertLaunched(Launcher launcher, ComponentName component) {
        // Takes the next activity the launcher started, which has to be a launcher MAIN intent for
        // that component.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(component, started.getComponent());
    }

    /** The page at that place of the apps pager (the pager holds its pages in any order). */
    private static GridItemView page(Launcher launcher, int index) {
        ViewPager apps = (ViewPager) launcher.findViewById(R.id.apps_pager);
        for (int i = 0; i < apps.getChildCount(); i++) {
            if (apps.getChildAt(i).getLeft() == index * apps.getWidth()) {
                return (GridItemView) apps.getChildAt(i);
            }
        }
        // Reached when no child sits at that place, as when the pager has fewer pages than asked
        // for.
        throw new AssertionError("no page " + index);
    }

    static List<String> labels(Launcher launcher, int index) {
        List<String> labels = new ArrayList<String>();
        for (GridItem item : page(launcher, index).getItems()) {
            labels.add(item.getLabel().toString());
        }
        return labels;
    }
}
