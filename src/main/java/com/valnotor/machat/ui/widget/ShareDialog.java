/*
 * Shows a bottom-anchored, screen-wide sharing sheet whose four rows each forward a tap to one
 * method of the ShareInterface passed to the constructor. That interface is captured once and is
 * the only route out of the dialog; if it is null, every row does nothing. No row dismisses the
 * dialog, so closing it after a choice is left to the interface implementation or the caller.
 */
package com.valnotor.machat.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.valnotor.machat.R;
import com.valnotor.machat.ui.activity.SealWebActivity;

/**
 * 朋友圈，分享
 */

public class ShareDialog extends Dialog {
    private Context mContext;

    private LinearLayout mClickFriend;
    private LinearLayout mClickTopic;
    private LinearLayout mClickCopy;
    private LinearLayout mClickBrowser;

    /**
     * Sets the content view first, since the window layout and the four findViewById lookups
     * depend on it; the width is taken from the display metrics at construction time.
     */
    public ShareDialog(Context context, final SealWebActivity.ShareInterface mShareInterface) {
        super(context, R.style.WinDialog);
        mContext = context;
        setContentView(R.layout.dialog_share);
        Window menuWindow = getWindow();
        WindowManager.LayoutParams lp = menuWindow.getAttributes();
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.BOTTOM);

        mClickFriend = (LinearLayout) findViewById(R.id.clickFriend);
        mClickTopic = (LinearLayout) findViewById(R.id.clickTopic);
        mClickCopy = (LinearLayout) findViewById(R.id.clickCopy);
        mClickBrowser = (LinearLayout) findViewById(R.id.clickBrowser);

        // Each row maps to exactly one interface method: friend, topic, copy and browser in that
        // order, and the dialog stays open after the call.
        mClickFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareInterface != null) {
                    mShareInterface.shareFriend();
                }
            }
        });
        mClickTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareInterface != null) {
                    mShareInterface.shareTopic();
                }
            }
        });
        mClickCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareInterface != null) {
                    mShareInterface.shareCopy();
                }
            }
        });
        mClickBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareInterface != null) {
                    mShareInterface.shareBrowser();
                }
            }
        });
    }

}
