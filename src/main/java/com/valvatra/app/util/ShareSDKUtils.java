/*
 * Registers each share platform's keys from string resources. It then shares a title, text, target
 * link and image to one platform chosen by index, and shows a toast for success, failure or
 * cancel.
 */
package com.valvatra.app.util;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.valvatra.app.R;

/**
 * 分享
 */
public class ShareSDKUtils {

    //与MyShareActivity中的顺序一致：QQ、QQ空间、微信、新浪微博、朋友圈
    private static final SHARE_MEDIA[] PLATFORMS = {SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN_CIRCLE};

    public static void initShare(Context context) {
        PlatformConfig.setWeixin(context.getString(R.string.app_id), context.getString(R.string.wx_secret));
        PlatformConfig.setQQZone(context.getString(R.string.qq_id), context.getString(R.string.qq_key));
        PlatformConfig.setSinaWeibo(context.getString(R.string.sina_key), context.getString(R.string.sina_secret));
    }

    /**
     * type indexes PLATFORMS: 0 is QQ, 1 QQ zone, 2 WeChat, 3 Sina Weibo and 4 WeChat moments. Any
     * other value throws ArrayIndexOutOfBoundsException.
     */
    public static void shareItem(Activity activity, String text, String url, String img, String body, int type) {
        // The outcome reaches the user only as a toast, and nothing is returned to the caller.
        new ShareAction(activity).setPlatform(PLATFORMS[type]).withTitle(text).withText(body)
                .withTargetUrl(url).withMedia(new UMImage(activity, img)).setCallback(new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {
                XUtils.show("分享成功");
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                XUtils.show("分享失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                XUtils.show("分享取消");
            }
        }).share();
    }
}
