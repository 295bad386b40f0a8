// Stand-in for the APK-expansion downloader library's IDownloaderService (not served by any
// registry): what a client asks of the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void setDownloadFlags(int flags);

    /** Registers the client's messenger; the service answers with its current state. */
    void onClientUpdated(Messenger clientMessenger);
}
