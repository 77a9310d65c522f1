/*
 * Queries the device MediaStore for images, videos or both on a background thread, and hands the
 * grouped result to a listener on the UI thread. load gathers rows from queryImages and
 * queryVideos into Item records and sorts them newest first by date added. It then builds a list
 * whose first folder holds everything and whose later folders each hold the media of one parent
 * directory. Constructor settings fix which queries run, whether GIFs are kept, and the allowed
 * video length.
 */
package com.valnotor.machat.model.imageselect;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import com.valnotor.machat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从 MediaStore 读取本地图片和视频，按所在文件夹分组，第一个文件夹为“全部”。
 * type：0 图片和视频，1 只要图片，2 只要视频。结果在主线程回调。
 */
public class LocalMediaLoader {

    private static final int TYPE_ALL = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;

    private Activity activity;
    /**
     * Any value other than TYPE_IMAGE or TYPE_VIDEO runs both queries.
     */
    private int type;
    private boolean isGif;
    /**
     * 视频时长范围（秒），超出的视频不显示；0 表示不限
     */
    private long videoMinS;
    private long videoMaxS;

    public LocalMediaLoader(Activity activity, int type, boolean isGif, long videoMinS, long videoMaxS) {
        this.activity = activity;
        this.type = type;
        this.isGif = isGif;
        this.videoMinS = videoMinS;
        this.videoMaxS = videoMaxS;
    }

    /**
     * Starts a new thread on each call; the listener runs on the activity's UI thread even when
     * nothing is found, and then receives an empty list.
     */
    public void loadAllMedia(final LocalMediaLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<LocalMediaFolder> folders = load();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.loadComplete(folders);
                    }
                });
            }
        }).start();
    }

    /**
     * Pairs a media item with its add date, which is kept only for sorting because LocalMedia has
     * no date field.
     */
    private static class Item {
        LocalMedia media;
        long date;
    }

    private List<LocalMediaFolder> load() {
        List<Item> items = new ArrayList<>();
        if (type != TYPE_VIDEO) {
            queryImages(items);
        }
        if (type != TYPE_IMAGE) {
            queryVideos(items);
        }
        // 新的在前
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                // Sorts in descending order: for dates 100 and 200 the 200 item comes first. Equal
                // dates keep query order, images before videos, because the sort is stable.
                return a.date < b.date ? 1 : (a.date == b.date ? 0 : -1);
            }
        });

        List<LocalMediaFolder> folders = new ArrayList<>();
        // No media yields an empty list, without the all folder.
        if (items.isEmpty()) {
            return folders;
        }
        LocalMediaFolder all = new LocalMediaFolder(activity.getString(R.string.all_photo));
        folders.add(all);
        // Keyed by full directory path, so two folders with the same name stay separate;
        // LinkedHashMap plus the folders list keep folders in the order of their newest item.
        Map<String, LocalMediaFolder> byDir = new LinkedHashMap<>();
        for (Item item : items) {
            all.getImages().add(item.media);
            File dir = new File(item.media.getPath()).getParentFile();
            // A path with no parent falls into a folder keyed and named by the empty string.
            String key = dir == null ? "" : dir.getAbsolutePath();
            LocalMediaFolder folder = byDir.get(key);
            if (folder == null) {
                folder = new LocalMediaFolder(dir == null ? "" : dir.getName());
                byDir.put(key, folder);
                folders.add(folder);
            }
            folder.getImages().add(item.media);
        }
        return folders;
    }

    private void queryImages(List<Item> items) {
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        String selection = null;
        String[] args = null;
        // With GIFs turned off, rows whose MIME type is image/gif are excluded by the query
        // itself.
        if (!isGif) {
            selection = MediaStore.Images.Media.MIME_TYPE + "!=?";
            args = new String[]{"image/gif"};
        }
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, args, null);
        // A null cursor adds nothing and is not treated as an error.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 path, 1 date added, 2 width, 3
                // height.
                String path = cursor.getString(0);
                Item item = new Item();
                item.media = new LocalMedia();
                item.media.setPath(path);
                item.media.setMimeType(0);
                item.media.setWidth(cursor.getInt(2));
                item.media.setHeight(cursor.getInt(3));
                item.date = cursor.getLong(1);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
    }

    private void queryVideos(List<Item> items) {
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.DURATION};
        Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                long duration = cursor.getLong(4);
                // Limits are in seconds and duration is in milliseconds. With min 3 and max 15,
                // durations of 2500 and 16000 are skipped while 15000 is kept.
                if (videoMinS > 0 && duration < videoMinS * 1000) {
                    continue;
                }
                if (videoMaxS > 0 && duration > videoMaxS * 1000) {
                    continue;
                }
                Item item = new Item();
                item.media = new LocalMedia();
                item.media.setPath(path);
                item.media.setMimeType(1);
                item.media.setDuration(duration);
                item.media.setWidth(cursor.getInt(2));
                item.media.setHeight(cursor.getInt(3));
                item.date = cursor.getLong(1);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
    }

    public interface LocalMediaLoadListener {
        void loadComplete(List<LocalMediaFolder> folders);
    }
}
