/*
 * Binds friend-relationship entries to rows that show a user's portrait, nickname, request message
 * and a status label. getView reuses rows through a cached ViewHolder, casts each dataSet item to
 * UserRelationshipResponse.ResultEntity and fills the row from it. A tap on the status label goes
 * to the OnItemButtonClick listener with the row's position and status. A tap on the portrait
 * opens UserDetailActivity for that user. Any exception thrown while a row is bound is caught, so
 * getView still returns the view.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.server.pinyin.CharacterParser;
import com.valnotor.machat.server.response.UserRelationshipResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.server.widget.SelectableRoundedImageView;
import com.valnotor.machat.ui.activity.UserDetailActivity;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.model.UserInfo;

public class NewFriendListAdapter extends BaseAdapters {
    /**
     * Receives taps on the status label; while it is null, those taps do nothing.
     */
    OnItemButtonClick mOnItemButtonClick;

    public void setOnItemButtonClick(OnItemButtonClick onItemButtonClick) {
        this.mOnItemButtonClick = onItemButtonClick;
    }

    public NewFriendListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final UserRelationshipResponse.ResultEntity bean;

        // A new row is inflated only when there is no recycled view; its child views are looked up
        // once and kept in the tag, and recycled rows read them back from there.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.rs_ada_user_ship, parent, false);
            holder.mName = (TextView) convertView.findViewById(R.id.ship_name);
            holder.mMessage = (TextView) convertView.findViewById(R.id.ship_message);
            holder.mHead = (SelectableRoundedImageView) convertView.findViewById(R.id.new_header);
            holder.mState = (TextView) convertView.findViewById(R.id.ship_state);

            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        try {
            // Each dataSet item must be a ResultEntity; if the cast or any later step throws, the
            // catch below skips the rest, and the row keeps whatever the recycled view last
            // showed.
            bean = (UserRelationshipResponse.ResultEntity) dataSet.get(position);
            holder.mName.setText(bean.getUser().getNickname());
            String url = null;
            if (bean != null && bean.getUser() != null) {
                UserRelationshipResponse.ResultEntity.UserEntity user = bean.getUser();
                // The portrait URL comes from SealUserInfoManager, given a UserInfo built from the
                // entry's user; a null portrait string becomes a null Uri instead of being parsed.
                // With no user, url stays null and is passed to displayImage as it is.
                url = SealUserInfoManager.getInstance().getPortraitUri(new UserInfo(user.getId(), user.getNickname(), user.getPortraitUri() == null ? null : Uri.parse(user.getPortraitUri())));

            }
            ImageLoader.getInstance().displayImage(url, holder.mHead, App.getOptions());
            holder.mMessage.setText(bean.getMessage());

            // The status is read from the bean captured when the row was bound, so the listener
            // gets the status this row shows; the listener's boolean result is not used.
            holder.mState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemButtonClick != null) {
                        mOnItemButtonClick.onButtonClick(position, v, bean.getStatus());
                        NLog.e("handle_ask", "click--position--" + position);
                    }
                }
            });
            holder.mHead.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The entry is read from dataSet again when the tap happens, not from the
                        // bean bound to the row, so it reflects the list at that moment.
                        UserRelationshipResponse.ResultEntity bean = (UserRelationshipResponse.ResultEntity) dataSet.get(position);
                        UserRelationshipResponse.ResultEntity.UserEntity user = bean.getUser();

                        Intent intent = new Intent(getContext(), UserDetailActivity.class);
                        Friend friendInfo = SealUserInfoManager.getInstance().getFriendByID(user.getId());
                        // A user already known as a friend is passed on unchanged; otherwise a
                        // Friend is built from the entry's user, and an empty portrait is replaced
                        // by a RongGenerate default avatar made from the nickname and id.
                        if (friendInfo == null) {
                            UserInfo userInfo = new UserInfo(user.getId(),
                                    user.getNickname(),
                                    Uri.parse(TextUtils.isEmpty(user.getPortraitUri()) ? RongGenerate.generateDefaultAvatar(user.getNickname(), user.getId()) : user.getPortraitUri()));

                            friendInfo = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
                        }
                        NLog.d("NewFriendListAdapter", "-- holder.mHead.onClick--" + user.getId());
                        // UserDetailActivity reads the Friend from the "friend" extra; any failure
                        // on the way is only printed.
                        intent.putExtra("friend", friendInfo);
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Status 11 gets white text on the de_add_friend_bg_2 background; 10, 20, 21 and 30
            // get #999999 text and no background. Each case sets text, color and background
            // because recycled rows keep the previous row's values, and a status not listed leaves
            // all three as they were.
            switch (bean.getStatus()) {
                case 10:
                    holder.mState.setText(R.string.request);
                    holder.mState.setTextColor(Color.parseColor("#999999"));
                    holder.mState.setBackgroundDrawable(null);
                    break;
                case 11:

                    holder.mState.setText(R.string.agree);
                    holder.mState.setTextColor(Color.parseColor("#FFFFFF"));
                    holder.mState.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.de_add_friend_bg_2));
                    break;
                case 20:
                    holder.mState.setText(R.string.added);
                    holder.mState.setTextColor(Color.parseColor("#999999"));
                    holder.mState.setBackgroundDrawable(null);
                    break;
                case 21:
                    holder.mState.setText(R.string.ignore);
                    holder.mState.setTextColor(Color.parseColor("#999999"));
                    holder.mState.setBackgroundDrawable(null);
                    break;
                case 30:
                    holder.mState.setText(R.string.deleted);
                    holder.mState.setTextColor(Color.parseColor("#999999"));
                    holder.mState.setBackgroundDrawable(null);
                    break;
            }
        } catch (Exception e) {
        }
        return convertView;
    }

    class ViewHolder {
        TextView mMessage;
        TextView mName;
        SelectableRoundedImageView mHead;
        TextView mState;
    }

    public interface OnItemButtonClick {
        /**
         * Called with the row position, the tapped label and the entry's status at bind time.
         */
        public boolean onButtonClick(int position, View view, int status);
    }
}
