/*
 * A plain ImageView subclass with the three standard constructors, so it can be created in code or
 * from XML with or without a default style. It adds no drawing of its own.
 */
package com.valnotor.machat.server.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 头像等使用的 ImageView（不做圆角裁剪）
 */
public class SelectableRoundedImageView extends ImageView {

    public SelectableRoundedImageView(Context context) {
        super(context);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
