package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragDropTest {

    @Test
    public void appDraggedOutOfAllAppsLandsOnTheCell() {
        Home.installApp("com.example.mail", "Mail");
        Home.installApp("com.example.maps", "Maps");
        Launcher launcher = Home.start().get();
        launcher.findViewById(R.id.btn_allapps).performClick();
        Home.idle(500);
        ViewGroup grid = (ViewGroup) ((ViewGroup) launcher.findViewById(R.id.apps_pager)).getChildAt(0);
        System.out.println("grid children " + grid.getChildCount() + " " + grid.getWidth() + "x" + grid.getHeight());
        View maps = grid.getChildAt(1);
        Home.drag(maps, 200, 136);
        System.out.println(Home.rows(LauncherProvider.WORKSPACE_URI, null));
    }
}
