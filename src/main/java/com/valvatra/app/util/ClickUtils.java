/*
 * Flags a click within one second of the last accepted one. Rejected clicks don't reset the timer.
 */
package com.valvatra.app.util;

/**
 * 防止快速点击
 */
public class ClickUtils {

    private static long lastClickTime;

    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
