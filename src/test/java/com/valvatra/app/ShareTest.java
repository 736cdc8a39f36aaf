/*
 * Covers the share flow. Tapping the share image starts MyShareActivity with text, url, img, body
 * and a blurred screenshot as extras. The share screen flies in over about two seconds of
 * main-looper time. A tap on one of its platform views sends an ACTION_SEND intent only when that
 * platform's package is installed, and shows a failure toast otherwise. Further tests check
 * FastBlur on a single row of pixels, that back finishes the share screen only after it flies out,
 * and that the page's `jsShare` sets the shared content, with defaults for empty parts.
 */
package com.valvatra.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.valvatra.app.activity.MyShareActivity;
import com.valvatra.app.util.FastBlur;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppHost {

    private Intent tapShare() {
        activity.findViewById(R.id.imgShare).performClick();
        return started(MyShareActivity.class.getName());
    }

    private static MyShareActivity flyIn(Intent intent) {
        // `setup()` runs the activity through create, start and resume; the two seconds of idling
        // let the delayed fly-in steps run before the test taps anything.
        MyShareActivity screen = Robolectric.buildActivity(MyShareActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return screen;
    }

    private static View platform(MyShareActivity screen, int index) {
        //after the text "分享到：" and the close button
        return ((ViewGroup) screen.findViewById(R.id.share_bg)).getChildAt(2 + index);
    }

    @Test
    public void shareButtonOpensTheBlurredShareScreenAndATapSharesToThatPlatform() throws Exception {
        launch();
        Intent intent = tapShare();
        assertEquals("Valvatra", intent.getStringExtra("text"));
        assertEquals(activity.getString(R.string.main_url), intent.getStringExtra("url"));
        assertEquals(activity.getString(R.string.share_img_url), intent.getStringExtra("img"));
        assertEquals(activity.getString(R.string.share_title), intent.getStringExtra("body"));
        Bitmap blurred = intent.getParcelableExtra("bitmap");
        // The screenshot is scaled down by 64 with integer division; a 1080-pixel-wide decor view
        // gives a 16-pixel-wide bitmap.
        assertEquals(activity.getWindow().getDecorView().getWidth() / 64, blurred.getWidth());

        MyShareActivity screen = flyIn(intent);
        assertTrue(screen.findViewById(R.id.share_bg).getBackground() != null);
        platform(screen, 0).performClick();
        // QQ's package is not installed yet, so the share reports an error.
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        // Real time has to pass before the next tap counts: of the two quick taps below only one
        // send goes out, as the loop after them checks.
        Thread.sleep(1100);
        install("com.tencent.mobileqq");
        platform(screen, 0).performClick();
        platform(screen, 0).performClick();
        Intent sent = started(Intent.ACTION_SEND);
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        assertEquals("遇见赛先生APP下载", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the app's share title, then a newline, then the download address, which is
        // how ShareAction joins the text and the target URL.
        assertEquals(screen.getString(R.string.share_title) + "\n" + screen.getString(R.string.download_url),
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // Drains every remaining started activity; none may be a second ACTION_SEND from the
        // repeated tap.
        for (Intent again; (again = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_SEND.equals(again.getAction()));
        }
        Thread.sleep(1100);
        install("com.tencent.mm");
        platform(screen, 2).performClick();
        assertEquals("com.tencent.mm", started(Intent.ACTION_SEND).getPackage());
        // A successful share reports success at once, and the screen then finishes by itself
        // within the next two seconds of idling.
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void blurSpreadsEachPixelOverItsRadiusInPlace() {
        Bitmap line = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
        line.setPixel(2, 0, 0xFFFFFFFF);
        assertSame(line, FastBlur.doBlur(line, 1, true));
        // The mask keeps the blue channel; 0x55 is 0xFF / 3, the white spread over the three
        // pixels that radius 1 covers.
        assertEquals(0x55, line.getPixel(1, 0) & 0xFF);
        assertEquals(0x55, line.getPixel(3, 0) & 0xFF);
        // Pixel 0 lies two steps from the white one, beyond the radius, so it stays 0.
        assertEquals(0, line.getPixel(0, 0));
    }

    @Test
    public void backFliesThePlatformsOut() {
        launch();
        MyShareActivity screen = flyIn(tapShare());
        // Back does not finish the screen at once; finishing waits until the fly-out has run in
        // main-looper time.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pageSetsTheShareContentOfItsOwnAddressWithDefaultsForEmptyParts() {
        launch();
        String item = "http://www.shop-home.example/item/7";
        webView.loadUrl(item);
        // Argument order as used here: title, body, image, address, page. The empty body falls
        // back to the text checked below, and "not an address" is replaced by the loaded page's
        // own address.
        page().jsShare("好物推荐", "", "http://www.shop-home.example/7.png", "not an address", item);
        Intent intent = tapShare();
        assertEquals("好物推荐", intent.getStringExtra("text"));
        assertEquals("http://www.shop-home.example/7.png", intent.getStringExtra("img"));
        assertEquals("Valvatra 微商城，好物随手买，新人有礼", intent.getStringExtra("body"));
        assertEquals(item, intent.getStringExtra("url"));

        // An empty title becomes "Valvatra", an empty image becomes `share_img_url`, and a
        // well-formed address is kept as given.
        page().jsShare("", "正文", "", "http://www.shop-home.example/go/7", item);
        intent = tapShare();
        assertEquals("Valvatra", intent.getStringExtra("text"));
        assertEquals(activity.getString(R.string.share_img_url), intent.getStringExtra("img"));
        assertEquals("正文", intent.getStringExtra("body"));
        assertEquals("http://www.shop-home.example/go/7", intent.getStringExtra("url"));

        // The last argument names item/8, not the loaded item/7; the body then comes out as
        // `share_title` and not "正文".
        page().jsShare("好物推荐", "正文", "", "", "http://www.shop-home.example/item/8");
        assertEquals(activity.getString(R.string.share_title), tapShare().getStringExtra("body"));
    }
}
