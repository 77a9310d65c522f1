/*
 * Binds post list items to a RecyclerView through the refresh library's BaseRecyclerAdapter. Each
 * item shows an avatar image and a nickname, and a tap on the image is passed to a registered
 * HeadItemClick with its position and item. When the list holds six or more items, the last one is
 * drawn as a masked more entry instead of a nickname. The item count comes straight from the list
 * passed to the constructor.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.widget.SelectableRoundedImageView;

import io.rong.imageloader.core.ImageLoader;

import java.util.List;

public class HeadVideoAdapter  extends BaseRecyclerAdapter<HeadVideoAdapter.RecyclerViewHolder>  {

    private List<PostListItemBean> postItems;
    private Context context;
    private HeadItemClick itemClickListener;


    public HeadVideoAdapter(Context context, List<PostListItemBean> postItems){
        this.context = context;
        this.postItems = postItems;
    }

    /**
     * Setting a listener is optional. Until one is set, image taps are ignored because the click
     * handler checks for null.
     */
    public void setOnItemClick(HeadItemClick itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerViewHolder getViewHolder(View view) {
        return new RecyclerViewHolder(view, 0, false);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType,
                                                 boolean isItem) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_discover_head,
                parent,false);

        return new RecyclerViewHolder(v, viewType, true);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder,
                                 final int position, boolean isItem) {
        //这里进行数据的绑定

        try {
            final PostListItemBean postItemBean = postItems.get(position);
            try {
                //主题图片
                String portrait = postItemBean.getAvatar();
                ImageLoader.getInstance().displayImage(portrait, holder.mThrumIV, App.getOptions());
                // The listener captures the position and item of this bind, so a tap reports the
                // element shown at bind time. The listener is replaced on each rebind.
                holder.mThrumIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(itemClickListener != null){
                            itemClickListener.onItemClick(position,postItemBean);
                        }
                    }
                });
                //用户昵称
                holder.mNickNameTV.setText(postItemBean.getNick_name());
                // Visibility is first reset to the normal state because holders are recycled.
                // Without this reset, a cell that once showed more would stay masked when reused
                // for another position.
                holder.mNickNameTV.setVisibility(View.VISIBLE);
                holder.mMore.setVisibility(View.GONE);
                holder.mMaskIV.setVisibility(View.GONE);
                // Example: with 6 items, position 5 shows the mask and more and hides its
                // nickname. With 5 items no position qualifies, so every cell shows its nickname.
                if(postItems.size() >= 6){//the last item turns into a "more" entry
                    if(position == postItems.size() - 1){
                        holder.mMaskIV.setVisibility(View.VISIBLE);
                        holder.mMore.setVisibility(View.VISIBLE);
                        holder.mNickNameTV.setVisibility(View.GONE);
                    }
                }

                holder.mThrumIV.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            // Errors from fetching the item are only logged, so a bad position leaves the holder
            // showing its previous content.
            NLog.d("", "PostListAdapter onBindViewHolder" + e.toString());
        }
    }

    @Override
    public int getAdapterItemCount() {
        return postItems.size();
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder{
        private SelectableRoundedImageView mThrumIV;
        private SelectableRoundedImageView mMaskIV;
        private TextView mMore;
        private TextView mNickNameTV;
        /**
         * viewType is accepted but not used; the view lookups depend only on isItem.
         */
        public RecyclerViewHolder(View v, int viewType, boolean isItem) {
            super(v);
            if (isItem) {
                mThrumIV = (SelectableRoundedImageView) v.findViewById(R.id.imageView);
                mMaskIV = (SelectableRoundedImageView) v.findViewById(R.id.imageMaskView);
                mMore = (TextView) v.findViewById(R.id.more_textview);
                mNickNameTV = (TextView) v.findViewById(R.id.nick_name_tv);
            }
        }
    }

    public interface HeadItemClick{
        public void onItemClick(int position, PostListItemBean postItemBean);
    }

}
