/*
 * Drives the main screen end to end: splash and bridge, load progress and title, pull to refresh,
 * back navigation, block-list reports, update prompts, forced download, the first-start guide and
 * download links. Each test launches MainActivity against the local server. It then checks views,
 * the WebView shadow, dialogs, toasts and the server's records.
 */
package com.valvatra.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valvatra.app.activity.GuideActivity;
import com.valvatra.app.view.MyListener;
import com.valvatra.app.view.PullToRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppHost {

    /**
     * An ordinary page address that the block list doesn't catch.
     */
    private static final String ITEM = "http://www.shop-home.example/item/1";

    @Test
    public void startShowsTheSplashThenTheMainPageWithTheBridge() throws Exception {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(activity.getString(R.string.main_url), lastUrl());
        assertTrue(page() != null);
        Thread.sleep(3700);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void progressShowsWhileAPageLoadsAndItsTitleShows() {
        launch();
        View progress = activity.findViewById(R.id.ll_progress);
        // Progress below 100 shows the bar. At 100 the bar hides, and the received title fills the
        // title bar.
        web.getWebChromeClient().onProgressChanged(webView, 30);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 100);
        web.getWebChromeClient().onReceivedTitle(webView, "商品详情");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals("商品详情", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        // The web client drives the same bar: page start shows it, and page finish hides it.
        web.getWebViewClient().onPageStarted(webView, ITEM, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebViewClient().onPageFinished(webView, ITEM);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    /**
     * Simulates a drag from y 0 to distance, then a release. The layout moves its child by half,
     * so 300 gives 150 and 600 gives 300, measured against the 200 threshold.
     */
    private static void pull(View layout, float distance) {
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, distance, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, distance, 0));
    }

    @Test
    public void pullingDownPastTheThresholdReloadsUntilThePageHasLoaded() {
        launch();
        View layout = activity.findViewById(R.id.refresh_view);
        pull(layout, 300);
        // A 300 drag moves the view only 150, short of the threshold, so there is no reload and
        // the view springs back.
        assertFalse(web.wasClearCacheCalled());
        assertEquals(0f, webView.getTranslationY(), 0);
        pull(layout, 600);
        // A 600 drag passes the threshold. The cache is cleared, the main page loads, and the view
        // stays pinned until progress 100 ends the refresh.
        assertTrue(web.wasClearCacheCalled());
        assertEquals(activity.getString(R.string.main_url), lastUrl());
        assertTrue(webView.getTranslationY() > 0);
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(0f, webView.getTranslationY(), 0);
    }

    @Test
    public void readyListenerEndsTheRefreshAfterFiveSeconds() {
        launch();
        PullToRefreshLayout layout = activity.findViewById(R.id.refresh_view);
        // MyListener replaces the app's listener. The checks below show that it ends the refresh 5
        // seconds after the pull.
        layout.setOnRefreshListener(new MyListener());
        pull(layout, 600);
        // At 4.9 seconds the view is still pinned, and 0.1 seconds more releases it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(webView.getTranslationY() > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0f, webView.getTranslationY(), 0);
    }

    @Test
    public void backGoesBackStopsALoadingPageAndASecondBackOnTheMainPageQuits() {
        launch();
        webView.loadUrl(ITEM);
        web.setCanGoBack(true);
        web.getWebChromeClient().onProgressChanged(webView, 100);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        // At progress 40 the page counts as loading, and the back image doesn't go back, so the
        // count stays at 1.
        web.getWebChromeClient().onProgressChanged(webView, 40);
        activity.findViewById(R.id.imgBack).performClick();
        assertEquals(1, web.getGoBackInvocations());

        webView.loadUrl(activity.getString(R.string.main_url));
        activity.onBackPressed();
        // On the main page, the first back press only warns.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // Waiting past 2 seconds expires the first press, so the next back warns again. The third
        // press comes in time and finishes the activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blackListedAddressesAreRefusedAndReportedUnlessWhiteListed() throws Exception {
        launch();
        // The ordinary page and the partner host load, and only the cdn host is refused.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, ITEM));
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://partner.ads.example/p"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://cdn.ads.example/b?id=3"));
        // settle waits for the report request to finish before the server's records are read.
        settle();
        assertEquals(1, server.reports.size());
        // The report carries the host and the full address as separate fields.
        assertEquals("cdn.ads.example", server.reports.get(0).getString("interceptAddress"));
        assertEquals("http://cdn.ads.example/b?id=3", server.reports.get(0).getString("fullWebAddress"));
    }

    private JSONObject release() throws Exception {
        // The release record for this app's eid in the server's data. Tests edit it to change what
        // the update check returns.
        return server.data.getJSONObject("releases").getJSONObject(RuntimeEnvironment.getApplication().getString(R.string.eid));
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void optionalUpdateAsksAndDontRemindHoldsForThatReleaseOnly() throws Exception {
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("发现新版本1.1"));
        // Pressing the positive button stops reminders for 1.1. The next launch adds no dialog, so
        // only one has been shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // A new release with mark 3 and name 1.2 prompts again.
        release().put("androidUpdateMark", 3).put("androidVersion", "1.2");
        launch();
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("发现新版本1.2"));
    }

    @Test
    public void forcedUpdateOnWifiDownloadsAtOnceAndEndsInTheInstall() throws Exception {
        // A forced release shows no dialog off Wi-Fi. On Wi-Fi the same release downloads at once,
        // with a progress dialog.
        release().put("androidforce", 1);
        launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        launch();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The install arrives as an ACTION_VIEW intent of the package-archive type. By then the
        // progress dialog shows 100 and is closed.
        Intent install = started(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // The downloaded file must match the server's apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/vendor/www/apk/valvatra.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        // A download address the server doesn't have ends with a failure toast and the dialog
        // closed.
        release().put("androidDownload", "http://www.vendor.example/apk/missing.apk");
        launch();
        settle();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void guideShowsOnTheFirstStartOnlyAndTheAddressItReturnsLoads() throws Exception {
        launch();
        // The first start opens the guide. Here the guide is built from that intent and its start
        // button is pressed.
        Intent guideIntent = started(GuideActivity.class.getName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.guide_start).performClick();
        assertTrue(guide.isFinishing());
        webView.loadUrl(ITEM);
        // Another page is loaded first, so the result visibly brings back the main page.
        shadowOf(activity).receiveResult(guideIntent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        assertEquals(activity.getString(R.string.main_url), lastUrl());

        launch();
        // The second launch waits 1.2 seconds and starts no guide.
        Thread.sleep(1200);
        shadowOf(getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDownloadLinkOpensWithActionView() {
        launch();
        String file = "http://www.shop-home.example/files/catalogue.pdf";
        // The download listener passes the file address to an ACTION_VIEW intent instead of
        // downloading it in the WebView.
        web.getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 1024);
        assertEquals(file, started(Intent.ACTION_VIEW).getDataString());
    }
}
