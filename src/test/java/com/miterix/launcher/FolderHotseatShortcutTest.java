/*
 * Drives the launcher through Robolectric to check folders, hotseat buttons and shortcut
 * installation end to end. Each test stores rows or registers activities through Home, starts
 * Launcher, and acts on its views by taps, clicks, key events or faked activity results. It then
 * checks the views, the rows in LauncherProvider and the intents that were started. Several tests
 * call Home.start() a second time to build a fresh Launcher that reads the provider again, which
 * shows a change was stored and not only displayed. The private helpers at the end build the
 * folder rows, shortcut-creating activities and list labels the tests share.
 */
package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Folders, hotseat buttons and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class FolderHotseatShortcutTest {
    /**
     * Folders, folder items, apps and shortcuts all live in this one table and are told apart by
     * object_type.
     */
    private static final Uri ROWS = LauncherProvider.WORKSPACE_URI;

    @Test
    public void folderOpensLaunchesAnItemAndKeepsItsNewTitle() {
        // Only the two-item folder's Uri is kept, because its row is the one whose label is
        // checked; the five-item folder at 3,3 is there to exercise the other layout.
        Uri folder = folder(2, 0, 0, "Mail", "Maps");
        folder(2, 3, 3, "A", "B", "C", "D", "E");
        Launcher launcher = Home.start().get();
        WorkspaceView page = launcher.getCurrentWorkspace();
        View folderView = launcher.findViewById(R.id.folderview);

        // A folder of five items is expected to open in the full grid, while the two-item folder
        // opens in the small strip, so both layouts are covered.
        Home.tap(Home.childAt(page, 3, 3));
        assertEquals(View.VISIBLE, folderView.getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.foldergrid).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.folderviewsmall).getVisibility());
        launcher.onBackPressed();
        assertEquals(View.GONE, folderView.getVisibility());

        FolderIconView icon = (FolderIconView) Home.childAt(page, 0, 0);
        Home.tap(icon);
        ViewGroup small = (ViewGroup) launcher.findViewById(R.id.folderviewsmall);
        assertEquals(View.VISIBLE, small.getVisibility());
        assertEquals(2, small.getChildCount());
        // The same EditText serves every open folder, so it is reused at the end for the blank
        // name and the later rename.
        EditText title = (EditText) launcher.findViewById(R.id.edittext);
        title.setText("Trips");
        // Confirming with the Done action must update both the icon on the page and the stored
        // object_label.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Trips", icon.getLabel());
        assertEquals("Trips", row(folder).getAsString("object_label"));

        // The strip's children follow the folder's item order, so index 1 is Maps (inserted as
        // Mail, Maps); launching it must also close the folder.
        small.getChildAt(1).performClick();
        AllAppsTest.assertLaunched(launcher,
                new ComponentName("com.example.maps", "com.example.maps.Main"));
        assertEquals(View.GONE, folderView.getVisibility());

        ActivityInfo notes = Home.installApp("com.example.notes", "Notes");
        ((FolderView) folderView).setItems(new ArrayList<GridItem>(
                Collections.singletonList(new GridItem(launcher, notes, "Notes"))));
        small.getChildAt(0).performClick();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"),
                shadowOf(launcher).getNextStartedActivity().getComponent());
        // With checkActivities on, the shadow application refuses to start an activity the package
        // manager cannot resolve. Removing Notes therefore makes the same click fail, which must
        // show the error dialog and still close the folder.
        shadowOf(launcher.getApplication()).checkActivities(true);
        shadowOf(launcher.getPackageManager()).removeActivity(notes.getComponentName());
        small.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LauncherErrorDialog);
        assertEquals(View.GONE, folderView.getVisibility());

        Home.tap(icon);
        // A whitespace-only title, left with the back key before the IME sees it, is stored as the
        // default name instead of as blank.
        title.setText("  ");
        title.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Unnamed Folder", row(folder).getAsString("object_label"));
        title.setText("Work");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // A new Launcher reads the rows again, so the icon at 0,0 showing Work proves the rename
        // was written.
        FolderIconView reloaded = (FolderIconView) Home.childAt(
                Home.start().get().getCurrentWorkspace(), 0, 0);
        assertEquals("Work", reloaded.getLabel());
    }

    @Test
    public void hotseatButtonStartsItsTargetOrShowsTheErrorDialog() {
        Launcher launcher = Home.start().get();
        HotseatButton phone = (HotseatButton) launcher.findViewById(R.id.btn_phone);

        // No activity handles the button's dial intent yet, so the click must show
        // LauncherErrorDialog, and nothing may be started once its OK button dismisses it.
        phone.performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof LauncherErrorDialog);
        error.findViewById(R.id.btn_ok).performClick();
        assertFalse(error.isShowing());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        // An activity with an ACTION_DIAL filter in the DEFAULT category lets the same click
        // resolve; implicit intents started from an activity carry CATEGORY_DEFAULT, so the
        // category is required.
        shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(launcher.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        phone.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void hotseatButtonTakesAPickedAppAndIsResetToItsDefault() {
        Home.installApp("com.example.mail", "Mail");
        Home.installApp("com.example.clock", "Clock");
        Home.installApp("com.example.bank", "Bank");
        Launcher launcher = Home.start().get();
        HotseatButton browser = (HotseatButton) launcher.findViewById(R.id.btn_browser);
        // Kept to check that confirming the edit dialog unchanged leaves the default intent as it
        // was.
        Intent browse = browser.getIntent();

        browser.performLongClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.btn_ok).performClick();
        assertFalse(edit.isShowing());
        assertTrue(browser.isDefault());
        assertEquals(browse, browser.getIntent());

        browser.performLongClick();
        edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.application_view).performClick();
        // The idle lets the app list of the second dialog fill before it is read.
        Home.idle(100);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.appslist);
        List<String> labels = new ArrayList<String>();
        // Reading each row through the adapter gives labels in list order; the apps were installed
        // as Mail, Clock, Bank, so the expected order shows the list is sorted by label.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.app_label)).getText().toString());
        }
        assertEquals("[Bank, Clock, Mail]", labels.toString());
        // Position 1 of the sorted list is Clock.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        edit.findViewById(R.id.btn_ok).performClick();

        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Main");
        assertFalse(browser.isDefault());
        // Picking an app stores a hotseat row; for the browser button it records position 5 and
        // the chosen package.
        ContentValues row = Home.rows(LauncherProvider.HOTSEAT_URI, null).get(0);
        assertEquals(5, (int) row.getAsInteger("_object_position"));
        assertEquals("com.example.clock", row.getAsString("_object_package"));
        browser.performClick();
        AllAppsTest.assertLaunched(launcher, clock);
        // A fresh Launcher must rebuild the button from that row, so the Clock component survives
        // a restart.
        HotseatButton kept = (HotseatButton) Home.start().get().findViewById(R.id.btn_browser);
        assertEquals(clock, kept.getIntent().getComponent());

        kept.performLongClick();
        edit = ShadowDialog.getLatestDialog();
        // btn_check followed by OK restores the default target and deletes the stored row, leaving
        // the hotseat table empty.
        edit.findViewById(R.id.btn_check).performClick();
        edit.findViewById(R.id.btn_ok).performClick();
        assertTrue(kept.isDefault());
        assertEquals("com.android.browser", kept.getIntent().getComponent().getPackageName());
        assertEquals(0, Home.rows(LauncherProvider.HOTSEAT_URI, null).size());
    }

    @Test
    public void shortcutPickedFromTheListIsPlacedStoredAndStarted() {
        // Registered in reverse alphabetical order, so the picker showing Bookmark before Direct
        // dial shows it sorts by label.
        shortcutActivity("com.example.contacts", "Direct dial");
        shortcutActivity("com.example.books", "Bookmark");
        // Mail takes cell 0,0 of page 2, and the new shortcut is expected at 0,1 instead.
        Home.placeApp(installed("com.example.mail"), 2, 0, 0);
        Launcher launcher = Home.start().get();
        WorkspaceView page = launcher.getCurrentWorkspace();

        // A long press on the page opens the dialog that lists activities handling
        // ACTION_CREATE_SHORTCUT.
        Home.longPress(page);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals("Bookmark", label(list, 0));
        assertEquals("Direct dial", label(list, 1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Picking Direct dial must start the contacts activity for a result, under the request
        // code the launcher later receives in onActivityResult.
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Launcher.REQUEST_INSTALL_SHORTCUT, pick.requestCode);
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, pick.intent.getAction());
        assertEquals("com.example.contacts", pick.intent.getComponent().getPackageName());

        // The result mimics what a create-shortcut activity returns: the intent to run, its name
        // and a bitmap icon; the speaker extra checks that extras travel with the intent.
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:555"));
        call.putExtra("speaker", true);
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, call);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob");
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48,
                Bitmap.Config.ARGB_8888));
        shadowOf(launcher).callOnActivityResult(Launcher.REQUEST_INSTALL_SHORTCUT,
                Activity.RESULT_OK, result);

        View shortcut = Home.childAt(page, 0, 1);
        assertEquals("Call Bob", ((GridItem) shortcut.getTag()).getLabel());
        // The stored row keeps the intent's data as object_datastring and the bitmap as bytes in
        // object_icon.
        ContentValues row = Home.rows(ROWS, "object_type='shortcut'").get(0);
        assertEquals("tel:555", row.getAsString("object_datastring"));
        assertTrue(row.getAsByteArray("object_icon").length > 0);
        shortcut.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("tel:555", started.getDataString());
        assertTrue(started.getBooleanExtra("speaker", false));

        // Reloading from the provider must restore the extra too, so extras are stored alongside
        // the data string.
        GridItem reloaded = (GridItem) Home.childAt(Home.start().get().getCurrentWorkspace(), 0, 1)
                .getTag();
        assertTrue(reloaded.getIntent().getBooleanExtra("speaker", false));
    }

    @Test
    public void shortcutWithAResourceIconIsAddedOneWithoutIconIsNotAndAFullPageSaysSo() {
        // i % 4 and i / 4 fill a 4 x 4 grid row by row; i = 14 lands on 2,3, so 3,3 is the only
        // cell left free.
        for (int i = 0; i < 15; i++) {
            Home.placeApp(installed("com.example.app" + i), 2, i % 4, i / 4);
        }
        Launcher launcher = Home.start().get();
        WorkspaceView page = launcher.getCurrentWorkspace();
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://example.com")));
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Site");

        // A result with no icon at all, under request code 4, must add nothing: the count stays
        // 15.
        shadowOf(launcher).callOnActivityResult(4, Activity.RESULT_OK, result);
        assertEquals(15, page.getChildCount());

        // An icon resource is enough for the same result to be placed, in the one free cell.
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
                .fromContext(launcher, R.drawable.ic_launcher));
        shadowOf(launcher).callOnActivityResult(4, Activity.RESULT_OK, result);
        assertEquals("Site", ((GridItem) Home.childAt(page, 3, 3).getTag()).getLabel());

        // The page now holds 16 items, so a third identical result is refused with the toast and
        // the count stays 16.
        shadowOf(launcher).callOnActivityResult(4, Activity.RESULT_OK, result);
        assertEquals(16, page.getChildCount());
        assertEquals("No space left on this workspace", ShadowToast.getTextOfLatestToast());
    }

    /** A folder row at the cell x, y of the page, holding installed apps of these labels. */
    private static Uri folder(int page, int x, int y, String... labels) {
        // The folder row has a place on the page; the item rows below carry only a page and the
        // parent id.
        Uri folder = Home.insert(ROWS, "object_type", "folder", "object_workspace", page,
                "object_location_x", x, "object_location_y", y);
        for (String label : labels) {
            // Each label becomes an installed app, for example Maps gives com.example.maps, linked
            // to the folder by the id in the last segment of the folder's Uri.
            String pkg = "com.example." + label.toLowerCase();
            Home.installApp(pkg, label);
            Home.insert(ROWS, "object_type", "folderitem", "object_packagename", pkg,
                    "object_workspace", page, "_object_parent_id",
                    Integer.valueOf(folder.getLastPathSegment()));
        }
        return folder;
    }

    private static ContentValues row(Uri uri) {
        // The id is the last path segment of the Uri that insert returned; only the first matching
        // row is read.
        return Home.rows(ROWS, "_object_id=?", uri.getLastPathSegment()).get(0);
    }

    private static String installed(String pkg) {
        Home.installApp(pkg, pkg);
        return pkg;
    }

    private static void shortcutActivity(String pkg, String label) {
        ComponentName component = new ComponentName(pkg, pkg + ".Shortcut");
        // The activity is named pkg.Shortcut and given the label the picker shows; the
        // ACTION_CREATE_SHORTCUT filter in the DEFAULT category is what puts it in that list.
        shadowOf(Home.context().getPackageManager()).addActivityIfNotPresent(component)
                .nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Home.context().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static String label(ListView list, int position) {
        // Builds a fresh row view for the position through the adapter, so the label can be read
        // without the list having been laid out.
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.app_label)).getText().toString();
    }
}
