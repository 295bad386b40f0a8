// Stand-in for the APK-expansion downloader library's DownloadProgressInfo: bytes done out of the
// bytes to download (the stand-in service never gets to send one: its licence check refuses).
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
