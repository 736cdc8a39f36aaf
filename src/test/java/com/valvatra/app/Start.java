/*
 * The app's start. Robolectric is the app's host here: this class starts the vendor-server stand-in
 * (stubs/vendor), points the app's HTTP at it, creates MyApp and the launcher's MainActivity as the
 * manifest says, lets the start-up run (update check, splash) and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start
 */
package com.valvatra.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vendor.VendorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Carries no assertions; it only prints what the launched screen shows after start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        VendorServer server = new VendorServer();
        server.useAsProxy();
        // Asks the package manager for the manifest's launcher entry, so whatever activity the
        // manifest names is the one started.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Idles the main looper every 50 ms for 4 seconds of wall time. HTTP answers arrive on
        // other threads and are posted to the main looper later, so a single idle would miss them.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("screen: " + main.getClass().getSimpleName() + ", splash "
                + (main.findViewById(R.id.splash).isShown() ? "showing" : "hidden"));
        System.out.println("title: " + ((TextView) main.findViewById(R.id.titleTextView)).getText());
        System.out.println("page: " + shadowOf((WebView) main.findViewById(R.id.web_wvView)).getLastLoadedUrl());
        // The latest dialog may have been dismissed already, so its message is printed only while
        // it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        // `peek` leaves the started intent in the queue.
        Intent next = shadowOf(main).peekNextStartedActivity();
        if (next != null) {
            System.out.println("started over it: " + next.getComponent().getShortClassName());
        }
        server.stop();
    }
}
