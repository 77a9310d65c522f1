package com.valnotor.machat;

import android.os.Environment;

import java.io.File;

/**
 * The path is fixed when the class loads. The folder itself is not created here.
 */
public class SealConst {

    /** 拍照、二维码等图片的保存目录（以分隔符结尾），在视频目录 DCIM/maChat 之下 */
    public static final String MC_DIRECTORY_PICTURE_FOLD_PATH =
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "maChat/picture").getAbsolutePath()
                    + File.separator;
}
