/*
 * Shows a bottom-anchored action sheet for one user with delete, report, blacklist and cancel
 * rows. Delete and report are forwarded to the optional DetailDialogClickListener, while the
 * blacklist row calls RongIM itself and mirrors a successful change into SealUserInfoManager. The
 * blacklist label and the action taken are both chosen from the status given to the constructor.
 * Every row dismisses the dialog once tapped.
 */
package com.valnotor.machat.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.BlackList;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.server.utils.NToast;

import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.PromptPopupDialog;
import io.rong.imlib.RongIMClient;

public class UserDetailMoreDialog extends Dialog {
    private Context mContext;
    private DetailDialogClickListener detailDialogClickListener;
    /**
     * Captured from the constructor and never updated here, so both the label and the branch taken
     * on click reflect the status at construction; after a successful change a new dialog must be
     * built to offer the opposite action.
     */
    private RongIMClient.BlacklistStatus mCurrentBlacklistStatus;
    private Friend mFriend;
    private TextView mDeleteUserTv;
    private TextView mBlackListTv;
    private TextView mCancelTv;

    public void setDetailDialogClickListener(DetailDialogClickListener detailDialogClickListener) {
        this.detailDialogClickListener = detailDialogClickListener;
    }

    /**
     * isFriend only toggles the delete row; friend supplies the user id for both blacklist calls,
     * so it must be non-null before the blacklist row is tapped.
     */
    public UserDetailMoreDialog(Context context, final Friend friend, RongIMClient.BlacklistStatus blacklistStatus, boolean isFriend) {
        super(context, R.style.WinDialog);
        mContext = context;
        mFriend = friend;
        mCurrentBlacklistStatus = blacklistStatus;
        setContentView(R.layout.dialog_user_detail_more);
        Window menuWindow = getWindow();
        WindowManager.LayoutParams lp = menuWindow.getAttributes();
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels;
        menuWindow.setGravity(Gravity.BOTTOM);
        mDeleteUserTv = (TextView) findViewById(R.id.type_delete);
        mDeleteUserTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailDialogClickListener != null) {
                    detailDialogClickListener.DetailClick();
                }
                dismiss();
            }
        });

        TextView mReportUserTv = (TextView) findViewById(R.id.type_report);
        mReportUserTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailDialogClickListener != null) {
                    detailDialogClickListener.ReportUserClick();
                }
                dismiss();
            }
        });

        // Non-friends get the delete row set to GONE rather than hidden, so the remaining rows
        // close up.
        if (isFriend) {
            mDeleteUserTv.setVisibility(View.VISIBLE);
        } else {
            mDeleteUserTv.setVisibility(View.GONE);
        }

        mBlackListTv = (TextView) findViewById(R.id.type_black);
        if (mCurrentBlacklistStatus == RongIMClient.BlacklistStatus.IN_BLACK_LIST) {
            mBlackListTv.setText(mContext.getString(R.string.remove_from_blacklist));
        } else {
            mBlackListTv.setText(mContext.getString(R.string.join_the_blacklist));
        }
        mBlackListTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removal starts straight away without a prompt; adding goes through a
                // confirmation dialog first.
                if (mCurrentBlacklistStatus == RongIMClient.BlacklistStatus.IN_BLACK_LIST) {
                    RongIM.getInstance().removeFromBlacklist(mFriend.getUserId(), new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            // The local blacklist copy changes only after the server call
                            // succeeds; on error only a toast is shown and both sides stay as they
                            // were.
                            SealUserInfoManager.getInstance().deleteBlackList(mFriend.getUserId());
                            NToast.shortToast(mContext, "移除成功");
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            NToast.shortToast(mContext, "移除失败");
                        }
                    });
                } else {
                    // The prompt is a separate dialog, so it stays on screen after this sheet is
                    // dismissed below; the add request starts only when its positive button is
                    // pressed.
                    PromptPopupDialog.newInstance(
                            mContext,
                            mContext.getString(R.string.join_the_blacklist),
                            mContext.getString(R.string.des_add_friend_to_black_list)).setPromptButtonClickedListener(new PromptPopupDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {

                            RongIM.getInstance().addToBlacklist(mFriend.getUserId(), new RongIMClient.OperationCallback() {
                                @Override
                                public void onSuccess() {
                                    // The local entry stores only the user id, with the other two
                                    // fields left null.
                                    SealUserInfoManager.getInstance().addBlackList(new BlackList(mFriend.getUserId(), null, null));
                                    NToast.shortToast(mContext, "加入成功");
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                    NToast.shortToast(mContext, "加入失败");
                                }
                            });
                        }
                    }).show();
                }

                // Runs right after starting the removal or showing the prompt, so the toast from
                // either callback appears after this sheet is gone, using the stored context.
                dismiss();
            }
        });
        mCancelTv = (TextView) findViewById(R.id.cancel);
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface DetailDialogClickListener {
        void DetailClick();

        void ReportUserClick();
    }
}
