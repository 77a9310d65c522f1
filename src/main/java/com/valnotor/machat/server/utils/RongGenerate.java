package com.valnotor.machat.server.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.valnotor.machat.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 没有头像的用户：用昵称首字和由用户 id 决定的底色生成默认头像
 */
public class RongGenerate {
    private static final int[] COLORS = {0xFFE97FFF, 0xFF2E9BEF, 0xFF43B37F, 0xFFF49B2E, 0xFFE5534B, 0xFF7A6FF0};
    private static final int SIZE = 120;

    public static String generateDefaultAvatar(String name, String userId) {
        File dir = new File(App.getInstance().getFilesDir(), "avatar");
        // An empty or null name draws #; otherwise the first character is upper-cased, so alice
        // draws A.
        String text = TextUtils.isEmpty(name) ? "#" : name.substring(0, 1).toUpperCase();
        File file = new File(dir, userId + "_" + Integer.toHexString(text.hashCode()) + ".png");
        if (!file.exists()) {
            dir.mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The background is picked by the id's hash, made non-negative and taken mod the color
            // count, so the same id keeps the same color.
            canvas.drawColor(COLORS[Math.abs(String.valueOf(userId).hashCode()) % COLORS.length]);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(SIZE / 2);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline moves down by half of ascent plus descent so the letter sits centred on
            // 60.
            canvas.drawText(text, SIZE / 2, SIZE / 2 - (paint.descent() + paint.ascent()) / 2, paint);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                NLog.e(e);
                // A write failure returns an empty string, so callers must handle an empty avatar
                // address.
                return "";
            }
        }
        return "file://" + file.getAbsolutePath();
    }
}
