// Stand-in for the APK-expansion downloader library's DownloaderServiceMarshaller: the client's way
// to the downloader service, each call sent as a message to the service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    /** Client to service: here is my messenger (replyTo), tell me your state. */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    /** Client to service: the download flags (arg1). */
    public static final int MSG_REQUEST_DOWNLOAD_FLAGS = 2;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            @Override
            public void setDownloadFlags(int flags) {
                send(Message.obtain(null, MSG_REQUEST_DOWNLOAD_FLAGS, flags, 0));
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.replyTo = clientMessenger;
                send(msg);
            }

            private void send(Message msg) {
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    // The service is gone; the client connects again to reach a new one.
                }
            }
        };
    }
}
