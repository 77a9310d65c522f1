package com.valnotor.machat.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 表情面板：几行表情字符，最后一格是删除键（发送 "/DEL"）。
 */
public class EmojiBoard extends LinearLayout {

    private static final int COLUMNS = 8;

    private static final int[] EMOJIS = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
            0x1F60A, 0x1F60B, 0x1F60D, 0x1F618, 0x1F61C, 0x1F61D, 0x1F60E, 0x1F60F,
            0x1F612, 0x1F614, 0x1F622, 0x1F62D, 0x1F620, 0x1F621, 0x1F631, 0x1F633,
            0x1F644, 0x1F914, 0x1F44D, 0x1F44F, 0x1F64F, 0x1F4AA, 0x2764
    };

    private OnEmojiItemClickListener mListener;

    public interface OnEmojiItemClickListener {
        void onClick(String code);
    }

    public EmojiBoard(Context context) {
        this(context, null);
    }

    public EmojiBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);

        int total = EMOJIS.length + 1;
        LinearLayout row = null;
        for (int i = 0; i < total; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
            }
            final String code;
            String label;
            if (i < EMOJIS.length) {
                code = new String(Character.toChars(EMOJIS[i]));
                label = code;
            } else {
                code = "/DEL";
                label = "\u232B";
            }
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            cell.setText(label);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(code);
                    }
                }
            });
            row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setItemClickListener(OnEmojiItemClickListener listener) {
        mListener = listener;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
