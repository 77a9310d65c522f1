/*
 * Resolves a group reached from a shared QR code and decides what the current user sees. onCreate
 * reads the group id, the inviter id and the stored login id, then a FIND_GROUP request fetches
 * the group; if it is found, its member list is checked for both the inviter and the current user.
 * A member goes straight into the group chat. A non-member whose inviter is still in the group
 * sees the group card with a join button, and anyone else sees an error. The join button sends
 * APPLY_GROUP and, on code 0, opens the chat.
 */
package com.valnotor.machat.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.GroupMember;
import com.valnotor.machat.db.Groups;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.AddGroupMemberResponse;
import com.valnotor.machat.server.response.GetGroupResponse;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.RongIM;

import java.util.List;

/**
 * Function:扫描二维码加群
 */
public class GroupInfoActivity extends BaseActivity {

    private LinearLayout mLGroupTop;
    private LinearLayout mLGroupBottom;
    private ImageView mGroupImageIv;
    private TextView mGroupNameTv;
    private TextView mGroupNumTv;
    private Button mJoinBtn;
    /**
     * Member count shown on the card, taken from the size of the loaded member list.
     */
    private int mGroupNum;
    private String mGroupId;
    /**
     * Stays null unless the FIND_GROUP result holds an entry whose id equals mGroupId; the member
     * lookup and the card both depend on it.
     */
    private Groups mGroup;
    private String mInviteId;//邀请人id
    private String mUserId;
    /**
     * Only ever set to true, when the logged-in user id is found among the members; it sends the
     * user straight into the chat.
     */
    private boolean isGroup;
    /**
     * Only ever set to true, when the inviter id is found among the members; without it a
     * non-member is refused.
     */
    private boolean isInvite;
    /**
     * Request codes passed to request() and routed back through doInBackground, onSuccess and
     * onFailure.
     */
    private static final int APPLY_GROUP = 21;
    private static final int FIND_GROUP = 22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        initView();

        mGroupId = getIntent().getStringExtra("groupId");
        mInviteId = getIntent().getStringExtra("inviteUid");

        // A missing login id becomes the empty string, so the membership check cannot mark the
        // user as a member.
        mUserId = getSharedPreferences("config", MODE_PRIVATE).getString("loginid", "");

        getGroup();
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        // Picks the server call by request code; an unknown code returns null, which onSuccess
        // ignores.
        Object result = null;
        switch (requestCode) {
            case APPLY_GROUP:
                result = action.applyGroup(mGroupId, mInviteId);
                break;

            case FIND_GROUP:
                result = action.getGroups2(mGroupId);
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // Dismissed on every callback to pair with the LoadDialog.show in joinGroup and getGroup.
        LoadDialog.dismiss(mContext);
        if (result != null) {
            switch (requestCode) {
                case APPLY_GROUP:
                    AddGroupMemberResponse res = (AddGroupMemberResponse) result;
                    Log.i("********************", "apply code:" + res.getCode());
                    // Only code 0 counts as a successful join; any other code leaves the screen
                    // unchanged and shows no message.
                    if (res.getCode() == 0) {
                        NToast.shortToast(mContext, getString(R.string.add_successful));
                        intoGroup();
                    }
                    break;

                case FIND_GROUP:
                    GetGroupResponse groupResponse = (GetGroupResponse) result;
                    // Starts at 0, so a null response matches neither branch and leaves mGroup
                    // unset.
                    int code = 0;
                    if (groupResponse != null)
                        code = groupResponse.getCode();
                    if (code == 200) {
                        List<GetGroupResponse.ResultEntity> list = groupResponse.getResult();
                        if (list != null && list.size() > 0) {
                            for (GetGroupResponse.ResultEntity groups : list) {
                                // Each matching entry overwrites mGroup, so with duplicate ids the
                                // last one wins.
                                if (mGroupId.equals(groups.getGroup().getId())) {
                                    mGroup = new Groups();
                                    mGroup.setGroupsId(groups.getGroup().getId());
                                    mGroup.setName(groups.getGroup().getName());
                                    mGroup.setPortraitUri(groups.getGroup().getPortraitUri());
                                }
                            }
                        }
                    } else if ((code > 1002 && code < 1016) || code == 1018) {
                        mLGroupTop.setVisibility(View.VISIBLE);
                        mGroupImageIv.setImageResource(R.drawable.error);
                        mGroupNameTv.setText("该群组已解散");
                    }
                    // The member lookup, which also supplies the count and both membership flags,
                    // runs only when a matching group was built.
                    if (mGroup != null) {
                        getGroupMembers();
                    }
                    break;
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // A failure only hides the loading dialog and shows a toast for the request that failed;
        // nothing is retried.
        LoadDialog.dismiss(mContext);
        switch (requestCode) {
            case APPLY_GROUP:
                NToast.shortToast(mContext, "添加群聊成员请求失败");
                break;

            case FIND_GROUP:
                NToast.shortToast(mContext, "请求群信息失败");
                break;

            default:
                break;
        }
    }

    private void initView() {
        mLGroupTop = (LinearLayout) findViewById(R.id.ll_group_top);
        mLGroupBottom = (LinearLayout) findViewById(R.id.ll_group_bottom);
        mGroupImageIv = (ImageView) findViewById(R.id.group_head_img);
        mGroupNameTv = (TextView) findViewById(R.id.group_name);
        mGroupNumTv = (TextView) findViewById(R.id.group_num);

        mJoinBtn = (Button) findViewById(R.id.join_group);
        mJoinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinGroup();
            }
        });
    }

    private void joinGroup() {
        LoadDialog.show(mContext);
        request(APPLY_GROUP, true);
    }

    private void getGroup() {
        LoadDialog.show(mContext);
        request(FIND_GROUP, true);
    }

    private void getGroupMembers() {
        SealUserInfoManager.getInstance().getGroupMembers(mGroupId, new SealUserInfoManager.ResultCallback<List<GroupMember>>() {
            @Override
            public void onSuccess(List<GroupMember> groupMembers) {
                // A null list leaves the screen unchanged, and so does onError, whose body is
                // empty.
                if (groupMembers != null) {
                    for (GroupMember groupMember : groupMembers) {
                        if (groupMember.getUserId().equalsIgnoreCase(mInviteId)) {
                            isInvite = true;
                        }
                        if (groupMember.getUserId().equalsIgnoreCase(mUserId)) {
                            isGroup = true;
                        }
                    }

                    // For a group of five members this stores 5, which the card shows as (共5人).
                    mGroupNum = groupMembers.size();
                    toGroupInfo();
                }
            }

            @Override
            public void onError(String errString) {
            }
        });
    }

    /**
     * Shows both the card and the join area, so it is reached only for a non-member whose inviter
     * is still in the group.
     */
    private void resetGroupInfo() {
        if (mGroup != null) {
            mLGroupTop.setVisibility(View.VISIBLE);
            mLGroupBottom.setVisibility(View.VISIBLE);

            mGroupNameTv.setText(mGroup.getName());
            mGroupNumTv.setText("(共" + mGroupNum + "人)");
            // Only values starting with http, which includes https, are loaded through
            // ImageLoader; empty or other values get the default group picture.
            if (!TextUtils.isEmpty(mGroup.getPortraitUri()) && mGroup.getPortraitUri().startsWith("http")) {
                ImageLoader.getInstance().displayImage(mGroup.getPortraitUri(), mGroupImageIv, App.getOptions());
            } else {
                mGroupImageIv.setImageResource(R.drawable.default_chatroom);
            }
        }
    }

    private void toGroupInfo() {
        // Membership takes priority: a member goes into the chat even if the inviter has left.
        if (isGroup) {
            intoGroup();
        } else {
            if (isInvite) {
                resetGroupInfo();
            } else {
                mLGroupTop.setVisibility(View.VISIBLE);
                mGroupImageIv.setImageResource(R.drawable.error);
                // Tells a non-member that the person who shared the code has left the group, so
                // joining is refused.
                mGroupNameTv.setText("该二维码分享者已离开群聊，无法加入");
            }
        }
    }

    private void intoGroup() {
        // Opens the group chat with an empty title, then closes this screen so Back does not
        // return here.
        RongIM.getInstance().startGroupChat(GroupInfoActivity.this, mGroupId, "");
        finish();
    }
}
