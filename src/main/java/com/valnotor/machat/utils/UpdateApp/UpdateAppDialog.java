/*
 * Wraps an Android Dialog that offers an app update with a "later" button and an "update now"
 * button. The constructor builds everything in one pass: it inflates the layout, wires both
 * buttons, sizes and centers the window, and makes it cancelable by back press but not by outside
 * touches. Callers then chain the setters to fill in the version text and register a listener
 * before calling show, which applies the forced-upgrade mode. Both buttons dismiss the dialog, and
 * only "update now" notifies the listener.
 */
package com.valnotor.machat.utils.UpdateApp;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valnotor.machat.R;

/**
 * @ClassName: UpdateAppDialog
 */
public class UpdateAppDialog {
    private Dialog mDialog;
    private View mContentView;


    private TextView mDescribe;
    private TextView mVersionName;
    private Button mUpdateNextTime;
    private Button mUpdateRightNow;




    /**
     * Set once in the constructor and read only in show.
     */
    private boolean isMustUpgrade;

    private Context mContext;

    /**
     * May stay null; the update-now click handler checks for that before calling it.
     */
    private OnClickUpdateListener mListener;

    public UpdateAppDialog(Context mContext,boolean must_upgrade) {
        this.mContext = mContext;
        this.isMustUpgrade=must_upgrade;
        // The dialog must exist before create(), because each init step writes into it.
        mDialog = new Dialog(this.mContext, R.style.custom_dialog);
        create();
    }

    /**
     * Forced mode is applied here rather than at build time, so it overrides the cancelable flag
     * from initDialogPerformance or any earlier setDialogPerformance call, and nothing in this
     * class shows the later button again. Exceptions from showing are printed and swallowed, so
     * show returns normally.
     */
    public void show() {
        try {
            //如果必须强制升级 则禁用 下次提醒按钮和返回键和空白处点击
            if(isMustUpgrade) {
                mUpdateNextTime.setVisibility(View.GONE);
                mDialog.setCancelable(false);
            }
            mDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void dismiss() {
        // Does nothing when the dialog is not showing, so the click handlers and callers can all
        // call it without checking first.
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
    /**
     * 设置版本信息
     * @param versionName
     * @return
     */
    public UpdateAppDialog setVersionName(String versionName) {
        mVersionName.setText(versionName);
        return this;
    }

    /**
     * 设置描述应用信息
     * @param describe
     * @return
     */
    public UpdateAppDialog setDescribe(String describe) {
        // Empty or null text hides the description view instead of leaving a blank line.
        if (TextUtils.isEmpty(describe)){
            mDescribe.setVisibility(View.GONE);
        }else {
            mDescribe.setVisibility(View.VISIBLE);
            mDescribe.setText(describe);
        }
        return this;
    }

    public UpdateAppDialog setUpdateListener(OnClickUpdateListener listener){
        this.mListener=listener;
        return this;
    }

    /**
     * Replacing the view after construction drops the layout whose buttons were wired in initView,
     * along with their handlers.
     */
    public UpdateAppDialog setContentView(View view) {
        mDialog.setContentView(view);
        return this;
    }

    public UpdateAppDialog setWindowStyle(int width, int height, int x, int y, int gravity, int mAnimResId) {
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        // Zero or a negative id keeps the window's current animation.
        if (mAnimResId > 0) {
            window.setWindowAnimations(mAnimResId);
        }
        params.width = width;
        params.height = height;
        window.setAttributes(params);
        return this;
    }

    public UpdateAppDialog setDialogPerformance(boolean isCancelable, boolean isCanceledOnTouchOutside) {
        mDialog.setCancelable(isCancelable);
        mDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
        return this;
    }

    private void create() {
        // Order matters: initView must find the buttons before initListener attaches handlers to
        // them, or the listener step would dereference null fields.
        initView();
        initListener();
        initWindowStyle();
        initDialogPerformance();
    }

    private void initView() {
        mContentView = View.inflate(mContext, R.layout.dialog_update_app, null);
        mDescribe = (TextView) mContentView.findViewById(R.id.mDescribe);
        mVersionName = (TextView) mContentView.findViewById(R.id.mVersionName);
        mUpdateNextTime = (Button) mContentView.findViewById(R.id.mUpdateNextTime);
        mUpdateRightNow = (Button) mContentView.findViewById(R.id.mUpdateRightNow);
        setContentView(mContentView);
    }

    private void initListener() {
        mUpdateNextTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mUpdateRightNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then notifies, so the listener runs with the dialog already
                // closing.
                dismiss();
                if (mListener!=null) mListener.onClickUpdate();
            }
        });
    }

    /**
     * Default window values, written only by initWindowStyle; later setWindowStyle calls do not
     * update them.
     */
    private int mWidth;
    private int mHeight;
    private int xOffset;
    private int yOffset;
    private int mGravity;
    private int mAnimResId;

    private void initWindowStyle() {
        // Width comes from a dimension resource and height wraps the content; the window sits at
        // the center with no offset.
        mWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.x600);
        mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        xOffset = 0;
        yOffset = 0;
        mGravity = Gravity.CENTER;
        mAnimResId = R.style.anim_in_out;
        setWindowStyle(mWidth, mHeight, xOffset, yOffset, mGravity, mAnimResId);
    }

    private void initDialogPerformance() {
        // Back press cancels but outside touches do not; show turns cancelling off for forced
        // upgrades.
        setDialogPerformance(true, false);
    }

    public interface OnClickUpdateListener {
        void onClickUpdate();
    }
}
