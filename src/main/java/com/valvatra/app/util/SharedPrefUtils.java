/*
 * Keeps app settings in the private "config" preferences. These are the block list, allow list and
 * share text saved together, a per-release update-reminder flag, a first-start flag, and welCode,
 * which defaults to empty. Writes use apply, so they are saved in the background.
 */
package com.valvatra.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置
 */
public class SharedPrefUtils {

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    //保存更新接口返回的黑名单、白名单和分享文字
    public static void saveBlackList(Context context, String blackList, String whiteList, String shareText) {
        sp(context).edit().putString("blackList", blackList).putString("whiteList", whiteList)
                .putString("shareText", shareText).apply();
    }

    public static String getBlackList(Context context) {
        return sp(context).getString("blackList", "");
    }

    public static String getWhiteList(Context context) {
        return sp(context).getString("whiteList", "");
    }

    public static String getShareText(Context context) {
        return sp(context).getString("shareText", "");
    }

    //该版本是否还提醒更新
    public static boolean canUpdate(Context context, int verCode) {
        // The flag is keyed by release number. Declining release 3 stores update3=false, and
        // release 4 still reminds.
        return sp(context).getBoolean("update" + verCode, true);
    }

    public static void saveUpdateInfo(Context context, int verCode, boolean canUpdate) {
        sp(context).edit().putBoolean("update" + verCode, canUpdate).apply();
    }

    //是否第一次打开，打开过后即为false
    public static boolean newOpen(Context context) {
        boolean isNew = sp(context).getBoolean("newOpen", true);
        if (isNew) {
            // The first call returns true and clears the flag, so only one caller ever sees a
            // first start.
            sp(context).edit().putBoolean("newOpen", false).apply();
        }
        return isNew;
    }

    //推广码
    public static String getWelCode(Context context) {
        return sp(context).getString("welCode", "");
    }
}
