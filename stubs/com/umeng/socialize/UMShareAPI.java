/*
 * Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves.
 * A platform's app counts as installed when the PackageManager knows its package. Sign-in is not
 * rebuilt: it answers onError, unless a test's own call to answerWith handed it the user info.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class UMShareAPI {

    private static Map<String, String> userInfo;

    public static UMShareAPI get(Context context) {
        // Returns a new object on every call, while Umeng keeps a single instance; nothing here
        // depends on that, since the only state is static.
        return new UMShareAPI();
    }

    /** For tests only: the user info that sign-in answers with from now on (null: onError). */
    public static void answerWith(Map<String, String> info) {
        userInfo = info;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.appPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, listener);
    }

    private static void answer(SHARE_MEDIA platform, UMAuthListener listener) {
        if (userInfo == null) {
            listener.onError(platform, 0, new IllegalStateException("sign-in is not available here"));
        } else {
            listener.onComplete(platform, 0, userInfo);
        }
    }

    /**
     * Empty here, while Umeng forwards the result to the platform handler that is waiting for it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
