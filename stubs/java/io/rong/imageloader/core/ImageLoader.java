/*
 * Stand-in for the IM SDK's image loader (io.rong.imageloader.*): displayImage(uri, view, options)
 * shows an http(s), file:// or content:// image in an ImageView through Glide. http images are
 * first downloaded (on a worker thread) into the disk cache, so that getDiskCache().get(url) is
 * the file of an image shown before. RongIM.init initialises it with the app's context.
 */
package io.rong.imageloader.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.rong.imageloader.cache.disc.DiskCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final ImageLoader INSTANCE = new ImageLoader();
    private static final DisplayImageOptions NO_OPTIONS = new DisplayImageOptions.Builder().build();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService downloads = Executors.newFixedThreadPool(3);
    private final Map<ImageView, String> shown = new WeakHashMap<>();
    private Context context;
    private DiskCache diskCache;

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** Uses the application context of this one (again if the application changed). */
    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        app = app == null ? context : app;
        if (this.context != app) {
            this.context = app;
            diskCache = new DiskCache(new File(app.getCacheDir(), "rong_image_cache"));
        }
    }

    public synchronized DiskCache getDiskCache() {
        if (diskCache == null) {
            throw new IllegalStateException("ImageLoader is not initialised (RongIM.init)");
        }
        return diskCache;
    }

    public void displayImage(final String uri, final ImageView imageView, DisplayImageOptions options) {
        // A null ImageView is only logged and skipped here, unlike the real loader, which throws
        // IllegalArgumentException for it.
        if (imageView == null) {
            Log.w(TAG, "displayImage: no ImageView for " + uri);
            return;
        }
        // The loader initialises itself from the view's context on every call, whereas the real
        // loader must first be given a configuration through init and throws IllegalStateException
        // when it was not.
        init(imageView.getContext());
        final DisplayImageOptions opts = options == null ? NO_OPTIONS : options;
        synchronized (shown) {
            shown.put(imageView, uri);
        }
        if (TextUtils.isEmpty(uri)) {
            Glide.with(context).clear(imageView);
            show(imageView, opts.getImageForEmptyUri());
            return;
        }
        Uri parsed = Uri.parse(uri);
        String scheme = parsed.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            final File file = getDiskCache().get(uri);
            if (file.exists()) {
                load(file, imageView, opts);
                return;
            }
            Glide.with(context).clear(imageView);
            show(imageView, opts.getImageOnLoading());
            downloads.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean ok = download(uri, file);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (shown) {
                                if (!uri.equals(shown.get(imageView))) {
                                    return;
                                }
                            }
                            if (ok) {
                                load(file, imageView, opts);
                            } else {
                                show(imageView, opts.getImageOnFail());
                            }
                        }
                    });
                }
            });
        } else if ("file".equals(scheme) || scheme == null) {
            load(new File(parsed.getPath()), imageView, opts);
        } else {
            load(parsed, imageView, opts);
        }
    }

    private void load(Object model, ImageView imageView, DisplayImageOptions opts) {
        RequestOptions request = new RequestOptions();
        if (opts.getImageOnLoading() != 0) {
            request.placeholder(opts.getImageOnLoading());
        }
        if (opts.getImageOnFail() != 0) {
            request.error(opts.getImageOnFail());
        }
        Glide.with(context).load(model).apply(request).into(imageView);
    }

    private static void show(ImageView imageView, int resId) {
        if (resId != 0) {
            imageView.setImageResource(resId);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private static boolean download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            return part.renameTo(file);
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + url, e);
            part.delete();
            return false;
        }
    }
}
