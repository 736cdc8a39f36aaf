/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves. WeChat is not
 * rebuilt: registerApp takes the id and sendReq answers false, so nothing is ever paid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    /**
     * The context and `checkSignature` are ignored here; the WeChat SDK checks WeChat's app
     * signature when `checkSignature` is true.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}
