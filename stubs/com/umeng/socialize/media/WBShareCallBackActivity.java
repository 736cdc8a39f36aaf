/*
 * Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves:
 * the screen that Weibo answers a share to, a plain activity here.
 */
package com.umeng.socialize.media;

import android.app.Activity;

/**
 * Empty here, unlike Umeng's, which passes Weibo's answer on to the share listener.
 */
public class WBShareCallBackActivity extends Activity {
}
