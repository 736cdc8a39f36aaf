/*
 * Drives the page's WeChat sign-in and pay calls. Each result is read back as JSON from the
 * `javascript:<callback>(...)` URL that the app loads into the page. Sign-in answers come from the
 * user info set with `UMShareAPI.answerWith`; that info is static, so it is cleared after every
 * test. Pay requests never reach WeChat: the WXAPI's `sendReq` answers false, so every pay path
 * ends in a failure message. Order data is first placed as a unified order on the test server. A
 * separate test checks that both platform callback activities are declared in the manifest and
 * stay open once started.
 */
package com.valvatra.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.umeng.socialize.UMShareAPI;
import com.valvatra.app.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WeChatTest extends AppHost {

    @After
    public void signInAnswersNothing() {
        UMShareAPI.answerWith(null);
    }

    /** The JSON that the app handed to the page's callback. */
    private JSONObject callback(String name) throws Exception {
        String url = lastUrl();
        assertTrue(url, url.startsWith("javascript:" + name + "("));
        return new JSONObject(url.substring(name.length() + 12, url.lastIndexOf(')')));
    }

    @Test
    public void thePlatformsCallbackScreensAreRegisteredAndStart() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(WXEntryActivity.class, WBShareActivity.class)) {
            // `getActivityInfo` throws NameNotFoundException when the manifest does not declare
            // the activity, which fails the test.
            RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), screen), 0);
            assertFalse(Robolectric.buildActivity(screen).setup().get().isFinishing());
        }
    }

    @Test
    public void loginAnswersThePageAndBackThenLoadsTheMainPage() throws Exception {
        launch();
        page().jsWeiXinLogin("onLogin");
        // Without WeChat installed, sign-in answers resultCode 2.
        assertEquals("2", callback("onLogin").getString("resultCode"));
        install("com.tencent.mm");
        page().jsWeiXinLogin("onLogin");
        // Once WeChat is installed but no user info is set, sign-in ends in an error and this
        // message.
        assertEquals("获取用户授权失败", callback("onLogin").getString("resultMsg"));

        Map<String, String> user = new HashMap<>();
        // The quotes check that the nickname is escaped well enough to survive the trip through
        // the `javascript:` URL and still parse as JSON.
        user.put("nickname", "小\"明\"");
        user.put("unionid", "u-1");
        user.put("openid", "o-1");
        UMShareAPI.answerWith(user);
        page().jsWeiXinLogin("onLogin");
        JSONObject answer = callback("onLogin");
        assertEquals("0", answer.getString("resultCode"));
        assertEquals("小\"明\"", answer.getString("nickname"));
        assertEquals("u-1", answer.getString("unionid"));
        assertEquals("o-1", answer.getString("openid"));
        // The user info has no head image, so it comes back empty.
        assertEquals("", answer.getString("headimg"));

        // Even though the page says it can go back, back loads the main page and never calls
        // `goBack`.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.main_url), lastUrl());
        assertEquals(0, web.getGoBackInvocations());
    }

    @Test
    public void payWithAPrepayIdAsksWeChatWhoseRefusalReachesTheCallback() throws Exception {
        launch();
        // An order that already has a `prepay_id` goes straight to WeChat, which refuses here.
        page().jsWeiXinByData("{\"prepay_id\":\"wx201612151234\"}", "onPay");
        settle();
        assertEquals("调起微信支付失败", callback("onPay").getString("resultMsg"));
        //a broadcast that any other app may send does not reach the page
        activity.sendBroadcast(new Intent("com.wxpay.over").putExtra("msg", "{\"resultCode\": \"0\"}"));
        settle();
        assertEquals("调起微信支付失败", callback("onPay").getString("resultMsg"));
    }

    @Test
    public void payWithOrderDataPlacesASignedUnifiedOrderFirst() throws Exception {
        launch();
        // The `%s` takes `total_fee`: "1" places a valid order, "abc" is rejected before any pay
        // request.
        String order = "{\"body\":\"测试商品\",\"notify_url\":\"http://www.shop-home.example/notify\",\"out_trade_no\":\"T1001\",\"total_fee\":\"%s\"}";
        page().jsWeiXinByData(String.format(order, "1"), "onPay");
        settle();
        // Exactly one unified order reaches the server; its appid and mch_id come from the app's
        // resources, not from the page's JSON.
        assertEquals(1, server.orders.size());
        Map<String, String> placed = server.orders.get(0);
        assertEquals("测试商品", placed.get("body"));
        assertEquals("T1001", placed.get("out_trade_no"));
        assertEquals(activity.getString(R.string.app_id), placed.get("appid"));
        assertEquals(activity.getString(R.string.mchid), placed.get("mch_id"));
        assertEquals("调起微信支付失败", callback("onPay").getString("resultMsg"));

        page().jsWeiXinByData(String.format(order, "abc"), "onPay");
        settle();
        assertEquals("total_fee must be a whole number of fen", callback("onPay").getString("resultMsg"));

        // JSON that has neither a `prepay_id` nor order fields ends in the `prepay_id` error.
        page().jsWeiXinByData("{\"retcode\":1}", "onPay");
        settle();
        assertEquals("获取prepay_id出错！", callback("onPay").getString("resultMsg"));
    }
}
