/*
 * Detects the soft keyboard opening or closing from height changes of this layout and reports them
 * to an optional OnSoftKeyboardListener during measurement.
 */
package com.valnotor.machat.ui.widget.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * 聊天键盘自定义
 */

public class McSoftKeyLayout extends LinearLayout {
    /**
     * 软键盘隐藏/显示监听
     */
    private OnSoftKeyboardListener onSoftKeyboardListener;

    public McSoftKeyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public McSoftKeyLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compares the incoming height with the last measured one before super.onMeasure replaces
        // it: any shrink reports onShown, while only growth of more than a third of the display
        // height reports onHidden. E.g. on a 1920 display, growing from 1000 to 1700 is 700 > 640
        // and reports hidden; growing to 1500 reports nothing.
        if (onSoftKeyboardListener != null) {
            int newHeight = MeasureSpec.getSize(heightMeasureSpec);
            int oldHeight = getMeasuredHeight();
            if (oldHeight > newHeight) {
                onSoftKeyboardListener.onShown();
            } else {
                // 避免键盘收起误触，需根据屏幕高度具体设置
                final WindowManager wm = (WindowManager) getContext().getSystemService(
                        Context.WINDOW_SERVICE);
                int height = wm.getDefaultDisplay().getHeight();
                if (newHeight - oldHeight > height / 3) {
                    onSoftKeyboardListener.onHidden();
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置输入键盘改变监听
     *
     * @param listener 监听事件. null为清除
     */
    public final void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        this.onSoftKeyboardListener = listener;
    }

    /**
     * 软键盘隐藏/显示监听
     */
    public interface OnSoftKeyboardListener {

        public void onShown();

        public void onHidden();

    }

}
