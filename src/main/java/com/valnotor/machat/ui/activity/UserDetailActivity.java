package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnotor.machat.App;
import com.valnotor.machat.Config;
import com.valnotor.machat.R;
import com.valnotor.machat.SealAppContext;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.model.base.BaseBean;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.FriendInvitationResponse;
import com.valnotor.machat.server.response.GetUserInfoByIdResponse;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.ui.widget.UserDetailMoreDialog;
import com.valnotor.machat.utils.PreferenceHelper;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

/**
 * 用户资料：头像、名字、加好友 / 发消息、动态、更多（删除好友、举报、黑名单）
 * extra "friend"：Friend；"type"：1 来自搜索，2 来自二维码（只知道 id，先取资料）
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener, UserDetailMoreDialog.DetailDialogClickListener {

    private static final int GET_USER_INFO = 10;
    private static final int ADD_FRIEND = 11;
    private static final int DELETE_FRIEND = 12;

    private ImageView mPortraitIv;
    private TextView mNameTv;
    private TextView mPhoneTv;
    private View mAddFriendBtn;
    private View mSendMessageBtn;
    private View mPostsView;
    private View mMoreView;

    private Friend mFriend;
    private String mPhone;
    private String mLoginId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        setTitle("详细资料");

        mPortraitIv = (ImageView) findViewById(R.id.user_portrait);
        mNameTv = (TextView) findViewById(R.id.user_name);
        mPhoneTv = (TextView) findViewById(R.id.user_phone);
        mAddFriendBtn = findViewById(R.id.user_add_friend);
        mSendMessageBtn = findViewById(R.id.user_send_message);
        mPostsView = findViewById(R.id.user_posts);
        mMoreView = findViewById(R.id.user_more);
        mAddFriendBtn.setOnClickListener(this);
        mSendMessageBtn.setOnClickListener(this);
        mPostsView.setOnClickListener(this);
        mMoreView.setOnClickListener(this);

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        mLoginId = sp.getString("loginid", "");

        mFriend = getIntent().getParcelableExtra("friend");
        int type = getIntent().getIntExtra("type", 0);
        if (isSelf()) {
            mPhone = sp.getString("loginphone", "");
        }

        if (type == 2) {
            // 扫码进来只有 id，先取资料
            mAddFriendBtn.setVisibility(View.GONE);
            mSendMessageBtn.setVisibility(View.GONE);
            mPostsView.setVisibility(View.GONE);
            mMoreView.setVisibility(View.GONE);
            LoadDialog.show(mContext);
            request(GET_USER_INFO);
        } else {
            showUser();
        }
    }

    private boolean isSelf() {
        return mFriend.getUserId().equals(mLoginId);
    }

    private boolean isFriend() {
        return SealUserInfoManager.getInstance().getFriendByID(mFriend.getUserId()) != null;
    }

    private String getShowName() {
        return mFriend.isExitsDisplayName() ? mFriend.getDisplayName() : mFriend.getName();
    }

    private void showUser() {
        ImageLoader.getInstance().displayImage(SealUserInfoManager.getInstance().getPortraitUri(mFriend), mPortraitIv, App.getOptions());
        mNameTv.setText(getShowName());
        if (TextUtils.isEmpty(mPhone)) {
            mPhoneTv.setVisibility(View.GONE);
        } else {
            mPhoneTv.setVisibility(View.VISIBLE);
            mPhoneTv.setText(mPhone);
        }

        boolean self = isSelf();
        boolean friend = isFriend();
        // 非好友可加好友；好友和自己可发消息
        mAddFriendBtn.setVisibility(!self && !friend ? View.VISIBLE : View.GONE);
        mSendMessageBtn.setVisibility(self || friend ? View.VISIBLE : View.GONE);
        mPostsView.setVisibility(View.VISIBLE);
        mMoreView.setVisibility(self ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == mAddFriendBtn) {
            LoadDialog.show(mContext);
            request(ADD_FRIEND);
        } else if (v == mSendMessageBtn) {
            RongIM.getInstance().startPrivateChat(mContext, mFriend.getUserId(), getShowName());
            // 关掉打开本页之前压入的页面（如添加好友页）
            SealAppContext.getInstance().popAllActivity();
            finish();
        } else if (v == mPostsView) {
            Intent intent = new Intent(mContext, ProfilePostActivity.class);
            intent.putExtra("user_id", mFriend.getUserId());
            intent.putExtra("user_avatar", SealUserInfoManager.getInstance().getPortraitUri(mFriend));
            intent.putExtra("user_name", getShowName());
            intent.putExtra("user_cover", isSelf() ? PreferenceHelper.getPostCover() : "");
            startActivity(intent);
        } else if (v == mMoreView) {
            RongIM.getInstance().getBlacklistStatus(mFriend.getUserId(), new RongIMClient.ResultCallback<RongIMClient.BlacklistStatus>() {
                @Override
                public void onSuccess(RongIMClient.BlacklistStatus status) {
                    showMoreDialog(status);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    // 取不到时按本地黑名单记录
                    showMoreDialog(SealUserInfoManager.getInstance().isInBlackList(mFriend.getUserId())
                            ? RongIMClient.BlacklistStatus.IN_BLACK_LIST : RongIMClient.BlacklistStatus.NOT_IN_BLACK_LIST);
                }
            });
        }
    }

    private void showMoreDialog(RongIMClient.BlacklistStatus status) {
        if (isFinishing()) {
            return;
        }
        UserDetailMoreDialog dialog = new UserDetailMoreDialog(mContext, mFriend, status, isFriend());
        dialog.setDetailDialogClickListener(this);
        dialog.show();
    }

    /**
     * 删除好友：服务器删除双方的好友关系，成功后删掉本地好友和与对方的会话
     */
    @Override
    public void DetailClick() {
        DialogWithYesOrNoUtils.getInstance().showDialog(mContext, "删除该好友？", new DialogWithYesOrNoUtils.DialogCallBack() {
            @Override
            public void executeEvent() {
                LoadDialog.show(mContext);
                request(DELETE_FRIEND);
            }

            @Override
            public void executeEditEvent(String editText) {
            }

            @Override
            public void updatePassword(String oldPassword, String newPassword) {
            }
        });
    }

    @Override
    public void ReportUserClick() {
        String uri = String.format(Config.kReportTopicURL, mFriend.getUserId(), "");
        Intent intent = new Intent(this, SealWebActivity.class);
        intent.putExtra("url", uri);
        startActivity(intent);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case GET_USER_INFO:
                return action.getUserInfoById2(mFriend.getUserId());
            case ADD_FRIEND:
                return action.sendFriendInvitation2(mFriend.getUserId(), null);
            case DELETE_FRIEND:
                return action.deleteFriend(mFriend.getUserId());
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        LoadDialog.dismiss(mContext);
        if (result == null) {
            return;
        }
        switch (requestCode) {
            case GET_USER_INFO:
                GetUserInfoByIdResponse response = (GetUserInfoByIdResponse) result;
                if (response.getCode() == 0 && response.data != null && response.data.user_info != null) {
                    GetUserInfoByIdResponse.UserInfo info = response.data.user_info;
                    Friend friend = SealUserInfoManager.getInstance().getFriendByID(mFriend.getUserId());
                    if (friend != null) {
                        mFriend = friend;
                    } else {
                        mFriend = new Friend(mFriend.getUserId(), info.nick_name, TextUtils.isEmpty(info.avatar) ? null : Uri.parse(info.avatar));
                    }
                    mPhone = info.phone_num;
                    showUser();
                } else {
                    NToast.shortToast(mContext, R.string.user_not_exists);
                }
                break;
            case ADD_FRIEND:
                FriendInvitationResponse invitation = (FriendInvitationResponse) result;
                if (invitation.getCode() == 0) {
                    NToast.shortToast(mContext, getString(R.string.request_success));
                    mAddFriendBtn.setVisibility(View.GONE);
                } else {
                    NToast.shortToast(mContext, getString(R.string.request_fail));
                }
                break;
            case DELETE_FRIEND:
                BaseBean deleted = (BaseBean) result;
                if (deleted.getCode() == 0) {
                    SealUserInfoManager.getInstance().deleteFriend(mFriend.getUserId());
                    RongIM.getInstance().removeConversation(Conversation.ConversationType.PRIVATE, mFriend.getUserId(), null);
                    finish();
                } else {
                    NToast.shortToast(mContext, deleted.getMsg());
                }
                break;
        }
    }
}
