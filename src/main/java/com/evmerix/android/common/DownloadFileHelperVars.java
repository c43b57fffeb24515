/*
 * Holds download state in static fields, so every part of the app sees the same values. resetVars
 * is an instance method, but it clears these shared fields and sets the folder to an empty string,
 * not null.
 */
package com.evmerix.android.common;

public class DownloadFileHelperVars {
    public static boolean isCurrentlyDownloading = false;
    public static boolean isDownloadCanceled = false;
    public static boolean isDownloaded = false;

    public static String lastDownloadDirectory;

    public void resetVars() {
        isCurrentlyDownloading = false;
        isDownloadCanceled = false;
        isDownloaded = false;
        lastDownloadDirectory = "";
    }
}
