/*
 * Full-width bottom sheet for choosing how to create a post. Camera and album report 0 and 1 to
 * the ItemClickListener and close; the video option starts LocalPhotosActivity itself without any
 * callback; cancel just closes. Set the listener before showing, since the camera and album
 * handlers call it without a null check.
 */
package com.valnotor.machat.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.ui.activity.LocalPhotosActivity;

/**
 * 发帖类型dialog
 */

public class PostTypeDialog extends Dialog {
    private Context mContext;
    private TextView mCameraTv;
    private TextView mAlbumTv;
    private TextView mCancelTv;
    private TextView mPotovideoTv;
    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public PostTypeDialog(Context context) {
        super(context, R.style.WinDialog);
        mContext = context;
        setContentView(R.layout.dialog_post_type);
        Window menuWindow = getWindow();
        // Animated with BottomDialogAnimStyle and anchored full width at the bottom of the screen.
        menuWindow.setWindowAnimations(R.style.BottomDialogAnimStyle);
        menuWindow.getAttributes().width = mContext.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.BOTTOM);

        mCameraTv = (TextView) findViewById(R.id.type_camera);
        mAlbumTv = (TextView) findViewById(R.id.type_album);
        mPotovideoTv = (TextView) findViewById(R.id.type_makevideo);
        mCancelTv = (TextView) findViewById(R.id.cancel);

        mCameraTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reported before dismiss, so the listener runs while the dialog is still showing.
                itemClickListener.OnItemClick(0);
                PostTypeDialog.this.dismiss();
            }
        });
        mAlbumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.OnItemClick(1);
                PostTypeDialog.this.dismiss();
            }
        });
        //拍摄视频
        mPotovideoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both extras are fixed at 1, the activity is started from the constructor's
                // context, and itemClickListener is not called on this path.
                Intent intent = new Intent(mContext, LocalPhotosActivity.class);
                intent.putExtra("mediaType", 1);
                intent.putExtra("mediaTypeJump", 1);
                mContext.startActivity(intent);
                PostTypeDialog.this.dismiss();
            }
        });
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling reports nothing to the listener.
                PostTypeDialog.this.dismiss();
            }
        });
    }

    public interface ItemClickListener{
        void OnItemClick(int position);
    }
}
