/*
 * Supplies a list view with rows that each show one comment as the commenter's name plus ": " and
 * the comment text, reusing recycled rows through a ViewHolder kept in the view's tag.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.post.PostListItemBean;

import java.util.List;

/**
 * 热门评论适配器
 */
public class PostListHotCommentAdapter extends BaseAdapter {

    private Context mContext;

    private List<PostListItemBean.TopTenCommentBean> topTenCommentBeanList;

    /**
     * The list is kept by reference, so changes made to it by the caller show up after the view is
     * told the data changed.
     */
    public PostListHotCommentAdapter(Context context, List<PostListItemBean.TopTenCommentBean> topTenCommentBeans){
        mContext = context;
        this.topTenCommentBeanList = topTenCommentBeans;
    }

    @Override
    public int getCount() {
        return topTenCommentBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside zero to size minus one give null rather than an
        // IndexOutOfBoundsException.
        if (position>= 0 && position < topTenCommentBeanList.size()){
            return topTenCommentBeanList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflation and the findViewById lookups happen only for a new row; a recycled row reads
        // its holder back from the tag set below.
        if(convertView==null){
            convertView= LayoutInflater.from(mContext).inflate(R.layout.item_post_hot_comment,null);
            viewHolder=new ViewHolder();
            viewHolder.mNameTv=(TextView)convertView.findViewById(R.id.comment_name_tv);
            viewHolder.mContentTv=(TextView)convertView.findViewById(R.id.comment_content_tv);
            convertView.setTag(viewHolder);
        }else {
            viewHolder=(ViewHolder)convertView.getTag();
        }

        PostListItemBean.TopTenCommentBean comment = (PostListItemBean.TopTenCommentBean) this.getItem(position);
        // The display name is used when it is neither null nor empty, otherwise the nick name, so
        // an empty display name with nick name "abc" shows "abc: ".
        if (!TextUtils.isEmpty(comment.getComment_create_display_name())) {
            viewHolder.mNameTv.setText(comment.getComment_create_display_name()+": ");
        } else {
            viewHolder.mNameTv.setText(comment.getComment_create_nick_name()+": ");
        }
        viewHolder.mContentTv.setText(comment.getComment_content());

        return convertView;
    }

    private static class ViewHolder{

        TextView mNameTv;
        TextView mContentTv;
    }
}
