/*
 * Test helpers that bring the Robolectric app up and wind it down the way one device process
 * would. startProviders runs before any activity of a test is built. It drops FirebaseApp
 * instances left on an earlier test's Application, then acquires each manifest provider in
 * descending initOrder so that its onCreate runs. finishBackgroundWork runs after the test and
 * polls the static AsyncTask pool until it stays idle. The order is start, then the test, then
 * finish.
 */
package gov.va.mobilehealth.ncptsd.couplescoach;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's start as a phone does it: the system creates every provider the manifest declares (highest
 * initOrder first) before the first screen. Robolectric starts none by itself. Firebase's provider sets up
 * the default FirebaseApp from the app's configuration, Picasso's gives Picasso its context. At a test's end,
 * the app's background tasks finish before the next test's start.
 */
public final class AppStart {
    private AppStart() {
    }

    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each start on a phone is a new process: no FirebaseApp is left from an earlier start
        for (FirebaseApp earlier : FirebaseApp.getApps(app)) {
            // Instances bound to this test's Application are kept. Only those from another
            // Application go, so the provider below can set up the default instance against the
            // current app.
            if (earlier.getApplicationContext() != app) earlier.delete();
        }
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Descending initOrder: orders 100, 0 and 50 are started as 100, 50, 0. Equal orders keep
        // their manifest order, since Arrays.sort on objects is stable.
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo p : providers) {
            // Acquiring a client makes Robolectric create the provider and run its onCreate. A
            // null client means nothing answers that authority, and the start fails loudly.
            ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(p.authority);
            if (client == null) throw new IllegalStateException("provider not started: " + p.name);
            // The client was only needed to trigger creation, so it is released at once.
            client.close();
        }
    }

    /**
     * At a test's end: the app's background tasks (AsyncTask's pool) run to their end while the test's app
     * still stands. A task left running posts its result to the main thread during the next test's start,
     * where Robolectric runs it before that test's app exists (a dialog it opens then fails that test).
     */
    public static void finishBackgroundWork() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Twice in a row: a task the serial executor hands on is counted only once its thread runs it
        for (int quiet = 0, i = 0; quiet < 2 && i < 400; i++) {
            // quiet counts consecutive idle polls and drops to 0 on any busy one. The loop ends
            // after two idle polls in a row, or after 400 polls of 25 ms (about 10 s), and returns
            // without error on timeout.
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(25);
        }
    }
}
