package com.valnotor.machat.ui.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可加表头的 GridView：每个表头占满一整行，即占 numColumns 个位置（表头位置的 id 为 -1），
 * 后面才是适配器的格子。
 */
public class HeaderGridView extends GridView {

    private final List<FullWidthLayout> mHeaders = new ArrayList<>();
    private ListAdapter mOriginalAdapter;
    // No initializer: the GridView constructor sets it through setNumColumns before this
    // class's field initializers would run.
    private int mRequestedNumColumns;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHeaderView(View view) {
        FullWidthLayout container = new FullWidthLayout(getContext());
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeaders.add(container);
        if (mOriginalAdapter != null) {
            setAdapter(mOriginalAdapter);
        }
    }

    public int getHeaderViewCount() {
        return mHeaders.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mOriginalAdapter = adapter;
        if (adapter != null && mHeaders.size() > 0) {
            super.setAdapter(new HeaderViewGridAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mRequestedNumColumns = numColumns;
    }

    private int columns() {
        int n = getNumColumns();
        if (n <= 0) {
            // Before the first measure the grid only knows the requested count.
            n = mRequestedNumColumns;
        }
        return n > 0 ? n : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            // The header cells depend on the column count, which is only final after measuring.
            ((HeaderViewGridAdapter) adapter).setNumColumns(columns());
        }
    }

    /** Header holder that measures to the grid's full inner width. */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Empty cell of a header row, as tall as the header, so the grid starts the next row below
     * the header.
     */
    private static class EmptyCell extends View {

        private final View mHeader;

        EmptyCell(Context context, View header) {
            super(context);
            mHeader = header;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
        }
    }

    private class HeaderViewGridAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;
        private final DataSetObservable mObservable = new DataSetObservable();
        private int mNumColumns;

        HeaderViewGridAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mNumColumns = columns();
        }

        void setNumColumns(int numColumns) {
            if (mNumColumns != numColumns) {
                mNumColumns = numColumns;
                mObservable.notifyChanged();
            }
        }

        private int headerCells() {
            return mHeaders.size() * mNumColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int cells = headerCells();
            return position >= cells && mAdapter.isEnabled(position - cells);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mObservable.registerObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int cells = headerCells();
            return position < cells ? null : mAdapter.getItem(position - cells);
        }

        @Override
        public long getItemId(int position) {
            int cells = headerCells();
            return position < cells ? -1 : mAdapter.getItemId(position - cells);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cells = headerCells();
            if (position < cells) {
                if (position % mNumColumns == 0) {
                    return mHeaders.get(position / mNumColumns);
                }
                // The other cells of a header row stay empty; the header covers them.
                View empty = new EmptyCell(parent.getContext(), mHeaders.get(position / mNumColumns));
                empty.setVisibility(View.INVISIBLE);
                empty.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return empty;
            }
            return mAdapter.getView(position - cells, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            int cells = headerCells();
            return position < cells ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : mAdapter.getItemViewType(position - cells);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty() && mHeaders.isEmpty();
        }
    }
}
