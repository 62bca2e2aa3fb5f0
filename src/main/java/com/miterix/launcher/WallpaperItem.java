/*
 * Holds a wallpaper's name and its thumbnail and full-size drawable resource ids.
 */
package com.miterix.launcher;

public class WallpaperItem {
	public int resourceIdThumbnail;
	public int resourceIdOriginal;
	public String name;
}
