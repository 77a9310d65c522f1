package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.valnotor.machat.App;
import com.valnotor.machat.model.post.PostListItemBean;

import java.util.List;

import io.rong.imageloader.core.ImageLoader;

/**
 * 动态多图九宫格：每格是 MoreWidth 见方的图片，点击由调用者处理。格子在代码里创建。
 */
public class CommentPicGvAdapter extends android.widget.BaseAdapter {

    private Context mContext;
    private List<PostListItemBean.PictureInfoBean> mPics;
    private int mItemWidth;

    public CommentPicGvAdapter(Context context, List<PostListItemBean.PictureInfoBean> pics, int itemWidth) {
        mContext = context;
        mPics = pics;
        mItemWidth = itemWidth;
    }

    @Override
    public int getCount() {
        return mPics == null ? 0 : mPics.size();
    }

    @Override
    public PostListItemBean.PictureInfoBean getItem(int position) {
        return mPics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemWidth));
        } else {
            imageView = (ImageView) convertView;
        }
        ImageLoader.getInstance().displayImage(getItem(position).getUrl(), imageView, App.getOptions());
        return imageView;
    }
}
