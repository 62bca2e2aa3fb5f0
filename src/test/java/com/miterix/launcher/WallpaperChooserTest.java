/*
 * Builds WallpaperChooser and checks that set does nothing before the activity has resumed. Once
 * it shows, the gallery must list 11 wallpapers. Picking the third shows its preview in the
 * flipper. Then set applies its full-size resource and finishes with RESULT_OK.
 */
package com.miterix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The wallpaper chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperChooserTest {

    @Test
    public void selectedWallpaperIsPreviewedAndSetAndNothingSelectedSetsNothing() {
        // Only created, not started or resumed, so nothing is selected yet.
        ActivityController<WallpaperChooser> controller =
                Robolectric.buildActivity(WallpaperChooser.class).create();
        WallpaperChooser chooser = controller.get();
        chooser.findViewById(R.id.setwallpaper).performClick();
        // Set with nothing selected must not finish the activity.
        assertFalse(chooser.isFinishing());

        controller.start().resume().visible();
        Home.idle(500);
        Gallery gallery = (Gallery) chooser.findViewById(R.id.container);
        // Index 2 is the canyon entry, with a thumbnail resource separate from the full image.
        assertEquals(11, gallery.getAdapter().getCount());
        WallpaperItem canyon = (WallpaperItem) gallery.getAdapter().getItem(2);
        assertEquals("wallpaper_canyon", canyon.name);
        assertEquals(R.drawable.wallpaper_canyon_small, canyon.resourceIdThumbnail);

        // A Gallery holds views only for visible items, so the child index is the position minus
        // the first visible position.
        gallery.performItemClick(gallery.getChildAt(2 - gallery.getFirstVisiblePosition()), 2, 2);
        Home.idle(500);
        ImageView preview = (ImageView) ((ViewFlipper) chooser.findViewById(R.id.flipper))
                .getCurrentView();
        // The preview's top-left pixel has the canyon colour, so the flipper shows the picked
        // image.
        assertEquals(Color.parseColor("#BF360C"),
                ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0));
        chooser.findViewById(R.id.setwallpaper).performClick();

        // The full-size canyon drawable is set, not its _small thumbnail.
        assertTrue(WallpaperManager.getInstance(chooser)
                .hasResourceWallpaper(R.drawable.wallpaper_canyon));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
    }
}
