/*
 * Shows a grid of local images and videos for picking, loading thumbnails with Glide and marking
 * picked entries with a check icon. setData replaces the items and clears the selection,
 * setItemSize fixes the square cell side and must get a positive width before any thumbnail loads,
 * and getView binds each recycled cell through its ViewHolder. Neither kind of tap changes the
 * selection here: both only report the position to ItemClickListener, and the pick list changes
 * only through select, setDefaultSelected or setData. isTypeAll decides whether videos can be
 * ticked.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valnotor.machat.R;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.server.utils.NToast;

import java.util.ArrayList;
import java.util.List;

public class SelectAblumAdapter extends android.widget.BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<LocalMedia> mImages = new ArrayList<>();
    /**
     * Picked entries; the icon click handler in getView checks them with contains (equals), while
     * bindData matches them by path ignoring case.
     */
    private List<LocalMedia> mSelectedImages = new ArrayList<>();
    /**
     * Side of a square cell in pixels; it stays 0 until setItemSize, and while it is 0 bindData
     * loads no image.
     */
    private int mItemSize;
    /**
     * Starts as MATCH_PARENT in both directions and becomes mItemSize by mItemSize once a size is
     * set.
     */
    private AbsListView.LayoutParams mItemLayoutParams;
    /**
     * Only the two-argument constructor sets it; when false, video cells hide their check icon.
     */
    private boolean isTypeAll;

    public SelectAblumAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
    }

    public SelectAblumAdapter(Context context,boolean isTypeAll) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
        this.isTypeAll = isTypeAll;
    }

    private ItemClickListener mItemClickListener;

    /**
     * 设置点击事件
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Toggles one entry without a refresh, so the caller must call notifyDataSetChanged for the
     * icons to follow.
     */
    public void select(LocalMedia image) {
        if (mSelectedImages.contains(image)) {
            mSelectedImages.remove(image);
        } else {
            mSelectedImages.add(image);
        }
    }

    /**
     * Replaces the old selection with the given entries and redraws; a null list throws in the
     * loop.
     */
    public void setDefaultSelected(List<LocalMedia> resultList) {
        mSelectedImages.clear();
        for (LocalMedia media : resultList) {
            mSelectedImages.add(media);
        }
        notifyDataSetChanged();
    }

    /**
     * 设置相册所有的图片数据
     */
    public void setData(List<LocalMedia> images) {
        // A new data set drops every earlier pick.
        mSelectedImages.clear();
        if (images != null) {
            // The list is kept by reference, not copied, so the caller's later edits show at the
            // next refresh.
            mImages = images;
        } else {
            // With null, the held list is emptied in place, which also empties a caller's list
            // handed in by an earlier call.
            mImages.clear();
        }
        notifyDataSetChanged();
    }

    public void setItemSize(int columnWidth) {
        // Skipping an unchanged width avoids rebuilding the params and redrawing the whole grid.
        if (mItemSize == columnWidth) {
            return;
        }
        mItemSize = columnWidth;
        mItemLayoutParams = new AbsListView.LayoutParams(mItemSize, mItemSize);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public LocalMedia getItem(int i) {
        return mImages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever setData changes the order.
        return i;
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {

        ViewHolder holder = null;
        // A new cell gets a ViewHolder that stores itself as the view tag, so a recycled cell's
        // getTag returns it.
        if (itemView == null) {
            itemView = mInflater.inflate(R.layout.item_select_image, parent, false);
            holder = new ViewHolder(itemView);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }
        if (holder != null) {
            holder.bindData(getItem(position));
        }
        // Params are swapped only when the height differs from the cell size, for example 0
        // against 240 right after setItemSize(240).
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) itemView.getLayoutParams();
        if (lp.height != mItemSize) {
            itemView.setLayoutParams(mItemLayoutParams);
        }

        final ViewHolder finalHolder = holder;
        // Listeners are set again on each bind so the captured position matches the data now shown
        // in the recycled cell.
        holder.indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // Unticking is always passed on; ticking is passed on only while fewer than 9
                    // are picked (0 to 8), so with 9 picked a toast shows instead and the icon
                    // stays. The icon is switched here before the listener runs.
                    if (mSelectedImages.contains(mImages.get(position))) {
                        finalHolder.indicator.setImageResource(R.drawable.ic_image_unselect);
                        mItemClickListener.ClickSelect(position);
                    } else {
                        if (mSelectedImages.size() < 9) {
                            finalHolder.indicator.setImageResource(R.drawable.ic_image_selected);
                            mItemClickListener.ClickSelect(position);
                        } else {
                            NToast.shortToast(mContext, "最多选择9张图片");
                        }
                    }

                }
            }
        });

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.ClickImage(position);
                }
            }
        });

        return itemView;
    }

    class ViewHolder {
        ImageView image;
        ImageView indicator;
        RelativeLayout mVideoRelativeLayout;
        TextView mVideoDuration;

        ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            indicator = view.findViewById(R.id.check_mark);

            mVideoRelativeLayout = view.findViewById(R.id.video_rl);
            mVideoDuration = view.findViewById(R.id.video_duration); // 视频时长
            view.setTag(this);
        }

        /**
         * The icon is reset first because a recycled cell may still show the previous item's tick.
         */
        void bindData(final LocalMedia data) {
            if (data == null) {
                return;
            }
            indicator.setImageResource(R.drawable.ic_image_unselect);
            for (LocalMedia bean : mSelectedImages) {
                if (bean.getPath().equalsIgnoreCase(data.getPath())) {
                    indicator.setImageResource(R.drawable.ic_image_selected);
                }
            }
            // 视频显示时长，勾选框只在全部类型时显示
            if (data.getDuration() > 0) {
                mVideoRelativeLayout.setVisibility(View.VISIBLE);
                // The duration is divided by 1000 before formatting, so 125000 becomes 125 seconds
                // and shows as 2:05.
                mVideoDuration.setText(formatDuration(data.getDuration() / 1000));

                if (isTypeAll){
                    indicator.setVisibility(View.VISIBLE);
                }else {
                    indicator.setVisibility(View.GONE);
                }

            } else {
                mVideoRelativeLayout.setVisibility(View.GONE);
                indicator.setVisibility( View.VISIBLE);

            }
            // Nothing loads until setItemSize has set a positive size, because the request is
            // sized to mItemSize square and center-cropped.
            if (mItemSize > 0) {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.icon_default_img).override(mItemSize, mItemSize).centerCrop();
                Glide.with(mContext).load(data.getPath()).apply(requestOptions).into(image);
            }
        }
    }

    /**
     * Minutes are not capped at 59, so 3725 seconds shows as 62:05.
     */
    private String formatDuration(final long second) {
        long min = second / 60;
        long sec = second % 60;
        return String.format("%d:%02d", min, sec);
    }

    /**
     * ClickImage reports a tap on the thumbnail, and ClickSelect a tap on the check icon that
     * passed the limit test.
     */
    public interface ItemClickListener {

        void ClickImage(int position);

        void ClickSelect(int position);
    }
}
