/*
 * An ImageView with one extra call that hands a web address to Glide, which loads the picture into
 * this view using the view's own context.
 */
package com.valnotor.machat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * 按网址加载图片的 ImageView（红包发送者头像、商户 logo）
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageURL(String url) {
        Glide.with(getContext()).load(url).into(this);
    }
}
