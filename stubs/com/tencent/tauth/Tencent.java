/*
 * Stand-in for the QQ SDK (com.tencent.tauth), which no registry serves: QQ answers nothing here,
 * so a result is handed on to no one.
 */
package com.tencent.tauth;

import android.content.Intent;

public class Tencent {

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
