package com.valnotor.machat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.valnotor.machat.SealConst;
import com.valnotor.machat.ui.fragment.DiscoverFragment;

import java.io.File;

/**
 * 发动态用的拍照入口：交给系统相机拍照，结果码 101 + "path" 返回照片文件。
 * 取消或失败时返回 RESULT_CANCELED 和不带 path 的 Intent（调用方先读 data 再看结果码）。
 */
public class CameraActivity extends Activity {

    private static final int TAKE_PHOTO = 1;
    /** 拍照结果码，调用方按 101 当作照片处理 */
    private static final int RESULT_PHOTO = 101;

    private String mPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // 重建时（如相机里转了屏）相机已经打开，等它的结果
            mPhotoPath = savedInstanceState.getString("path");
            return;
        }
        try {
            String dir = SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH;
            new File(dir).mkdirs();
            mPhotoPath = dir + DiscoverFragment.getPhotoFileName();
            Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
            startActivityForResult(takeIntent, TAKE_PHOTO);
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", mPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("path", mPhotoPath);
                setResult(RESULT_PHOTO, intent);
            } else {
                setResult(RESULT_CANCELED, new Intent());
            }
            finish();
        }
    }
}
