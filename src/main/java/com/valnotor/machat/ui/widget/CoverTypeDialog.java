/*
 * Full-width bottom sheet offering two text options, camera and album; a tap reports 0 or 1 to the
 * registered ItemClickListener and then closes the dialog. Call setItemClickListener before
 * showing it, since neither tap handler checks for a missing listener.
 */
package com.valnotor.machat.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valnotor.machat.R;

/**
 * 按钮样式dialog
 */

public class CoverTypeDialog extends Dialog {
    private Context mContext;
    private TextView mCameraTv;
    private TextView mAlbumTv;
    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public CoverTypeDialog(Context context) {
        super(context, R.style.WinDialog);
        mContext = context;
        setContentView(R.layout.dialog_cover_type);
        Window menuWindow = getWindow();
        // Setting the width to the screen's pixel width, with bottom gravity, makes the dialog
        // span the screen along its lower edge.
        menuWindow.getAttributes().width = mContext.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.BOTTOM);

        mCameraTv = (TextView) findViewById(R.id.type_camera);
        mAlbumTv = (TextView) findViewById(R.id.type_album);

        mCameraTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is reported before dismiss, so the listener runs while the dialog is
                // still showing; 1 comes from the album view below.
                itemClickListener.OnItemClick(0);
                CoverTypeDialog.this.dismiss();
            }
        });
        mAlbumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.OnItemClick(1);
                CoverTypeDialog.this.dismiss();
            }
        });
    }

    public interface ItemClickListener{
        void OnItemClick(int position);
    }
}
