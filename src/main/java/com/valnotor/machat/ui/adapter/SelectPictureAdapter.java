/*
 * Works the same way as the album grid, but for still pictures held as SelectPicture entries, with
 * no video overlay. setData swaps in the picture list and clears picks, setItemSize sets the
 * square cell side needed before thumbnails load, and getView binds cells through a ViewHolder
 * kept in the view tag. Taps only report positions to ItemClickListener; the pick list changes
 * through select, setDefaultSelected and setData, and getImageByPath maps a path back to a listed
 * picture.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valnotor.machat.R;
import com.valnotor.machat.model.imageselect.SelectPicture;
import com.valnotor.machat.server.utils.NToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectPictureAdapter extends android.widget.BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<SelectPicture> mImages = new ArrayList<>();
    /**
     * Bound icons test membership with contains, so matching relies on SelectPicture.equals.
     */
    private List<SelectPicture> mSelectedImages = new ArrayList<>();
    private int mItemSize;
    private AbsListView.LayoutParams mItemLayoutParams;

    public SelectPictureAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
    }

    private ItemClickListener mItemClickListener;

    /**
     * 设置点击事件
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * No refresh follows, so the icons update only at the next notifyDataSetChanged.
     */
    public void select(SelectPicture image) {
        if (mSelectedImages.contains(image)) {
            mSelectedImages.remove(image);
        } else {
            mSelectedImages.add(image);
        }
    }

    /**
     * Builds a new SelectPicture for each path, with an empty second field and 0; these count as
     * picked in bindData only if SelectPicture.equals matches them to grid entries.
     */
    public void setDefaultSelected(List<String> resultList) {
        mSelectedImages.clear();
        for (String path : resultList) {
            SelectPicture image = new SelectPicture(path, "", 0);
            mSelectedImages.add(image);
        }
        notifyDataSetChanged();
    }

    /**
     * Linear search by path ignoring case; it returns the first hit, or null when the list is
     * empty or nothing matches.
     */
    public SelectPicture getImageByPath(String path) {
        if (mImages != null && mImages.size() > 0) {
            for (SelectPicture image : mImages) {
                if (image.path.equalsIgnoreCase(path)) {
                    return image;
                }
            }
        }
        return null;
    }

    /**
     * 设置相册所有的图片数据
     */
    public void setData(List<SelectPicture> images) {
        // Replacing the data always clears picks, so setDefaultSelected must come after setData
        // for the picks to survive.
        mSelectedImages.clear();
        if (images != null) {
            // Held by reference; a later null call empties this same list in place.
            mImages = images;
        } else {
            mImages.clear();
        }
        notifyDataSetChanged();
    }

    public void setItemSize(int columnWidth) {
        // An equal width means no change, so the grid is not redrawn.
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
    public SelectPicture getItem(int i) {
        return mImages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change when the data changes.
        return i;
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {

        ViewHolder holder = null;
        if (itemView == null) {
            itemView = mInflater.inflate(R.layout.item_select_image, parent, false);
            holder = new ViewHolder(itemView);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }
        if (holder != null) {
            holder.bindData(getItem(position));
        }
        // Cell params are replaced only when the height differs from mItemSize; before setItemSize
        // that size is 0.
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) itemView.getLayoutParams();
        if (lp.height != mItemSize) {
            itemView.setLayoutParams(mItemLayoutParams);
        }

        final ViewHolder finalHolder = holder;
        holder.indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // With 9 picked, ticking a new picture is refused with a toast, while
                    // unticking is always passed to ClickSelect. The icon is switched here before
                    // the listener runs.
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

        // A thumbnail tap carries only the position, and the listener looks up the picture through
        // getItem.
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

        ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            indicator = view.findViewById(R.id.check_mark);
            view.setTag(this);
        }

        void bindData(final SelectPicture data) {
            if (data == null) {
                return;
            }
            // The icon is set on both paths because the cell may be recycled from a picked
            // picture.
            if (mSelectedImages.contains(data)) {
                indicator.setImageResource(R.drawable.ic_image_selected);
            } else {
                indicator.setImageResource(R.drawable.ic_image_unselect);
            }
            File imgFile = new File(data.path);

            // Glide loads only after a positive size is set, requesting an mItemSize square,
            // center-cropped, with a placeholder while it loads.
            if (mItemSize > 0) {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.icon_default_img).override(mItemSize, mItemSize).centerCrop();
                Glide.with(mContext).load(data.path).apply(requestOptions).into(image);
            }
        }
    }

    public interface ItemClickListener {

        void ClickImage(int position);

        void ClickSelect(int position);
    }
}
