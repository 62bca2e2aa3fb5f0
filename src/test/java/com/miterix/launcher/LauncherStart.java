package com.miterix.launcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.FileOutputStream;

/**
 * Starts the launcher the way a phone does, with Robolectric standing in for the device: a few
 * apps are installed, Launcher is created as the HOME activity, and what its home screen shows is
 * printed and drawn to target/home.png. Run it with the start command of the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        // Without real draw traversals, screen.draw would leave the bitmap unpainted.
        ShadowView.setUseRealDrawTraversals(true);
        Home.installApp("com.example.mail", "Mail");
        Home.installApp("com.example.maps", "Maps");
        Home.installApp("com.example.clock", "Clock");
        Home.installApp("com.example.camera", "Camera");
        // setup() runs create, start, resume and visible, so the views are laid out before they
        // are measured and drawn.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // drawn before the page indicator's bar fades, as it does 1.5 s after a page shows
        Home.idle(200);

        WorkspaceViewPager pager = (WorkspaceViewPager) launcher.findViewById(R.id.workspace);
        // Screens are counted from 0, so one is added for display.
        System.out.println("Home screen: " + pager.getChildCount() + " pages, page "
                + (pager.getCurrentScreen() + 1) + " shown");
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            System.out.println("  page " + (i + 1) + ": " + page.getChildCount() + " items");
        }
        ViewGroup hotseat = (ViewGroup) launcher.findViewById(R.id.hotseatpanel);
        StringBuilder buttons = new StringBuilder();
        for (int i = 0; i < hotseat.getChildCount(); i++) {
            HotseatButton button = (HotseatButton) hotseat.getChildAt(i);
            Intent intent = button.getIntent();
            // A button without an intent is the all-apps button. Others show their component's
            // class, or their action and data.
            buttons.append(i == 0 ? "" : ", ").append(intent == null ? "all apps"
                    : intent.getComponent() != null ? intent.getComponent().getClassName()
                    : intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
        }
        System.out.println("Hotseat: " + buttons);
        System.out.println("Page indicator shown: "
                + (launcher.findViewById(R.id.page_indicator).getVisibility() == View.VISIBLE));

        View screen = launcher.getWindow().getDecorView();
        // The decor view has a size only after setup(); createBitmap throws on a width or height
        // of 0.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Filled first so areas the views leave transparent come out opaque in the PNG.
        picture.eraseColor(0xFF263238);
        screen.draw(new Canvas(picture));
        // The target directory must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/home.png");
    }
}
