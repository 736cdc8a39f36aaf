/*
 * Turns an image Uri into a file path. File Uris return their path directly, and content Uris are
 * queried for the media DATA column of the first row. Any other scheme, or an empty result, gives
 * null.
 */
package com.valvatra.app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 由Uri取得图片的文件路径
 */
public class PhotoPathUtil {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
                    }
                } finally {
                    // The cursor is closed even if the column lookup throws.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
