package com.valnotor.machat.ui.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 勾选按钮：包住一个根视图（里面一个图标 ImageView 和一个文字 TextView，或者根视图本身就是
 * TextView），按选中状态换图标。点击事件由调用者设置，自己不切换状态。
 */
public class CheckButton {

    private View mRoot;
    private ImageView mImage;
    private TextView mText;
    private int mNormalRes;
    private int mCheckedRes;
    private boolean mChecked;

    public CheckButton(View root, int normalDrawableRes, int checkedDrawableRes) {
        mRoot = root;
        mNormalRes = normalDrawableRes;
        mCheckedRes = checkedDrawableRes;
        if (root instanceof TextView) {
            mText = (TextView) root;
        } else if (root instanceof ImageView) {
            mImage = (ImageView) root;
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (mImage == null && child instanceof ImageView) {
                    mImage = (ImageView) child;
                } else if (mText == null && child instanceof TextView) {
                    mText = (TextView) child;
                }
            }
        }
        setChecked(false);
    }

    public void setText(int resId) {
        if (mText != null) {
            mText.setText(resId);
        }
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        int res = checked ? mCheckedRes : mNormalRes;
        if (mImage != null) {
            mImage.setImageResource(res);
        } else if (mText != null) {
            mText.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
        }
    }

    public boolean getChecked() {
        return mChecked;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mRoot.setOnClickListener(listener);
    }
}
