package android.app.wallpaper;

/**
 * Stand-in for the SDK 36 class that Robolectric's ShadowWallpaperManager names in its method
 * signatures. The SDK 35 runtime has no such class (its SDK 36 jar needs Java 21), so without this
 * WallpaperManager cannot even be loaded. Nothing calls it: the launcher's wallpaper calls are
 * SDK 35 ones.
 */
public final class WallpaperDescription {
}
