/*
 * Feeds a ListView from a list of PublicData, with one row per element showing a radio button and
 * two text lines. The list passed to the constructor is held by reference, so the count and the
 * rows follow whatever that list holds when the view asks. Rows are recycled through a ViewHolder
 * stored as the view tag.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.PublicData;

import java.util.List;

public class ActivityPublicListViewAdapter extends android.widget.BaseAdapter {
    private List<PublicData> mData;
    private Context mContext;
    private LayoutInflater mlayoutInflater;

    public ActivityPublicListViewAdapter(Context context, List<PublicData> dataList) {
        mContext = context;
        mData = dataList;
        mlayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means no recycled row is available. The layout is then inflated once,
        // and its child views are looked up and cached in the tag so later calls reuse them
        // without findViewById.
        if (convertView == null) {
            //实例化布局对象
            convertView = mlayoutInflater.inflate(R.layout.listview_activity_public_item, null);
            holder = new ViewHolder();
            holder.mSelectedRB = (RadioButton) convertView.findViewById(R.id.order_tv);
            holder.mTitleTV = (TextView) convertView.findViewById(R.id.song_name_tv);
            holder.mSubTitleTV = (TextView) convertView.findViewById(R.id.singer_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // All three widgets, including the checked state, are set on every call because a recycled
        // row still carries the values of the element it showed before.
        holder.mSelectedRB.setChecked(mData.get(position).isSelected());
        holder.mTitleTV.setText(mData.get(position).getTitle());
        holder.mSubTitleTV.setText(mData.get(position).getSubTitle());
        return convertView;
    }


    static class ViewHolder {
        public RadioButton mSelectedRB;
        public TextView mTitleTV;
        public TextView mSubTitleTV;
    }

}
