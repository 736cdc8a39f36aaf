/*
 * Box-blurs a bitmap by averaging each pixel with its neighbours within radius, first along rows
 * and then along the columns of the row-blurred result. At the edges it averages over fewer pixels
 * instead of padding.
 */
package com.valvatra.app.util;

import android.graphics.Bitmap;

/**
 * 模糊：横向、纵向各做一次半径为radius的均值模糊
 */
public class FastBlur {

    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        blurLines(pix, w, h, radius, 1, w);
        // The lengths and strides are swapped here: n is the height, step w moves down a column,
        // and lineStep 1 moves to the next column.
        blurLines(pix, h, w, radius, w, 1);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    //对lines条长为n的像素线（线内间隔step，线间间隔lineStep）逐条求均值
    private static void blurLines(int[] pix, int n, int lines, int radius, int step, int lineStep) {
        int[] out = new int[n];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < n; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                int from = Math.max(0, i - radius);
                // The window is clipped at the edges. With radius 2, pixel 0 averages pixels 0..2,
                // a count of 3.
                int to = Math.min(n - 1, i + radius);
                for (int k = from; k <= to; k++) {
                    int c = pix[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int count = to - from + 1;
                out[i] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
            // Results are written back only after the whole line is averaged, so every window
            // reads unblurred values.
            for (int i = 0; i < n; i++) {
                pix[base + i * step] = out[i];
            }
        }
    }
}
