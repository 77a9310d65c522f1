/*
 * Stand-in for the red-packet SDK's title bar: a plain bar with a back arrow and a title. The title
 * and background come from the layout's res-auto attributes "content" and "bankground" (a literal
 * or a resource reference), read by name.
 */
package com.velnetor.rplib.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBarView extends LinearLayout {
    private static final String NS = "http://schemas.android.com/apk/res-auto";

    public ActionBarView(Context context) {
        this(context, null);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.parseColor("#D84E43"));
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        TextView back = new TextView(context);
        back.setText("<");
        back.setTextColor(Color.WHITE);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        back.setPadding(pad, 0, pad, 0);
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            int titleRes = attrs.getAttributeResourceValue(NS, "content", 0);
            if (titleRes != 0) {
                title.setText(titleRes);
            } else if (attrs.getAttributeValue(NS, "content") != null) {
                title.setText(attrs.getAttributeValue(NS, "content"));
            }
            int bgRes = attrs.getAttributeResourceValue(NS, "bankground", 0);
            if (bgRes != 0) {
                setBackgroundResource(bgRes);
            } else if (attrs.getAttributeValue(NS, "bankground") != null) {
                setBackgroundColor(Color.parseColor(attrs.getAttributeValue(NS, "bankground")));
            }
        }
    }
}
