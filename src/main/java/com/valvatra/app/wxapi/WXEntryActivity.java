package com.valvatra.app.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信的回调
 */
public class WXEntryActivity extends WXCallbackActivity {
}
