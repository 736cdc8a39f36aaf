/*
 * Exposes methods to page JavaScript in a WebView. jsWeiXinByData handles payment: it either pays
 * with a prepay_id from the page or builds a WXPayItem for WXPayOrderUtil to place an order, and
 * it reports failure through a local broadcast with the action com.wxpay.over. Login, sharing and
 * photo selection are forwarded to the JsCallBack given to the constructor and are dropped when
 * that callback is null.
 */
package com.valvatra.app.client;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valvatra.app.R;
import com.valvatra.app.bean.WXPayItem;
import com.valvatra.app.util.WXPayOrderUtil;
import com.umeng.socialize.UMShareAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptObject {


    private Context mContext;
    private WebView mWebView;
    private UMShareAPI mShareAPI;
    private JsCallBack jsCallBack;
    public boolean hasWeixin = true;

    public JavaScriptObject(Context context, WebView webView, UMShareAPI api, JsCallBack jsCallBack) {
        super();
        this.mContext = context;
        this.mWebView = webView;
        this.mShareAPI = api;
        this.jsCallBack = jsCallBack;
    }



    /**
     * data is a JSON string from the page, and methName travels in the broadcasts for the receiver
     * to use.
     */
    @JavascriptInterface
    public void jsWeiXinByData(String data, String methName) {
        String prepay_id = null;
        WXPayOrderUtil wxPayOrderUtil = new WXPayOrderUtil(mContext);
        // A result=true broadcast goes out before the data is parsed, so receivers get it even
        // when a failure broadcast follows later.
        Intent intent = new Intent("com.wxpay.over");
        intent.putExtra("result", true);
        intent.putExtra("method", methName);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        try {
            JSONObject json = new JSONObject(data);
            // A retcode key marks an error response and leaves prepay_id null; a missing prepay_id
            // throws and is only logged.
            if (json == null || json.has("retcode")) {
                prepay_id = null;
            } else {
                prepay_id = json.getString("prepay_id");
            }
        } catch (JSONException e) {
            Log.e("excep", "has not prepay_id");
        }
        // Only ids starting with wx or WX are paid directly; anything else falls back to placing
        // an order from the JSON fields.
        if (!TextUtils.isEmpty(prepay_id) && (prepay_id.startsWith("wx") || prepay_id.startsWith("WX"))) {
            wxPayOrderUtil.pay2WX(prepay_id);
        } else {
            try {
                JSONObject json = new JSONObject(data);
                if (json == null || json.has("retcode")) {
                } else {
                    // appid, mch_id and key come from app resources. body, notify_url,
                    // out_trade_no and total_fee must all be in the JSON, or the JSONException
                    // skips the order.
                    WXPayItem item = new WXPayItem();
                    item.appid = mContext.getString(R.string.app_id);
                    item.body = json.getString("body");
                    item.mch_id = mContext.getString(R.string.mchid);
                    item.notify_url = json.getString("notify_url");
                    item.out_trade_no = json.getString("out_trade_no");
                    item.total_fee = json.getString("total_fee");
                    item.key = mContext.getString(R.string.key);
                    wxPayOrderUtil.orderPay(item);
                    // Returning here means the failure broadcast below is sent only for
                    // unparseable data, retcode responses and missing fields.
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent1 = new Intent("com.wxpay.over");
            intent1.putExtra("result", false);
            intent1.putExtra("msg", "{\"resultCode\": \"1\",\"resultMsg\": \"获取prepay_id出错！\"}");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent1);
        }

    }


    @JavascriptInterface
    public void jsWeiXinLogin(String methName) {
        if (jsCallBack!=null){
            jsCallBack.wxLogin(methName);
        }
    }





    /**
     * 分享网页
     */
    @JavascriptInterface
    public void jsShare(String title, String body, String img, String jumpUrl, String url) {
        if (jsCallBack!=null){
            jsCallBack.shareMsg(title,body,img,jumpUrl,url);
        }
    }

    @JavascriptInterface
    public void jsSelectPhoto() {
        if (jsCallBack != null) {
            jsCallBack.selectPhoto();
        }

    }




    /**
     * Implemented by the host screen. WebView calls the JavascriptInterface methods that forward
     * here on a background thread, not the UI thread.
     */
    public interface JsCallBack{
        void wxLogin(String methName);
        void shareMsg(String title, String body, String img,  String jumpUrl,String backUrl);
        void selectPhoto();
    }

}
