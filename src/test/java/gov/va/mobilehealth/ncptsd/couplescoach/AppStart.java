package gov.va.mobilehealth.ncptsd.couplescoach;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The app's start as a phone does it: the system creates every provider the manifest declares (highest
 * initOrder first) before the first screen. Robolectric starts none by itself. Firebase's provider sets up
 * the default FirebaseApp from the app's configuration, Picasso's gives Picasso its context.
 */
public final class AppStart {
    private AppStart() {
    }

    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each start on a phone is a new process: no FirebaseApp is left from an earlier start
        for (FirebaseApp earlier : FirebaseApp.getApps(app)) {
            if (earlier.getApplicationContext() != app) earlier.delete();
        }
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo p : providers) {
            ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(p.authority);
            if (client == null) throw new IllegalStateException("provider not started: " + p.name);
            client.close();
        }
    }
}
