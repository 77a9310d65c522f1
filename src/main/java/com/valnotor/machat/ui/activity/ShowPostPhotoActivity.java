/*
 * Shows one local image, given by path in the "show_photo" extra, in a PhotoView. In edit mode a
 * delete icon appears; confirming its dialog returns the path under "delete_image_path" with
 * RESULT_OK and closes the screen, leaving the removal to the caller.
 */
package com.valnotor.machat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;

import io.rong.imageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoView;

public class ShowPostPhotoActivity extends BaseActivity {

    private ImageView mBackIv;
    private PhotoView photoView;
    private ImageView mDelIv;

    /**
     * Modes read from the "show_type" extra; show mode is the default and hides the delete icon.
     */
    private final int TYPE_SHOW = 0; // 展示
    private final int TYPE_EDIT = 1; // 编辑
    private int mCurrentType = TYPE_SHOW;

    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_post_photo);

        imagePath = getIntent().getStringExtra("show_photo");
        mCurrentType = getIntent().getIntExtra("show_type", TYPE_SHOW);

        initViews();
    }

    private void initViews() {
        // Any exception while setting up views is logged, and the screen stays open with whatever
        // was set up before it.
        try {
            setHeadVisibility(View.GONE);

            mBackIv = (ImageView) findViewById(R.id.iv_back);
            mBackIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mDelIv = (ImageView) findViewById(R.id.right_iv);
            // A type other than 0 or 1 leaves the icon's visibility as the layout sets it.
            if (mCurrentType == TYPE_SHOW){
                mDelIv.setVisibility(View.GONE);
            }else if (mCurrentType == TYPE_EDIT) {
                mDelIv.setVisibility(View.VISIBLE);
            }
            mDelIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogWithYesOrNoUtils.getInstance().showDialog(mContext, getResources().getString(R.string.delete_photo), new DialogWithYesOrNoUtils.DialogCallBack() {
                        @Override
                        public void executeEvent() {
                            // Only the path is returned; the file itself is not touched here.
                            Intent intent = new Intent();
                            intent.putExtra("delete_image_path", imagePath);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                        // Only executeEvent acts here; the other two callbacks do nothing.
                        @Override
                        public void executeEditEvent(String editText) {
                        }

                        @Override
                        public void updatePassword(String oldPassword, String newPassword) {
                        }
                    });
                }
            });

            photoView = (PhotoView) findViewById(R.id.photo_view);

            // An empty or missing path leaves the view blank.
            if (!TextUtils.isEmpty(imagePath)) {
                ImageLoader.getInstance().displayImage("file://" + imagePath, photoView, App.getOptions());
            }
        } catch (Exception e) {
            NLog.e(e.toString());
        }
    }

    /**
     * Sizes the view to the full screen width and height, regardless of the image's proportions.
     */
    private void setViewSize(View v) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = width;
        params.height = height;
        v.setLayoutParams(params);
    }
}
