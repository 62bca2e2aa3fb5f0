/*
 * Places two apps on page 2, starts the launcher, then switches to landscape and back to portrait.
 * After each switch it checks that the pages, items and hotseat survive and that the layout fits
 * the new orientation. In landscape it also checks that broadcast receivers are not doubled and
 * that taps, an app install and a drag still work. The launcher reference obtained before rotating
 * is kept throughout, and the results are asserted through it.
 */
package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Turning the phone. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {

    @Test
    public void rotatedLauncherKeepsItsPagesItemsAndHotseatAndStillTakesTapsAndDrags() {
        Home.installApp("com.example.mail", "Mail");
        Home.installApp("com.example.maps", "Maps");
        // Arguments are package, page and cell x, y; the test later finds Mail at 1,1 and Maps at
        // 3,3 on page 2.
        Home.placeApp("com.example.mail", 2, 1, 1);
        Home.placeApp("com.example.maps", 2, 3, 3);
        ActivityController<Launcher> controller = Home.start();
        Launcher launcher = controller.get();

        // "+land" adds the landscape qualifier, and configurationChange applies it to the running
        // activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Home.idle(1000);

        WorkspaceViewPager pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
        View hotseat = launcher.findViewById(R.id.hotseatbar);
        assertEquals(5, pager.getChildCount());
        // The page count and the shown page index 2 survive the rotation.
        assertEquals(2, pager.getCurrentScreen());
        assertEquals(5, ((ViewGroup) launcher.findViewById(R.id.hotseatpanel)).getChildCount());
        assertTrue("pager beside the hotseat", pager.getRight() <= hotseat.getLeft());
        // In landscape the pager and the hotseat bar together take the whole drag layer width.
        assertEquals(pager.getWidth() + hotseat.getWidth(),
                launcher.findViewById(R.id.draglayer).getWidth());
        WorkspaceView page = launcher.getCurrentWorkspace();
        // Integer division: each cell is a quarter of the pager's width and height, a 4 by 4 grid.
        assertEquals(pager.getWidth() / 4, page.getCellWidth());
        assertEquals(pager.getHeight() / 4, page.getCellHeight());
        // Cell 3,3 is the last one, so the Maps icon must still fit inside the page.
        View maps = Home.childAt(page, 3, 3);
        assertTrue("whole on the page", maps.getRight() <= page.getWidth()
                && maps.getBottom() <= page.getHeight());
        // Exactly one matching receiver each, so none is registered twice after the change.
        assertEquals(1, receivers(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertEquals(1, receivers(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.mail"))));

        Home.tap(DragDropTest.allAppsItem(launcher, "Maps"));
        AllAppsTest.assertLaunched(launcher,
                new ComponentName("com.example.maps", "com.example.maps.Main"));
        Home.installApp("com.example.bank", "Bank");
        AllAppsTest.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.bank");
        // After the added-package broadcast, the list on all-apps page 0 includes Bank, sorted by
        // label.
        assertEquals("[Bank, Mail, Maps]", AllAppsTest.labels(launcher, 0).toString());
        // Back closes all apps so the taps below reach the workspace.
        launcher.onBackPressed();
        Home.idle(500);

        View mail = Home.childAt(page, 1, 1);
        Home.tap(mail);
        AllAppsTest.assertLaunched(launcher,
                new ComponentName("com.example.mail", "com.example.mail.Main"));
        // Screen coordinates of cell 2,2, the drop point for the drag.
        int[] cell = Home.cell(launcher, 2, 2);
        Home.drag(mail, cell[0], cell[1]);
        assertTrue(Home.childAt(launcher.getCurrentWorkspace(), 2, 2) instanceof IconTextView);

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        Home.idle(1000);
        // Looked up again after the change rather than reusing the landscape reference.
        pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
        assertTrue("pager above the hotseat",
                pager.getBottom() <= launcher.findViewById(R.id.hotseatbar).getTop());
        // The dropped icon stays at 2,2 after turning back.
        assertTrue(Home.childAt(launcher.getCurrentWorkspace(), 2, 2) instanceof IconTextView);
    }

    private static int receivers(Intent intent) {
        // Counts receivers registered on the application that match the intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent).size();
    }
}
