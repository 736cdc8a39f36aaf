/*
 * Initialises XUtils and the share SDK wrapper once, when the application starts and before any
 * activity runs.
 */
package com.valvatra.app.application;

import android.app.Application;

import com.valvatra.app.util.ShareSDKUtils;
import com.valvatra.app.util.XUtils;

public class MyApp extends Application {



    @Override
    public void onCreate() {
        super.onCreate();
        XUtils.init(this);
        ShareSDKUtils.initShare(getApplicationContext());
    }


}
