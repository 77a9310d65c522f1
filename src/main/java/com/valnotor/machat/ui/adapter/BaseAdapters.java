package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：数据放在 dataSet 里，子类只写 getView。
 */
public abstract class BaseAdapters<T> extends android.widget.BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<T> dataSet = new ArrayList<>();

    public BaseAdapters(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return mContext;
    }

    /** Empties the data; the caller notifies. */
    public void removeAll() {
        dataSet.clear();
    }

    /** Appends the items; the caller notifies. */
    public void addData(List<T> data) {
        if (data != null) {
            dataSet.addAll(data);
        }
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
