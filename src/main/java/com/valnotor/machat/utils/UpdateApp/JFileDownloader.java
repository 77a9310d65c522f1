/*
 * Streams one URL into a file on a new thread and posts a progress callback after each read of up
 * to 4 KB and a completion callback at the end, both through a main-looper handler. Elapsed time
 * is measured from the moment download is called, so time before the thread starts counts too.
 */
package com.valnotor.machat.utils.UpdateApp;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @ClassName: JFileDownloader
 * @Description: 在子线程把 url 下载到文件，进度和完成回到主线程交给 JFileDownloadListener；下载失败时只打印异常
 */
public class JFileDownloader {

    public static void download(final String url, final File file, final JFileDownloadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final long startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // -1 when the server sends no length, which keeps progress at 0 for the whole
                    // download.
                    long total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[4096];
                    long done = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        // Percentage of bytes received, e.g. 512 KB of 2048 KB gives 25.
                        final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        final long costTime = System.currentTimeMillis() - startTime;
                        // 速度：KB/s
                        final double speed = done / 1024.0 * 1000 / Math.max(costTime, 1);
                        // Each chunk posts its own Runnable with its own final copies, so
                        // callbacks report values in order even if the main thread lags.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.downloadProgress(progress, speed, costTime);
                            }
                        });
                    }
                    out.close();
                    in.close();
                    // Measured again after the streams close, so it covers the whole transfer.
                    final long costTime = System.currentTimeMillis() - startTime;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.downloadCompleted(file, costTime);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
