/*
 * Blurs a bitmap with a separable box blur run twice; each run blurs rows and then columns, which
 * approximates a Gaussian. Pixels are copied into an int array and filtered back and forth between
 * two buffers. The result is written into the caller's bitmap when it may be reused and is
 * mutable, or else into an ARGB_8888 copy.
 */
package com.valnotor.machat.utils;

import android.graphics.Bitmap;

/**
 * 图片模糊（两遍水平 + 垂直的盒式模糊，近似高斯模糊）
 */
public class ImageFilter {

    /**
     * @param sentBitmap        原图
     * @param radius            模糊半径（像素），小于 1 时返回 null
     * @param canReuseInBitmap  为 true 且原图可修改时直接在原图上模糊，否则在副本上
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        if (radius < 1) {
            return null;
        }
        Bitmap bitmap;
        if (canReuseInBitmap && sentBitmap.isMutable()) {
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            // The horizontal pass reads pix into tmp with rows as lines. The vertical pass swaps
            // len and lines and steps by w to walk columns, writing back into pix, so the result
            // is in pix after each iteration.
            blur(pix, tmp, w, h, radius, 1, w);
            blur(tmp, pix, h, w, radius, w, 1);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * 沿一个方向做盒式模糊。每条线有 len 个像素，线内相邻像素的下标差为 step，相邻线的起点差为 lineStep。
     */
    private static void blur(int[] src, int[] dst, int len, int lines, int r, int step, int lineStep) {
        // The window always holds 2r+1 samples, e.g. r=2 averages 5 pixels.
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            // Edge pixels repeat through clamp, so the first window of a line counts pixel 0 r+1
            // times.
            for (int i = -r; i <= r; i++) {
                int p = src[base + clamp(i, len) * step];
                // Unsigned shift keeps alpha in 0..255 despite the sign bit.
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int x = 0; x < len; x++) {
                // Integer division rounds each channel down. The window then slides one pixel: the
                // sample at x-r leaves and the one at x+r+1 enters, so each output costs constant
                // work whatever the radius.
                dst[base + x * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int out = src[base + clamp(x - r, len) * step];
                int in = src[base + clamp(x + r + 1, len) * step];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                sb += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * Clamps an index into 0..len-1, e.g. -3 becomes 0 and len+1 becomes len-1.
     */
    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
