/*
 * Forwards the message passed in the intent to several chats at once. onCreate wires up the list
 * and send button, then loadTargets fills mTargets with private and group conversations and
 * appends friends who have no private conversation yet. Tapping a row toggles its checked flag,
 * and the send button stays enabled only while something is checked. confirmSend shows the chosen
 * targets as avatars; send then fires one RongIMClient send per target and counts replies in
 * mPending and mFailed until the last reply shows a toast and closes the page.
 */
package com.valnotor.machat.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.adapter.MuiltSendAdapter;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 把一条消息（extra "Message"）转发给选中的会话或好友：
 * 列出最近会话（单聊、群聊）和还没有会话的好友，勾选后确认发送。
 */
public class AboutChatList extends BaseActivity {

    /**
     * The message to forward; only its content is reused, sent as a new message to each target.
     */
    private Message mMessage;
    /**
     * All rows in display order. The adapter and click positions index straight into it, so every
     * change must be followed by notifyDataSetChanged.
     */
    private List<Target> mTargets = new ArrayList<>();
    private TargetAdapter mAdapter;
    private Button mSendBtn;
    /**
     * Sends still waiting for a callback; set to the target count in send and counted down in
     * onSent.
     */
    private int mPending;
    /**
     * Failed sends in the current batch; any nonzero value turns the final toast into a failure
     * message.
     */
    private int mFailed;

    /** 一个可发送的目标 */
    private static class Target {
        /**
         * PRIVATE or GROUP; this decides both the send call and the placeholder portrait.
         */
        Conversation.ConversationType type;
        String id;
        /**
         * Conversation rows start with the target id here, which is replaced only when a friend or
         * cached user is found.
         */
        String name;
        /**
         * Portrait address. Only http addresses are loaded; anything else shows a placeholder.
         */
        String portrait;
        /**
         * Selection state, kept on the target so it survives row view recycling.
         */
        boolean checked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_chat_list);
        setTitle("选择聊天");
        // The caller must put the message under the key Message; send later reads its content.
        mMessage = getIntent().getParcelableExtra("Message");

        ListView listView = (ListView) findViewById(R.id.chat_list);
        mSendBtn = (Button) findViewById(R.id.chat_send);
        mAdapter = new TargetAdapter();
        listView.setAdapter(mAdapter);
        // Positions map straight to mTargets, since the list has no header rows.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Target target = mTargets.get(position);
                target.checked = !target.checked;
                mAdapter.notifyDataSetChanged();
                updateSendButton();
            }
        });
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSend();
            }
        });
        // Disables send before any target is loaded; loadTargets then fills the list
        // asynchronously.
        updateSendButton();
        loadTargets();
    }

    private void updateSendButton() {
        mSendBtn.setEnabled(!getChecked().isEmpty());
    }

    private List<Target> getChecked() {
        List<Target> checked = new ArrayList<>();
        for (Target target : mTargets) {
            if (target.checked) {
                checked.add(target);
            }
        }
        return checked;
    }

    private void loadTargets() {
        // Requests only private and group conversations. Friend rows are added on both success and
        // error, so friends still appear if the conversation list fails.
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                // Clears first so a repeated load does not duplicate rows.
                mTargets.clear();
                if (conversations != null) {
                    for (Conversation conversation : conversations) {
                        mTargets.add(fromConversation(conversation.getConversationType(), conversation.getTargetId()));
                    }
                }
                // Friends are added after conversations so that containsPrivate can skip users
                // already listed.
                addFriends();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                mTargets.clear();
                addFriends();
            }
        }, Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP);
    }

    /** 好友里还没有单聊会话的，接在会话后面 */
    private void addFriends() {
        List<Friend> friends = SealUserInfoManager.getInstance().getFriends();
        if (friends != null) {
            for (Friend friend : friends) {
                // Example: if a private chat with u1 is already listed, friend u1 is skipped and
                // friend u2 gets a new row at the end.
                if (!containsPrivate(friend.getUserId())) {
                    Target target = new Target();
                    target.type = Conversation.ConversationType.PRIVATE;
                    target.id = friend.getUserId();
                    // A friend's display name wins over the account name when one is set.
                    target.name = friend.isExitsDisplayName() ? friend.getDisplayName() : friend.getName();
                    target.portrait = SealUserInfoManager.getInstance().getPortraitUri(friend);
                    mTargets.add(target);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A linear scan, so adding n friends to m rows costs about n×m comparisons.
     */
    private boolean containsPrivate(String userId) {
        for (Target target : mTargets) {
            if (target.type == Conversation.ConversationType.PRIVATE && target.id.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a row for one conversation. Group rows keep the id as name and have no portrait.
     * Private rows take name and portrait from the friend record, or failing that from RongCloud's
     * cached user info, or else keep the id.
     */
    private Target fromConversation(Conversation.ConversationType type, String targetId) {
        Target target = new Target();
        target.type = type;
        target.id = targetId;
        target.name = targetId;
        if (type == Conversation.ConversationType.PRIVATE) {
            Friend friend = SealUserInfoManager.getInstance().getFriendByID(targetId);
            if (friend != null) {
                target.name = friend.isExitsDisplayName() ? friend.getDisplayName() : friend.getName();
                target.portrait = SealUserInfoManager.getInstance().getPortraitUri(friend);
            } else {
                UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(targetId);
                if (userInfo != null) {
                    target.name = userInfo.getName();
                    target.portrait = SealUserInfoManager.getInstance().getPortraitUri(userInfo);
                }
            }
        }
        return target;
    }

    /** 先用头像格子确认发给谁，再发送 */
    private void confirmSend() {
        // The checked list is built once here and sent unchanged when the user confirms.
        final List<Target> checked = getChecked();
        List<Friend> shown = new ArrayList<>();
        for (Target target : checked) {
            // Targets are wrapped as Friend objects only for the avatar grid; an empty portrait
            // becomes a null Uri.
            shown.add(new Friend(target.id, target.name, TextUtils.isEmpty(target.portrait) ? null : Uri.parse(target.portrait)));
        }
        GridView gridView = new GridView(this);
        gridView.setNumColumns(6);
        gridView.setAdapter(new MuiltSendAdapter(this, shown));
        new AlertDialog.Builder(this)
                .setTitle("发送给")
                .setView(gridView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sending starts only from this button; Cancel closes the dialog and
                        // leaves the selection as it was.
                        send(checked);
                    }
                })
                .show();
    }

    private void send(List<Target> targets) {
        // Disabled so a second tap cannot start another batch while replies are pending.
        mSendBtn.setEnabled(false);
        // Set before any send starts, so no callback can count down from a stale value. Example:
        // three targets give 3, and the third reply brings it to 0 and triggers the toast.
        mPending = targets.size();
        mFailed = 0;
        for (Target target : targets) {
            // Each target gets the same content object; the two null arguments are left unset.
            RongIMClient.getInstance().sendMessage(target.type, target.id, mMessage.getContent(), null, null,
                    new RongIMClient.SendMessageCallback() {
                        @Override
                        public void onSuccess(Integer messageId) {
                            onSent();
                        }

                        @Override
                        public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
                            // Counted before onSent so the final toast sees this failure.
                            mFailed++;
                            onSent();
                        }
                    });
        }
    }

    /**
     * Runs once per reply, and only the last reply shows the result and closes the page. Example:
     * with two targets and one failure, the second reply leaves mPending at 0 and mFailed at 1, so
     * the toast reports failure.
     */
    private void onSent() {
        mPending--;
        if (mPending > 0) {
            return;
        }
        // One failure is enough to report failure for the whole batch, even if the other targets
        // were sent.
        NToast.shortToast(mContext, mFailed == 0 ? "已发送" : "发送失败");
        finish();
    }

    private class TargetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTargets.size();
        }

        @Override
        public Object getItem(int position) {
            return mTargets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled row views; every field is set below, so no data from an earlier row
            // remains.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_chat_target, parent, false);
            }
            Target target = mTargets.get(position);
            ImageView portrait = (ImageView) convertView.findViewById(R.id.target_portrait);
            TextView name = (TextView) convertView.findViewById(R.id.target_name);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.target_check);
            // Only http portraits are loaded through ImageLoader; local or empty ones fall back to
            // a group or person placeholder.
            if (!TextUtils.isEmpty(target.portrait) && target.portrait.startsWith("http")) {
                ImageLoader.getInstance().displayImage(target.portrait, portrait, App.getOptions());
            } else {
                portrait.setImageResource(target.type == Conversation.ConversationType.GROUP
                        ? R.drawable.default_chatroom : R.drawable.de_default_portrait);
            }
            name.setText(target.name);
            // 勾选由整行点击切换
            check.setClickable(false);
            // The checked state comes from the target, so a recycled row never shows another row's
            // tick.
            check.setChecked(target.checked);
            return convertView;
        }
    }
}
