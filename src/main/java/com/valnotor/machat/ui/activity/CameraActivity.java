package com.valnotor.machat.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.valnotor.machat.SealConst;
import com.valnotor.machat.ui.fragment.DiscoverFragment;

import java.io.File;

/**
 * 发动态用的拍摄入口：选择拍照或录像，都交给系统相机。
 * 拍照：结果码 101 + "path" 返回照片文件；录像：录好的视频先到 VideoPreviewActivity 选配乐，
 * 结果码 102 + "path"、"video_duration"、"video_sound" 返回。
 * 取消或失败时返回 RESULT_CANCELED 和不带 path 的 Intent（调用方先读 data 再看结果码）。
 */
public class CameraActivity extends Activity {

    private static final int TAKE_PHOTO = 1;
    private static final int TAKE_VIDEO = 2;
    private static final int PREVIEW_VIDEO = 3;
    /** 拍照结果码，调用方按 101 当作照片处理 */
    private static final int RESULT_PHOTO = 101;
    /** 录像结果码，调用方按 102 当作视频处理 */
    private static final int RESULT_VIDEO = 102;

    private String mPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // 重建时（如相机里转了屏）相机已经打开，等它的结果
            mPhotoPath = savedInstanceState.getString("path");
            return;
        }
        new AlertDialog.Builder(this).setItems(new String[]{"拍照", "录像"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                take(which == 1);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        }).show();
    }

    private void take(boolean video) {
        try {
            String dir = SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH;
            if (video) {
                // 视频放在照片目录的上一级 DCIM/maChat
                dir = new File(dir).getParent() + File.separator;
            }
            new File(dir).mkdirs();
            mPhotoPath = dir + (video ? "video_" + System.currentTimeMillis() + ".mp4" : DiscoverFragment.getPhotoFileName());
            Intent takeIntent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
            startActivityForResult(takeIntent, video ? TAKE_VIDEO : TAKE_PHOTO);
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
        if (requestCode == TAKE_VIDEO && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, VideoPreviewActivity.class);
            intent.putExtra("path", mPhotoPath);
            startActivityForResult(intent, PREVIEW_VIDEO);
            return;
        }
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("path", mPhotoPath);
            setResult(RESULT_PHOTO, intent);
        } else if (requestCode == PREVIEW_VIDEO && resultCode == 1) {
            // VideoPreviewActivity 的结果（path、video_duration、video_sound）原样交给调用方
            setResult(RESULT_VIDEO, data);
        } else {
            setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }
}
