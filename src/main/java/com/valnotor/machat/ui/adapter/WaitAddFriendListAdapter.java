package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;

import java.util.List;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.model.UserInfo;

/**
 * 待添加好友列表（通讯录里已注册的用户和已发出的邀请），按拼音分组。
 * status "1"：显示“添加”按钮；status "0"：显示“等待验证”。
 */
public class WaitAddFriendListAdapter extends android.widget.BaseAdapter {

    private Context mContext;
    private List<Friend> mList;
    private OnAddFriendListener mListener;

    public interface OnAddFriendListener {
        void addFriend(String userId, String message);
    }

    public WaitAddFriendListAdapter(Context context, List<Friend> list, OnAddFriendListener listener) {
        mContext = context;
        mList = list;
        mListener = listener;
    }

    public void updateListView(List<Friend> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Friend getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * First row whose sort letter starts with the given character, -1 if none.
     */
    public int getPositionForSection(char section) {
        for (int i = 0; i < getCount(); i++) {
            String letters = mList.get(i).getLetters();
            if (!TextUtils.isEmpty(letters) && Character.toUpperCase(letters.charAt(0)) == section) {
                return i;
            }
        }
        return -1;
    }

    private char getSectionForPosition(int position) {
        String letters = mList.get(position).getLetters();
        return TextUtils.isEmpty(letters) ? '#' : Character.toUpperCase(letters.charAt(0));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_wait_add_friend, parent, false);
            holder = new ViewHolder();
            holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
            holder.portrait = (ImageView) convertView.findViewById(R.id.friend_portrait);
            holder.name = (TextView) convertView.findViewById(R.id.friend_name);
            holder.add = convertView.findViewById(R.id.friend_add);
            holder.state = (TextView) convertView.findViewById(R.id.friend_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Friend friend = mList.get(position);

        // The letter heading shows on the first row of each letter.
        char section = getSectionForPosition(position);
        if (getPositionForSection(section) == position) {
            holder.catalog.setVisibility(View.VISIBLE);
            holder.catalog.setText(String.valueOf(section));
        } else {
            holder.catalog.setVisibility(View.GONE);
        }

        String name = friend.isExitsDisplayName() ? friend.getDisplayName() : friend.getName();
        holder.name.setText(name);
        String portrait = SealUserInfoManager.getInstance().getPortraitUri(
                new UserInfo(friend.getUserId(), friend.getName(), friend.getPortraitUri()));
        ImageLoader.getInstance().displayImage(portrait, holder.portrait, App.getOptions());

        if ("1".equals(friend.getStatus())) {
            holder.add.setVisibility(View.VISIBLE);
            holder.state.setVisibility(View.GONE);
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Like the activity's own add from a search hit, no note is sent.
                        mListener.addFriend(friend.getUserId(), null);
                    }
                }
            });
        } else {
            holder.add.setVisibility(View.GONE);
            holder.add.setOnClickListener(null);
            holder.state.setVisibility(View.VISIBLE);
            holder.state.setText("等待验证");
        }
        return convertView;
    }

    static class ViewHolder {
        TextView catalog;
        ImageView portrait;
        TextView name;
        View add;
        TextView state;
    }
}
