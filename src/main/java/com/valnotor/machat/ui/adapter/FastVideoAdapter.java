/*
 * Shows the comments of a post in a ListView, each row with the author's avatar, nickname, a
 * formatted creation time and the comment text. The caller's PostCommentBean list is read directly
 * on each getCount and getView. Row widgets are found once per inflated view and cached in a
 * ViewHolder tag, then rebound from the element at the row's position.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.model.post.PostCommentBean;
import com.valnotor.machat.server.widget.SelectableRoundedImageView;
import com.valnotor.machat.utils.TimeUtils;

import io.rong.imageloader.core.ImageLoader;

import java.util.List;

public class FastVideoAdapter extends android.widget.BaseAdapter {

    private List<PostCommentBean> mPostCommentBean;
    private Context mContext;
    private LayoutInflater mlayoutInflater;
    private long mGroupId;

    public FastVideoAdapter(Context context, List<PostCommentBean> postCommentBeans) {
        mContext = context;
        mPostCommentBean = postCommentBeans;
        mlayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mPostCommentBean.size();
    }

    @Override
    public Object getItem(int position) {
        return mPostCommentBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            //实例化布局对象
            convertView = mlayoutInflater.inflate(R.layout.fast_video_comment_list, null);
            holder = new ViewHolder();
            holder.roundedImageView = (SelectableRoundedImageView) convertView.findViewById(R.id.comment_head);
            holder.mNickName = (TextView) convertView.findViewById(R.id.nick_name);
            holder.mPublishTime = (TextView) convertView.findViewById(R.id.publish_time);
            holder.mCommentText = (TextView) convertView.findViewById(R.id.comment_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PostCommentBean postCommentBean = mPostCommentBean.get(position);
        // The shared ImageLoader instance loads the avatar into the recycled image view using the
        // app-wide user display options.
        ImageLoader.getInstance().displayImage(postCommentBean.getComment_create_avatar(), holder.roundedImageView, App.getUserOptions());
        holder.mNickName.setText(postCommentBean.getComment_create_nick_name());
        holder.mPublishTime.setText(TimeUtils.getTimeStringForUnix(mContext, postCommentBean.getCreate_time()));

        //评论文本
        String content = postCommentBean.getComment_content();
        // A reply prefix is added only when the comment has a reply target who differs from its
        // author, comparing ids without regard to case. A null target or a reply to oneself leaves
        // the text unchanged. Example: author id 12, reply id 34, reply nickname N and content hi
        // give 回复N:hi.
        if(postCommentBean.getComment_reply_user_id() != null
                && !postCommentBean.getComment_reply_user_id().equalsIgnoreCase(postCommentBean.getComment_create_user_id()
        )){
            content = "回复"+postCommentBean.getComment_reply_nick_name()+":"+content;
        }
        // The text is set on every call so that a recycled row never keeps an earlier comment or
        // prefix.
        holder.mCommentText.setText(content);
        return convertView;
    }


    static class ViewHolder {
        public SelectableRoundedImageView roundedImageView;
        public TextView mNickName;
        public TextView mPublishTime;
        public TextView mCommentText;
    }

}
