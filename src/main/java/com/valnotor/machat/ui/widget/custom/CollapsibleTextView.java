package com.valnotor.machat.ui.widget.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 动态正文：超过 COLLAPSED_LINES 行时只显示前几行，下方“全文”展开，展开后“收起”。
 * 点击、长按正文交给本视图自己的监听器。
 */
public class CollapsibleTextView extends LinearLayout {

    private static final int COLLAPSED_LINES = 4;

    private TextView mContent;
    private TextView mToggle;
    private boolean mExpanded;
    private boolean mTextChanged;

    public CollapsibleTextView(Context context) {
        this(context, null);
    }

    public CollapsibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mContent = new TextView(context);
        mContent.setTextColor(Color.parseColor("#333333"));
        mContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mToggle = new TextView(context);
        mToggle.setTextColor(Color.parseColor("#576B95"));
        mToggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mToggle.setPadding(0, pad, pad, pad);
        mToggle.setVisibility(GONE);
        mToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mExpanded = !mExpanded;
                applyState();
            }
        });
        addView(mToggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** New text starts collapsed. */
    public void setText(String text) {
        mContent.setText(text);
        mExpanded = false;
        mTextChanged = true;
        requestLayout();
    }

    private void applyState() {
        mContent.setMaxLines(mExpanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        mToggle.setText(mExpanded ? "收起" : "全文");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTextChanged) {
            mTextChanged = false;
            // Measure the full text once to learn whether it needs the toggle.
            mContent.setMaxLines(Integer.MAX_VALUE);
            mToggle.setVisibility(GONE);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (mContent.getLineCount() > COLLAPSED_LINES) {
                mToggle.setVisibility(VISIBLE);
                applyState();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
