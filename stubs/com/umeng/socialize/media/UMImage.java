/*
 * Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves:
 * an image given by its address.
 */
package com.umeng.socialize.media;

import android.content.Context;

/**
 * Only the address form here; Umeng's UMImage also takes files and bitmaps.
 */
public class UMImage {

    public final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
