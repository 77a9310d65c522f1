// Stand-in for the XRefreshView library's com.andview.refreshview.recyclerview.BaseRecyclerAdapter
// (not served by the registry): a RecyclerView adapter with an optional header row before the
// data rows and an optional load-more row after them.
package com.andview.refreshview.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final int VIEW_TYPE_HEADER = -100;
    private static final int VIEW_TYPE_FOOTER = -101;

    private View mHeaderView;
    private View mCustomLoadMoreView;

    /** Holder for the header and load-more rows. */
    public abstract VH getViewHolder(View view);

    /** Holder for a data row; isItem is always true here. */
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem);

    /** Binds a data row; position is the index in the adapter's data (header not counted). */
    public abstract void onBindViewHolder(VH holder, int position, boolean isItem);

    /** Number of data rows, without header and load-more rows. */
    public abstract int getAdapterItemCount();

    /** View type of a data row, by data position. */
    public int getAdapterItemViewType(int position) {
        return 0;
    }

    /**
     * Inflates the layout as the header row shown before the data rows and returns it.
     */
    public View setHeaderView(int layoutId, RecyclerView recyclerView) {
        mHeaderView = LayoutInflater.from(recyclerView.getContext()).inflate(layoutId, recyclerView, false);
        notifyDataSetChanged();
        return mHeaderView;
    }

    /**
     * The view shown after the data rows as the load-more row.
     */
    public void setCustomLoadMoreView(View footerView) {
        footerView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mCustomLoadMoreView = footerView;
        notifyDataSetChanged();
    }

    public View getCustomLoadMoreView() {
        return mCustomLoadMoreView;
    }

    private int getStart() {
        return mHeaderView != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return getStart() + getAdapterItemCount() + (mCustomLoadMoreView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderView != null && position == 0) {
            return VIEW_TYPE_HEADER;
        }
        if (mCustomLoadMoreView != null && position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }
        return getAdapterItemViewType(position - getStart());
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return getViewHolder(mHeaderView);
        }
        if (viewType == VIEW_TYPE_FOOTER) {
            return getViewHolder(mCustomLoadMoreView);
        }
        return onCreateViewHolder(parent, viewType, true);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int type = getItemViewType(position);
        if (type == VIEW_TYPE_HEADER || type == VIEW_TYPE_FOOTER) {
            return;
        }
        onBindViewHolder(holder, position - getStart(), true);
    }
}
