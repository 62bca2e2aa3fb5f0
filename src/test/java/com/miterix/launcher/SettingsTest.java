/*
 * Checks SettingsActivity's summaries and list entries, and then checks that the Launcher applies
 * what was chosen. choose() and uncheck() act like a user's pick: they first run the preference's
 * change listener and keep the new value only if the listener accepts it. openSettings() starts
 * the settings from the launcher's menu. returnFrom() finishes them and hands their result to the
 * launcher, which must then show the change. ink() counts drawn pixels, so a label drawn with and
 * without its background can be compared.
 */
package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The settings screen and the launcher applying them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void settingsShowTheirSummariesAndTheDefaultPageListFollowsThePageCount() {
        // setup() runs the activity through create, start and resume.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // Each top-level preference needs a summary; its key names the one that lacks it.
            assertNotNull(screen.getPreference(i).getKey(), screen.getPreference(i).getSummary());
        }
        ListPreference count = (ListPreference) settings.findPreference("num_workspaces");
        ListPreference page = (ListPreference) settings.findPreference("default_workspace");
        // Defaults are five pages with the default page index 2, so the summaries show 5 and 3.
        assertEquals("Set the workspace count (5)", count.getSummary());
        assertEquals("Set the default workspace (3)", page.getSummary());
        assertEquals(5, page.getEntries().length);

        // Values are zero-based: "4" is shown as page 5.
        choose(page, "4");
        assertEquals("Set the default workspace (5)", page.getSummary());
        // Three pages leave three list entries; the old value 4 no longer fits, and the test
        // expects "1", shown as page 2.
        choose(count, "3");
        assertEquals("Set the workspace count (3)", count.getSummary());
        assertEquals("[Workspace 1, Workspace 2, Workspace 3]",
                java.util.Arrays.toString(page.getEntries()));
        assertEquals("1", page.getValue());
        assertEquals("Set the default workspace (2)", page.getSummary());
        ListPreference dock = (ListPreference) settings.findPreference("dockbar_style");
        choose(dock, "3");
        assertEquals("Blue", dock.getSummary());
        // Stored as an int in its own preferences file named dockbar_style, not as the list's
        // string.
        assertEquals(3, settings.getSharedPreferences("dockbar_style", 0).getInt("dockbar_style", 1));

        settings.onBackPressed();
        // Back finishes the settings with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void fewerPagesLoseTheirRowsAndTheIndicatorAndLabelBackgroundsGo() {
        Home.installApp("com.example.mail", "Mail");
        // Mail is placed on pages 1, 3 and 4.
        Home.placeApp("com.example.mail", 1, 1, 1);
        Home.placeApp("com.example.mail", 3, 0, 0);
        Home.placeApp("com.example.mail", 4, 2, 2);
        ActivityController<Launcher> controller = Home.start();
        Launcher launcher = controller.get();
        WorkspaceViewPager pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
        View mail = Home.childAt((WorkspaceView) pager.getChildAt(1), 1, 1);
        // Measured while labels still draw their background.
        int inkWithBackground = ink(mail);

        SettingsActivity settings = openSettings(launcher);
        // Three pages drop pages 3 and 4, so only the page 1 row should remain.
        choose((ListPreference) settings.findPreference("num_workspaces"), "3");
        choose((ListPreference) settings.findPreference("default_workspace"), "0");
        choose((ListPreference) settings.findPreference("home_action"), "show_default");
        // home_action is stored in its own preferences file named home_action.
        assertEquals("show_default", settings.getSharedPreferences("home_action", 0)
                .getString("home_action", null));
        uncheck(settings, "enable_workspace_indicator");
        uncheck(settings, "enable_text_background");
        returnFrom(settings, launcher);

        assertEquals(3, pager.getChildCount());
        assertEquals(0, pager.getCurrentScreen());
        // The rows for the removed pages are deleted from the provider.
        assertEquals(1, Home.rows(LauncherProvider.WORKSPACE_URI, null).size());
        assertEquals(View.GONE, launcher.findViewById(R.id.page_indicator).getVisibility());
        // Without the label background the same icon draws fewer pixels.
        assertTrue(ink(mail) < inkWithBackground);
        pager.snapToPage(2);
        // With show_default, Home returns from page 2 to the new default 0.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, pager.getCurrentScreen());
    }

    @Test
    public void dockStyleChangesTheHotseatIconsAndThePageIndicator() {
        // xhdpi here makes the resource loaded below the same density the button uses.
        RuntimeEnvironment.setQualifiers("xhdpi");
        Launcher launcher = Home.start().get();
        SettingsActivity settings = openSettings(launcher);
        choose((ListPreference) settings.findPreference("dockbar_style"), "3");
        returnFrom(settings, launcher);

        HotseatButton phone = (HotseatButton) launcher.findViewById(R.id.btn_phone);
        Bitmap blue = ((BitmapDrawable) launcher.getResources()
                .getDrawable(R.drawable.ic_launcher_phone_blue)).getBitmap();
        // sameAs compares pixels, so the button must show the blue phone icon.
        assertTrue(((BitmapDrawable) phone.getDrawable()).getBitmap().sameAs(blue));
        View indicator = launcher.findViewById(R.id.page_indicator);
        Bitmap drawn = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(),
                Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(drawn));
        boolean blueDot = false;
        boolean topCut = false;
        // A blue pixel on the middle row is a dot; a blue pixel on the top row would mean a dot is
        // cut off.
        for (int x = 0; x < drawn.getWidth(); x++) {
            blueDot |= drawn.getPixel(x, drawn.getHeight() / 2) == Color.parseColor("#2D7FD7");
            topCut |= drawn.getPixel(x, 0) == Color.parseColor("#2D7FD7");
        }
        assertTrue("the blue dots style", blueDot);
        assertFalse("the dots drawn whole", topCut);
    }

    private static SettingsActivity openSettings(Launcher launcher) {
        shadowOf(launcher).clickMenuItem(R.id.settings);
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        // Built from the intent the launcher started, so the settings receive the same extras.
        return Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
    }

    /** Back from the settings, and their result handed to the Launcher. */
    private static void returnFrom(SettingsActivity settings, Launcher launcher) {
        settings.onBackPressed();
        // Hands back the settings' own result code and intent with request code 1.
        shadowOf(launcher).callOnActivityResult(1, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        Home.idle(500);
    }

    /** What the list dialog does with the entry a user picks. */
    private static void choose(ListPreference preference, String value) {
        // setValue does not call the change listener, so accepts() runs it first and a refusal
        // keeps the old value.
        if (accepts(preference, value)) {
            preference.setValue(value);
        }
    }

    private static void uncheck(SettingsActivity settings, String key) {
        CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
        if (accepts(box, false)) {
            box.setChecked(false);
        }
    }

    private static boolean accepts(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener =
                preference.getOnPreferenceChangeListener();
        // With no listener, every value is accepted.
        return listener == null || listener.onPreferenceChange(preference, value);
    }

    /** How many pixels the view draws. */
    private static int ink(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int ink = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // A pixel counts when its alpha is above zero.
                ink += Color.alpha(bitmap.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return ink;
    }
}
