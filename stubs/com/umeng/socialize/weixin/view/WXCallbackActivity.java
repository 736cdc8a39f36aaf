/*
 * Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves:
 * the screen that WeChat answers to, a plain activity here.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;

/**
 * Empty here, unlike Umeng's, which passes WeChat's answer on to the listener.
 */
public class WXCallbackActivity extends Activity {
}
