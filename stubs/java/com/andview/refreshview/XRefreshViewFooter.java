// Stand-in for the XRefreshView library's com.andview.refreshview.XRefreshViewFooter (not served
// by the registry): the small load-more row shown under the list.
package com.andview.refreshview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class XRefreshViewFooter extends LinearLayout {

    private ProgressBar mProgress;
    private TextView mText;

    public XRefreshViewFooter(Context context) {
        this(context, null);
    }

    public XRefreshViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());

        mProgress = new ProgressBar(context);
        LayoutParams lp = new LayoutParams(size, size);
        lp.rightMargin = pad / 2;
        lp.topMargin = pad;
        lp.bottomMargin = pad;
        addView(mProgress, lp);

        mText = new TextView(context);
        mText.setTextColor(Color.parseColor("#999999"));
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LayoutParams tlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlp.topMargin = pad;
        tlp.bottomMargin = pad;
        addView(mText, tlp);

        onStateIdle();
    }

    /** Nothing to show: the row collapses to no height. */
    public void onStateIdle() {
        mProgress.setVisibility(View.GONE);
        mText.setVisibility(View.GONE);
    }

    /** A page is being loaded. */
    public void onStateLoading() {
        mProgress.setVisibility(View.VISIBLE);
        mText.setVisibility(View.VISIBLE);
        mText.setText("加载中…");
    }

    /** The list has no more pages. */
    public void onStateComplete() {
        mProgress.setVisibility(View.GONE);
        mText.setVisibility(View.VISIBLE);
        mText.setText("没有更多了");
    }
}
