/*
 * Shows friends as square portrait images, one per Friend, with no other content in a cell. Each
 * cell is a plain ImageView created in code and reused as is. Its image comes from the portrait
 * URI supplied by SealUserInfoManager, or from a built-in drawable when no usable URI exists.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;

import io.rong.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MuiltSendAdapter extends android.widget.BaseAdapter {
    private Context mContext;
    private List<Friend> mFriends;

    public MuiltSendAdapter(Context context) {
        mContext = context;
        mFriends = new ArrayList<>();
    }

    public MuiltSendAdapter(Context context,List<Friend> friends) {
        mContext = context;
        mFriends = friends;
    }

    @Override
    public int getCount() {
        return mFriends.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Friend at that position.
        return position;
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
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            // The cell side is 70% of the screen width divided six ways. For example, a screen
            // 1080 pixels wide gives 756, and the cells are then 126 pixels square.
            int width = (int) (displayMetrics.widthPixels * 0.7);
            int size = width / 6;
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setPadding(5, 5, 5, 5);
        } else {
            imageView = (ImageView) convertView;
        }

        String portraitUri = SealUserInfoManager.getInstance().getPortraitUri(mFriends.get(position));
        // Only non-empty URIs that start with http are loaded remotely. Anything else, including
        // null, falls back to the chatroom image for type 1 and to the default portrait for every
        // other type.
        if (!TextUtils.isEmpty(portraitUri) && portraitUri.startsWith("http")) {
            ImageLoader.getInstance().displayImage(portraitUri, imageView, App.getOptions());
        } else {
            if (mFriends.get(position).getType()==1) {
                imageView.setImageResource(R.drawable.default_chatroom);
            } else
                imageView.setImageResource(R.drawable.de_default_portrait);
        }
        return imageView;
    }

}
