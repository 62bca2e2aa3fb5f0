package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J20. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {

    @Test
    public void rotatedLauncherKeepsItsPagesItemsAndHotseatAndStillTakesTapsAndDrags() {
        Home.installApp("com.example.mail", "Mail");
        Home.placeApp("com.example.mail", 2, 1, 1);
        ActivityController<Launcher> controller = Home.start();
        Launcher launcher = controller.get();

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Home.idle(1000);

        WorkspaceViewPager pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
        View hotseat = launcher.findViewById(R.id.hotseatbar);
        assertEquals(5, pager.getChildCount());
        assertEquals(2, pager.getCurrentScreen());
        assertEquals(5, ((ViewGroup) launcher.findViewById(R.id.hotseatpanel)).getChildCount());
        assertTrue("pager beside the hotseat", pager.getRight() <= hotseat.getLeft());
        assertEquals(pager.getWidth() + hotseat.getWidth(),
                launcher.findViewById(R.id.draglayer).getWidth());
        View mail = Home.childAt(launcher.getCurrentWorkspace(), 1, 1);
        Home.tap(mail);
        AllAppsTest.assertLaunched(launcher,
                new ComponentName("com.example.mail", "com.example.mail.Main"));
        int[] cell = Home.cell(launcher, 2, 2);
        Home.drag(mail, cell[0], cell[1]);
        assertTrue(Home.childAt(launcher.getCurrentWorkspace(), 2, 2) instanceof IconTextView);

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        Home.idle(1000);
        pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
        assertTrue("pager above the hotseat",
                pager.getBottom() <= launcher.findViewById(R.id.hotseatbar).getTop());
        assertTrue(Home.childAt(launcher.getCurrentWorkspace(), 2, 2) instanceof IconTextView);
    }
}
