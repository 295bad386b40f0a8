// Stand-in for the APK-expansion downloader library's DownloaderClientMarshaller: starts the
// downloader service, and gives the client its end of the conversation with it.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    /** Service to client: the download's state changed (arg1). */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /**
     * Starts the service unless the files are known to be there. No licence has ever answered
     * here, so nothing is known: the service is started and 1 (licence check required) returned.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.startService(new Intent(context, serviceClass));
        return 1;
    }

    /** The client's end: binds to the service and hands the client what the service sends. */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) client.onDownloadStateChanged(msg.arg1);
                }
            });
            private boolean mBound;
            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (service != null) client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() { return mMessenger; }

            @Override
            public void connect(Context c) {
                if (!mBound) mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) c.unbindService(mConnection);
                mBound = false;
            }
        };
    }
}
