// Stand-in for the APK-expansion downloader library's DownloaderService, with the store's licence
// check it runs first: that check always refuses (no key, no store), so no download ever starts.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public class DownloaderService extends Service implements IDownloaderService {
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                onClientUpdated(msg.replyTo);
            } else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_DOWNLOAD_FLAGS) {
                setDownloadFlags(msg.arg1);
            }
        }
    });

    /**
     * The store's licence check, run before any download, and the state the download ends in: the
     * stand-in holds no key and reaches no store, so it always refuses.
     */
    private int checkLicence() {
        return IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Refused at once, so there is nothing to go on with: clients that bind are told so.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /** Nothing is ever downloaded, so the flags (e.g. over cellular) change nothing. */
    @Override
    public void setDownloadFlags(int flags) {
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        if (clientMessenger == null) return;
        try {
            clientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                    checkLicence(), 0));
        } catch (RemoteException e) {
            // The client is gone; it asks again when it comes back.
        }
    }
}
