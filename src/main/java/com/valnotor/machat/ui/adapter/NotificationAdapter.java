/*
 * Shows a list of notices (avatar, name, time, a post picture or post text, and a comment text or
 * like icon) in a RecyclerView through BaseRecyclerAdapter. The mode set with setViewType decides
 * whether a single load-more row follows the notices. getAdapterItemCount and
 * getAdapterItemViewType derive the rows from that mode and the list size; onCreateViewHolder
 * inflates the layout for each row type, and onBindViewHolder fills notice rows and wires taps.
 * Tapping a notice opens PostDetailActivity. A long press, or a tap on the load-more row, goes to
 * the ItemClickListener.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.model.notice.NoticeItemBean;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.widget.SelectableRoundedImageView;
import com.valnotor.machat.ui.activity.PostDetailActivity;
import com.valnotor.machat.utils.TimeUtils;

import io.rong.imageloader.core.ImageLoader;

import java.util.List;

public class NotificationAdapter extends BaseRecyclerAdapter<NotificationAdapter.RecyclerViewHolder> {

    /**
     * TYPE_* are modes for the whole list, set through setViewType; LAYOUT_TYPE_* are per-row
     * types that getAdapterItemViewType returns and onCreateViewHolder receives.
     */
    private final int TYPE_NORMAL = 0;
    private final int TYPE_VIEW_MORE = 1;
    private int mCurrentViewType = TYPE_NORMAL;

    private final int LAYOUT_TYPE_NOTICE = 1;
    private final int LAYOUT_TYPE_VIEW_MORE = 2;

    private Context mContext;
    /**
     * The list is kept by reference, so its current size sets the item count and the position of
     * the load-more row.
     */
    private List<NoticeItemBean> mNoticeList;

    private ItemClickListener mItemClickListener;

    /**
     * OnLoadMore comes from a tap on the load-more row; OnLongClick comes from a long press on a
     * notice, with its position.
     */
    public interface ItemClickListener {
        void OnLoadMore();

        void OnLongClick(int pos);
    }

    public void setViewType(int viewType) {
        mCurrentViewType = viewType;
        // Switching modes changes the item count and the last row's type, so every row is
        // refreshed.
        notifyDataSetChanged();
    }

    public NotificationAdapter(Context context, List<NoticeItemBean> noticeList) {
        mContext = context;
        mNoticeList = noticeList;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    @Override
    public RecyclerViewHolder getViewHolder(View view) {
        // Always builds a LAYOUT_TYPE_NOTICE holder, whatever layout the given view has.
        return new RecyclerViewHolder(view, LAYOUT_TYPE_NOTICE);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        View v = null;
        // Notice rows use item_notification and the load-more row uses item_view_more; the holder
        // is built with the same type.
        if (viewType == LAYOUT_TYPE_NOTICE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        } else if (viewType == LAYOUT_TYPE_VIEW_MORE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_more, parent, false);
        }
        return new RecyclerViewHolder(v, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, final int position, boolean isItem) {

        try {
            if (getAdapterItemViewType(position) == LAYOUT_TYPE_NOTICE) {
                // Notice rows map one to one onto list positions, since the load-more row can only
                // sit after the last notice.
                final NoticeItemBean noticeItem = mNoticeList.get(position);
                ImageLoader.getInstance().displayImage(noticeItem.getAvatar(), holder.mAvatarIv, App.getOptions());
                // A post picture takes precedence: when it has a URL the post text is hidden,
                // otherwise the text is shown only if it is not empty.
                if (noticeItem.getPicture_info() != null && !TextUtils.isEmpty(noticeItem.getPicture_info().getUrl())) {
                    holder.mPostIv.setVisibility(View.VISIBLE);
                    holder.mContentTv.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage(noticeItem.getPicture_info().getUrl(), holder.mPostIv, App.getOptions());
                } else {
                    holder.mPostIv.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(noticeItem.getContent())) {
                        holder.mContentTv.setVisibility(View.GONE);
                    } else {
                        holder.mContentTv.setVisibility(View.VISIBLE);
                        holder.mContentTv.setText(noticeItem.getContent());
                    }
                }
                holder.mNameTv.setText(noticeItem.getNick_name());
                // Type 0 shows the comment text, set to "" when empty so a recycled row loses its
                // old text; type 1 shows the like icon instead. For any other type both views keep
                // the visibility they had before.
                if (noticeItem.getType() == 0) {
                    holder.mCommentTypeTv.setVisibility(View.VISIBLE);
                    holder.mLikeTypeIv.setVisibility(View.GONE);
                    if(!TextUtils.isEmpty(noticeItem.getComment_content())) {
                        holder.mCommentTypeTv.setText(noticeItem.getComment_content());
                    } else {
                        holder.mCommentTypeTv.setText("");
                    }
                } else if (noticeItem.getType() == 1) {
                    holder.mCommentTypeTv.setVisibility(View.GONE);
                    holder.mLikeTypeIv.setVisibility(View.VISIBLE);
                }
                // The notice's create_time is passed to TimeUtils.getTimeStringForUnix together
                // with mContext, and the returned string is shown.
                holder.mTimeTv.setText(TimeUtils.getTimeStringForUnix(mContext, noticeItem.getCreate_time()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, PostDetailActivity.class);
                        // The notice's handle_id is sent under the "PostID" key.
                        intent.putExtra("PostID", noticeItem.getHandle_id());
                        mContext.startActivity(intent);
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mItemClickListener != null) {
                            // The position is the one captured at bind time. Returning false
                            // reports the long press as not consumed.
                            mItemClickListener.OnLongClick(position);
                        }
                        return false;
                    }
                });
            } else if (getAdapterItemViewType(position) == LAYOUT_TYPE_VIEW_MORE) {
                // This row only forwards taps to OnLoadMore and shows no notice data.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItemClickListener != null) {
                            mItemClickListener.OnLoadMore();
                        }
                    }
                });
            }

        }catch (Exception e){
            // Any exception while a row is bound is logged, and the row keeps what was already
            // set.
            NLog.e(e.toString());
        }
    }

    @Override
    public int getAdapterItemViewType(int position) {
        // The load-more type applies only in TYPE_VIEW_MORE mode, and only at position == size.
        // For example, with 5 notices positions 0 to 4 are notices and position 5 is the load-more
        // row.
        return (mCurrentViewType == TYPE_VIEW_MORE && position == mNoticeList.size()) ? LAYOUT_TYPE_VIEW_MORE : LAYOUT_TYPE_NOTICE;
    }

    @Override
    public int getAdapterItemCount() {
        // In TYPE_VIEW_MORE mode the count is one more than the list size, which makes room for
        // the load-more row. An empty list then gives a count of 1.
        return mCurrentViewType == TYPE_VIEW_MORE ? mNoticeList.size() + 1 : mNoticeList.size();
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private SelectableRoundedImageView mAvatarIv;
        private TextView mContentTv;
        private ImageView mPostIv;
        private TextView mNameTv;
        private TextView mCommentTypeTv;
        private ImageView mLikeTypeIv;
        private TextView mTimeTv;

        /**
         * Only itemView is used when binding LAYOUT_TYPE_VIEW_MORE rows; the other fields serve
         * notice rows.
         */
        public RecyclerViewHolder(View v, int viewType) {
            super(v);
            mAvatarIv = (SelectableRoundedImageView) v.findViewById(R.id.avatar_iv);
            mContentTv = (TextView) v.findViewById(R.id.post_content_tv);
            mPostIv = (ImageView) v.findViewById(R.id.post_iv);
            mNameTv = (TextView) v.findViewById(R.id.name_tv);
            mCommentTypeTv = (TextView) v.findViewById(R.id.comment_type_tv);
            mLikeTypeIv = (ImageView) v.findViewById(R.id.like_type_iv);
            mTimeTv = (TextView) v.findViewById(R.id.time_tv);
        }
    }

}
