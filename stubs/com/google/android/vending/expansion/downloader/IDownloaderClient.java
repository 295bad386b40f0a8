// Stand-in for the APK-expansion downloader library's IDownloaderClient (not served by any
// registry): what a screen that follows a download is told by the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    /** The store's licence check refused: nothing is downloaded. */
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
