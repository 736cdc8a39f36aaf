/*
 * Base class for app tests under Robolectric. Each test gets a fresh VendorServer, set as the
 * proxy before the test and stopped after it. Helpers start MainActivity, reach its WebView and
 * script bridge, and wait for background HTTP work and started activities. Waiting runs the main
 * looper between checks, so callbacks posted from other threads are seen.
 */
package com.valvatra.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.valvatra.app.activity.MainActivity;
import com.valvatra.app.client.JavaScriptObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import vendor.VendorServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from its start under Robolectric, its HTTP going to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    protected VendorServer server;
    protected MainActivity activity;
    protected WebView webView;
    protected ShadowWebView web;

    @Before
    public void startServer() throws Exception {
        server = new VendorServer();
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts MainActivity as the launcher does and lets the update check answer. */
    protected void launch() {
        // setup takes the activity through create, start and resume, so it is on screen before its
        // views are looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_wvView);
        web = shadowOf(webView);
        settle();
    }

    protected JavaScriptObject page() {
        // Returns null if nothing was registered under MQModel.
        return (JavaScriptObject) web.getJavascriptInterface("MQModel");
    }

    protected String lastUrl() {
        return web.getLastLoadedUrl();
    }

    /** Waits until no request is under way, then runs what they handed to the main thread. */
    protected static void settle() {
        // A request counts as under way while any live thread is named xutils-http. The final idle
        // after that runs the callbacks it posted.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("xutils-http")));
    }

    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // The looper is idled before every check, so work posted to the main thread can make the
        // condition true. The 10 second limit fails the test instead of letting it hang.
        for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs anything posted between the last idle and the check that passed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity that the app starts with this action or class. */
    protected Intent started(String actionOrClass) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the started-activity queue until a match is found. Non-matching intents are
            // consumed and are lost to later calls.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (actionOrClass.equals(i.getAction()) || i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static void install(String appPackage) {
        PackageInfo info = new PackageInfo();
        info.packageName = appPackage;
        // Makes the package manager report the package as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
