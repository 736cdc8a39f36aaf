/*
 * Pays through WeChat in two steps. orderPay signs the order fields and posts them as XML to the
 * order address. On a prepay_id, pay2WX signs a client request and hands it to the WeChat API.
 * Every failure ends in payOver, which sends a local broadcast carrying a JSON result.
 */
package com.valvatra.app.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valvatra.app.R;
import com.valvatra.app.bean.WXPayItem;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 微信支付：统一下单，调起支付；失败经"com.wxpay.over"广播告知网页
 */
public class WXPayOrderUtil {

    /**
     * Reads flat <name>value</name> pairs, with or without a CDATA wrapper. The backreference
     * makes the closing tag match the opening one. Elements that have attributes or hold other
     * elements are not matched.
     */
    private static final Pattern XML_FIELD = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[)?([^<]*?)(?:]]>)?</\\1>");

    private final Context mContext;

    public WXPayOrderUtil(Context context) {
        this.mContext = context;
    }

    //统一下单，取得prepay_id后调起支付
    public void orderPay(WXPayItem item) {
        // A TreeMap keeps the fields in name order, which sign relies on.
        Map<String, String> order = new TreeMap<>();
        order.put("appid", item.appid);
        order.put("body", item.body);
        order.put("mch_id", item.mch_id);
        order.put("nonce_str", nonce());
        order.put("notify_url", item.notify_url);
        order.put("out_trade_no", item.out_trade_no);
        order.put("total_fee", item.total_fee);
        order.put("trade_type", "APP");
        // sign is computed before it is added, so it isn't part of its own signature. The TreeMap
        // still places it among the other fields in the XML.
        order.put("sign", sign(order, item.key));
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> field : order.entrySet()) {
            xml.append('<').append(field.getKey()).append("><![CDATA[").append(field.getValue())
                    .append("]]></").append(field.getKey()).append('>');
        }
        xml.append("</xml>");
        RequestParams params = new RequestParams();
        params.setContentType("text/xml");
        params.setBodyEntity(new StringEntity(xml.toString(), "UTF-8"));
        new HttpUtils().send(HttpRequest.HttpMethod.POST, mContext.getString(R.string.wx_order_url), params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Map<String, String> answer = new HashMap<>();
                        Matcher m = XML_FIELD.matcher(responseInfo.result);
                        // Every matched field goes into answer, and a repeated name keeps its last
                        // value.
                        while (m.find()) {
                            answer.put(m.group(1), m.group(2));
                        }
                        String prepayId = answer.get("prepay_id");
                        if (TextUtils.isEmpty(prepayId)) {
                            // Without a prepay_id, err_code_des is preferred over return_msg as
                            // the message.
                            payOver(answer.containsKey("err_code_des") ? answer.get("err_code_des") : answer.get("return_msg"));
                        } else {
                            pay2WX(prepayId);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Network or HTTP failures end the same way, with a fixed message.
                        payOver("统一下单失败");
                    }
                });
    }

    //调起微信支付
    public void pay2WX(String prepayId) {
        String appId = mContext.getString(R.string.app_id);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = mContext.getString(R.string.mchid);
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = nonce();
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The client signature covers exactly these six fields, under these lower-case names and
        // sorted, rather than the PayReq field names.
        Map<String, String> fields = new TreeMap<>();
        fields.put("appid", req.appId);
        fields.put("noncestr", req.nonceStr);
        fields.put("package", req.packageValue);
        fields.put("partnerid", req.partnerId);
        fields.put("prepayid", req.prepayId);
        fields.put("timestamp", req.timeStamp);
        // This request is signed with the key from resources, whereas orderPay signs with the
        // item's key.
        req.sign = sign(fields, mContext.getString(R.string.key));
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, appId, true);
        api.registerApp(appId);
        // If sendReq returns false, the failure is reported at once. A successful send reports
        // nothing here.
        if (!api.sendReq(req)) {
            payOver("调起微信支付失败");
        }
    }

    private void payOver(String msg) {
        Intent intent = new Intent("com.wxpay.over");
        // The broadcast always carries result false and resultCode 1. quote escapes the message so
        // the msg extra stays valid JSON.
        intent.putExtra("result", false);
        intent.putExtra("msg", "{\"resultCode\": \"1\",\"resultMsg\": " + JSONObject.quote(msg) + "}");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private static String nonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    //按参数名排序拼接"k=v&...&key=密钥"，取MD5大写
    private static String sign(Map<String, String> sorted, String key) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> field : sorted.entrySet()) {
            // For appid=a, body=b and key k, the hashed string is appid=a&body=b&key=k. A null
            // value is appended as the text null.
            s.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        s.append("key=").append(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.toString().getBytes("UTF-8"))) {
                // Two upper-case hex digits per byte give 32 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // The Java platform must provide MD5 and UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
