/*
 * Prepares images for upload by writing a copy into the app cache directory under a scal_ plus
 * timestamp name. The copy is downscaled and recompressed to JPEG only when the source file
 * exceeds the size limit. The class also asks the media scanner to index a path and resolves a
 * gallery Uri to a file path through ContentUriUtil.
 */
package com.valnotor.machat.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.valnotor.machat.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoUtils {

    /**
     * 生成要上传的图片副本（放在缓存目录，调用方上传后删除）。
     * 原图不超过 size KB 时原样复制；超过时按比例缩小并压缩成 JPEG，使其不超过 size KB。
     *
     * @param path 原图路径
     * @param size 大小上限，单位 KB
     */
    public static File scal(String path, int size) throws IOException {
        File source = new File(path);
        // The limit is in KB; the long multiplication avoids int overflow for large limits.
        long maxBytes = size * 1024L;
        File dir = App.getInstance().getCacheDir();

        // A small file keeps its original extension; a name without a dot gets .jpg.
        if (source.length() <= maxBytes) {
            String name = source.getName();
            int dot = name.lastIndexOf('.');
            File out = new File(dir, "scal_" + System.currentTimeMillis() + (dot >= 0 ? name.substring(dot) : ".jpg"));
            copy(source, out);
            return out;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        // 面积按文件大小之比缩小，边长缩小其平方根倍
        double scale = Math.sqrt((double) source.length() / maxBytes);
        options.inJustDecodeBounds = false;
        // The sample size is the whole part of the scale, so decoding never goes below the target
        // size, e.g. a 4 MB file with a 1024 KB limit gives scale 2 and sample 2.
        options.inSampleSize = Math.max(1, (int) scale);
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        // After a full decode outWidth holds the decoded width, so multiplying by the sample size
        // and dividing by scale gives original / scale, e.g. 4000 wide at scale 2.5: decode with
        // sample 2 to 2000, then 2000*2/2.5 = 1600.
        int width = Math.max(1, (int) (options.outWidth * options.inSampleSize / scale));
        int height = Math.max(1, (int) (options.outHeight * options.inSampleSize / scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        // Quality falls in steps of 10 from 90 to no lower than 10; if 10 is still over the limit,
        // that larger result is written anyway.
        while (bytes.size() > maxBytes && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        // createScaledBitmap can return its input when the size is unchanged, so the scaled bitmap
        // is recycled only when it is a distinct object.
        if (bitmap != decoded) {
            bitmap.recycle();
        }
        decoded.recycle();

        File out = new File(dir, "scal_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = new FileOutputStream(out);
        try {
            bytes.writeTo(fos);
        } finally {
            fos.close();
        }
        return out;
    }

    /** 通知媒体库重新扫描该文件（新增或删除后调用） */
    public static void ScanFileAsync(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    /** 图库返回的 Uri 对应的文件路径 */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        return ContentUriUtil.getPath(context, uri);
    }

    /**
     * Both streams are closed even when reading or writing fails.
     */
    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
