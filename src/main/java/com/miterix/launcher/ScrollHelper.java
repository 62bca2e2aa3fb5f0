package com.miterix.launcher;

/**
 * Remembers the page that a restored workspace pager shows.
 */
public class ScrollHelper {
    /**
     * Static, so one value is shared by the whole process and it starts at 0.
     */
    private static int sCurrentScreen;

    public static void setCurrentScreen(int screen) {
        sCurrentScreen = screen;
    }
}
