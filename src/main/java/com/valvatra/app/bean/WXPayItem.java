/*
 * Holds the fields of a WeChat Pay order. JavaScriptObject fills it from page JSON and app
 * resources and passes it to WXPayOrderUtil.orderPay. toString leaves out prepay_id and key.
 */
package com.valvatra.app.bean;

public class WXPayItem {
    @Override
    public String toString() {
        return "WXPayItem{" +
                "appid='" + appid + '\'' +
                ", body='" + body + '\'' +
                ", mch_id='" + mch_id + '\'' +
                ", notify_url='" + notify_url + '\'' +
                ", out_trade_no='" + out_trade_no + '\'' +
                ", total_fee='" + total_fee + '\'' +
                '}';
    }

    //APPID： 微信开放平台审核通过的应用APPID
    public String appid;
    //body： 商品描述
    public String body;
    //商户号： 微信支付分配的商户号
    public String mch_id;
    //notify_url： 接收微信支付异步通知回调地址
    public String notify_url;
    //out_trade_no： 商户订单号
    public String out_trade_no;
    //total_fee： 标价金额
    public String total_fee;
    //prepay_id： 预下单ID
    public String prepay_id;
    // key： 私钥
    public String key;


}
