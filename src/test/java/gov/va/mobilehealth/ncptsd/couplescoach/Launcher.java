/*
 * Runs the app's launcher activity under Robolectric and prints what it shows. The outer start
 * sets the backend address, then runs the nested Screen class through JUnitCore so that
 * Robolectric's runner builds its own sandbox. Failures are only printed. Screen reads the
 * launcher's name from the manifest, sets up the device, starts the providers and builds the
 * activity. It then prints the visible texts and polls up to about 4 s for the activity that gets
 * started next.
 */
package gov.va.mobilehealth.ncptsd.couplescoach;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;


import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric, as a phone
 * would, and prints what its screen shows. Not a test (surefire's default includes skip it).
 */
public class Launcher {

    /** Runs the screen under Robolectric, with the backend replacement started. */
    @Test
    public void start() throws Exception {
        // The address must be set before Screen's app starts.
        Backend.start();
        Result result = JUnitCore.runClasses(Screen.class);
        // Failures are printed rather than rethrown, so this method does not fail because of them.
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
    }

    static String launcherName() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        // Matches the first activity whose name is its first attribute and whose intent-filter
        // opens with the MAIN action. A launcher written any other way is missed, and the method
        // throws.
        Matcher m = Pattern.compile("<activity android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*"
                + "<action android:name=\"android.intent.action.MAIN\"").matcher(manifest);
        if (!m.find()) throw new IllegalStateException("no launcher activity in the manifest");
        // A leading dot marks a name relative to the app package: ".Activities.Act_splash" becomes
        // gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_splash.
        return m.group(1).startsWith(".") ? "gov.va.mobilehealth.ncptsd.couplescoach" + m.group(1) : m.group(1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public static class Screen {
        @Test
        public void start() throws Exception {
            // The device: Play services present, as on a phone
            ShadowGoogleApiAvailability playServices = Shadow.extract(GoogleApiAvailability.getInstance());
            // With SUCCESS, the shadow reports the services as available.
            playServices.setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS);
            // and a device id (ANDROID_ID), which every phone has
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            // The app's start: the system starts the providers the manifest declares
            AppStart.startProviders();

            Class<? extends Activity> cls = Class.forName(launcherName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            System.out.println("=== " + cls.getSimpleName() + " title=" + activity.getTitle());
            print(activity.getWindow().getDecorView());
            Intent next = null;
            // Up to 40 rounds of a 100 ms real sleep plus 250 ms of looper time, ending at the
            // first started intent; if none comes, "none" is printed.
            for (int i = 0; i < 40 && next == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
                next = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("=== next activity: " + (next == null || next.getComponent() == null
                    ? "none" : next.getComponent().getClassName()));
        }
    }

    /**
     * The same walk as the test's texts helper: hidden subtrees are skipped, and each non-empty
     * text is printed on one line with its view's class.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
