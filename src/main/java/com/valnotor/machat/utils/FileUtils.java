/*
 * Resolves the app's own external Movies directory, where intermediate video files go, and creates
 * it on first use.
 */
package com.valnotor.machat.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 视频合成中间文件的存放目录
 */
public class FileUtils {
    /**
     * Any Context works, since only getExternalFilesDir is called on it.
     */
    private Context mContext;

    public FileUtils(Context context) {
        mContext = context;
    }

    /** 应用外部存储下的 Movies 目录（不以分隔符结尾），不存在时创建 */
    public String getStorageDirectory() {
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
