/*
 * Shows incoming and answered friend requests and lets the user accept one or, from a long-press
 * menu, send the refusal request. Each time the screen resumes, it fetches the add-friend
 * messages. It turns both server lists into UserRelationshipResponse entries, adds the locally
 * saved history and sorts them newest first. The combined list is stored in
 * userRelationshipResponse and handed to the adapter. Button taps and long presses record a
 * position and msg_id in fields before a request. The matching onSuccess reads those fields back,
 * so each click must come before its response.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.server.broadcast.BroadcastManager;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.pinyin.CharacterParser;
import com.valnotor.machat.server.response.AddFriendMessageResponse;
import com.valnotor.machat.server.response.HandleAskResponse;
import com.valnotor.machat.server.response.UserRelationshipResponse;
import com.valnotor.machat.server.utils.CommonUtils;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.ui.adapter.NewFriendListAdapter;
import com.valnotor.machat.utils.ListDataSaveUtils;
import com.valnotor.machat.utils.PreferenceHelper;

import io.rong.imkit.utilities.OptionsPopupDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 新的好友列表
 */
public class NewFriendListActivity extends BaseActivity implements NewFriendListAdapter.OnItemButtonClick, View.OnClickListener {

    private ListView shipListView;
    private NewFriendListAdapter adapter;
    private TextView isData;
    /**
     * Position of the entry last tapped or long-pressed. onSuccess for AGREE_FRIENDS uses it to
     * find the accepted entry in userRelationshipResponse.
     */
    private int index;
    private String friendId;
    private final static int GET_ALL = 11;                 //获取所有好友
    private final static int AGREE_FRIENDS = 12;           //同意好友
    private final static int DENY_FRIENDS = 13;            //拒绝好友
    private final static int ASK_AND_ANSWER = 16;          //好友请求列表
    /**
     * Holds the list currently shown. It is replaced only when a reload yields at least one entry,
     * so positions from the adapter index into it.
     */
    private UserRelationshipResponse userRelationshipResponse;
    /**
     * Request id sent by the agree and deny calls. It is taken from the tapped entry's UserEntity
     * just before the request.
     */
    private String msg_id;
    /**
     * Passed to startActivityForResult. The list still reloads through onResume when the user
     * comes back.
     */
    private static final int FRIEND_LIST_REQUEST_CODE = 1001;  //添加好友的请求code

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friendlist);
        initView();
        // Only warns. The adapter is still set up and onResume still issues the request.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.check_network);
        }
        adapter = new NewFriendListAdapter(mContext);
        shipListView.setAdapter(adapter);
    }

    protected void initView() {
        setTitle(R.string.new_friends);
        shipListView = (ListView) findViewById(R.id.shiplistview);
        shipListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                itemLongClick(position);
                // Returning false leaves the long-press event unconsumed; the options dialog is
                // already shown by itemLongClick.
                return false;
            }
        });
        isData = (TextView) findViewById(R.id.isData);
        Button rightButton = getHeadRightButton();
        rightButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.de_address_new_friend));
        rightButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, including after AddFriendActivity closes, so
        // changes made there appear without a result handler.
        request(ASK_AND_ANSWER);
    }


    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        // Request codes arrive from request(...) and run off the UI thread; the id argument is not
        // used by these cases.
        switch (requestCode) {
            case AGREE_FRIENDS:
                NLog.e("ask-log", "AGREE_FRIENDS");
                // "1" marks acceptance and "2" in the deny case refusal; both use the msg_id
                // captured at click time.
                return action.handleAddFriend(msg_id, "1");
            case DENY_FRIENDS:
                return action.handleAddFriend(msg_id, "2");
            case ASK_AND_ANSWER:
                // Unhandled codes fall through to the base class after the switch.
                return action.getAddFriendMessage("0");
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // A null result skips all handling, including dismissing the loading dialog.
        if (result != null) {
            switch (requestCode) {
                case AGREE_FRIENDS:
                    NLog.e("handle_ask", "AGREE_FRIENDS--onsuccess--");
                    LoadDialog.dismiss(mContext);
                    HandleAskResponse agreeResponse = (HandleAskResponse) result;
                    if (agreeResponse.getCode() == 0) {
                        // Relies on index and userRelationshipResponse still describing the list
                        // the user tapped, since both were set in onButtonClick before the
                        // request.
                        UserRelationshipResponse.ResultEntity bean = userRelationshipResponse.getResult().get(index);
                        // Builds the local Friend from the request entry. The portrait is parsed
                        // into a Uri only when present, and the CharacterParser spellings of
                        // nickname and display name are stored alongside them.
                        SealUserInfoManager.getInstance().addFriend(new Friend(bean.getUser().getId(), bean.getUser().getNickname(), bean.getUser().getPortraitUri() == null ? null : Uri.parse(bean.getUser().getPortraitUri()), bean.getDisplayName(), null, null, String.valueOf(bean.getStatus()), null, CharacterParser.getInstance().getSpelling(bean.getUser().getNickname()), CharacterParser.getInstance().getSpelling(bean.getDisplayName())));
                        NToast.shortToast(mContext, R.string.agreed_friend);
                        // Two named broadcasts let other screens refresh their red dot and friend
                        // list.
                        BroadcastManager.getInstance(mContext).sendBroadcast("update_red_dot");
                        BroadcastManager.getInstance(mContext).sendBroadcast("update_friend");

                        // 将点击同意的状态置为已同意
                        List<UserRelationshipResponse.ResultEntity> temp = ListDataSaveUtils.getInstance(this).getHistoryList("friend_new_" + PreferenceHelper.getUser_id());
                        // The accepted entry goes first, marked 20 (the status the list uses for
                        // "agreed"), followed by any earlier history. The combined list is saved
                        // back under a per-user key, so a reload shows it as agreed even if the
                        // server list changes.
                        List<UserRelationshipResponse.ResultEntity> newTemp = new ArrayList<>();
                        bean.setStatus(20);
                        newTemp.add(bean);
                        if (temp!= null && temp.size() > 0) {
                            newTemp.addAll(temp);
                        }
                        // 保存到本地
                        ListDataSaveUtils.getInstance(this).setDataList("friend_new_" + PreferenceHelper.getUser_id(), newTemp);

                        // 重新加载数据
                        request(ASK_AND_ANSWER);
                    }

                    break;
                case DENY_FRIENDS:
                    LoadDialog.dismiss(mContext);
                    HandleAskResponse refuse = (HandleAskResponse) result;
                    // On any non-zero code nothing changes and the list is not reloaded.
                    if (refuse.getCode() == 0) {
                        // 重新加载数据
                        request(ASK_AND_ANSWER);
                    }
                    break;
                case ASK_AND_ANSWER:
                    LoadDialog.dismiss(mContext);
                    AddFriendMessageResponse addFriendMessageResponse = (AddFriendMessageResponse) result;
                    try {
                        NLog.e("MCTEST", "AddFriendMessageResponse:" + addFriendMessageResponse.toString());
                    } catch (Exception e) {

                    }
                    // answer_me may be null; the second loop below then adds nothing.
                    if (addFriendMessageResponse.code == 0 && addFriendMessageResponse.data != null && addFriendMessageResponse.data.ask_me != null) {
                        // Entries from ask_me are requests to this user. Server status 0 becomes
                        // 11, which onButtonClick treats as acceptable, and 1 becomes 20; other
                        // values keep the entity's default status.
                        List<AddFriendMessageResponse.AddFriendMessageResponseEntity> ask_me = addFriendMessageResponse.data.ask_me;
                        List<AddFriendMessageResponse.AddFriendMessageResponseEntity> answer_me = addFriendMessageResponse.data.answer_me;

                        // Server entries are added first and history entries after them; the sort
                        // below then reorders the whole list.
                        List<UserRelationshipResponse.ResultEntity> resultEntityresultList = new ArrayList<>();
                        for (int i = 0; i < ask_me.size(); i++) {
                            UserRelationshipResponse.ResultEntity resultEntityresult = new UserRelationshipResponse.ResultEntity();
                            AddFriendMessageResponse.AddFriendMessageResponseEntity addFriendMessageResponseEntity = ask_me.get(i);

                            resultEntityresult.setDisplayName(addFriendMessageResponseEntity.nick_name);
                            resultEntityresult.setMessage(addFriendMessageResponseEntity.msg);
                            if (addFriendMessageResponseEntity.status == 0)
                                resultEntityresult.setStatus(11);
                            if (addFriendMessageResponseEntity.status == 1)
                                resultEntityresult.setStatus(20);

                            // updatedAt is the current device time, not a server time. As a
                            // result, freshly fetched entries sort above history entries saved in
                            // earlier minutes.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            Date date = new Date();
                            String str = sdf.format(date);

                            resultEntityresult.setUpdatedAt(str);
                            NLog.e("setUpdatedAt","setUpdatedAt--"+str);

                            UserRelationshipResponse.ResultEntity.UserEntity userEntity = new UserRelationshipResponse.ResultEntity.UserEntity();
                            // msg_id is what handleAddFriend sends as the request identifier;
                            // entries built from answer_me set it the same way.
                            userEntity.msg_id = addFriendMessageResponseEntity.id;
                            userEntity.setId(addFriendMessageResponseEntity.user_id);
                            userEntity.setNickname(addFriendMessageResponseEntity.nick_name);
                            userEntity.setPortraitUri(addFriendMessageResponseEntity.avatar);
                            resultEntityresult.setUser(userEntity);
                            resultEntityresultList.add(resultEntityresult);
                        }
                        // Entries from answer_me carry no message text and only map status 0 to
                        // 11.
                        for (int j = 0; answer_me != null && j < answer_me.size(); j++) {
                            UserRelationshipResponse.ResultEntity resultEntityresult = new UserRelationshipResponse.ResultEntity();
                            AddFriendMessageResponse.AddFriendMessageResponseEntity addFriendMessageResponseEntity = answer_me.get(j);

                            resultEntityresult.setDisplayName(addFriendMessageResponseEntity.nick_name);
                            if (addFriendMessageResponseEntity.status == 0)
                                resultEntityresult.setStatus(11);

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            Date date = new Date();
                            String str = sdf.format(date);

                            resultEntityresult.setUpdatedAt(str);
                            NLog.e("setUpdatedAt","setUpdatedAt--"+str);

                            UserRelationshipResponse.ResultEntity.UserEntity userEntity = new UserRelationshipResponse.ResultEntity.UserEntity();
                            userEntity.msg_id = addFriendMessageResponseEntity.id;
                            // As in the ask_me loop, the user id is the other user's user_id.
                            userEntity.setId(addFriendMessageResponseEntity.user_id);
                            userEntity.setNickname(addFriendMessageResponseEntity.nick_name);
                            userEntity.setPortraitUri(addFriendMessageResponseEntity.avatar);
                            resultEntityresult.setUser(userEntity);
                            resultEntityresultList.add(resultEntityresult);
                        }

                        // 加载历史数据
                        List<UserRelationshipResponse.ResultEntity> temp = ListDataSaveUtils.getInstance(this).getHistoryList("friend_new_" + PreferenceHelper.getUser_id());
                        // History is appended as stored; entries already on the server are not
                        // merged with it.
                        if (temp != null && temp.size() > 0) {
                            resultEntityresultList.addAll(temp);
                        }

                        // When the combined list is empty, userRelationshipResponse keeps its
                        // previous value while the empty-state text is shown.
                        if (resultEntityresultList.size() > 0) {
                            isData.setVisibility(View.GONE);
                            userRelationshipResponse = new UserRelationshipResponse();
                            userRelationshipResponse.setResult(resultEntityresultList);
                        } else {
                            isData.setVisibility(View.VISIBLE);
                        }
                        if (resultEntityresultList.size() > 0) {
                            try {
                                Collections.sort(resultEntityresultList, new Comparator<UserRelationshipResponse.ResultEntity>() {
                                    @Override
                                    public int compare(UserRelationshipResponse.ResultEntity o1, UserRelationshipResponse.ResultEntity o2) {
                                        // Negating the comparison sorts descending. For this
                                        // "yyyy-MM-dd HH:mm" format, string order matches time
                                        // order: a value ending 10:30 beats one ending 09:05 on
                                        // the same day, because '1' > '0'. A null updatedAt
                                        // throws, which the catch logs, leaving the list unsorted.
                                        return 0 - o1.getUpdatedAt().compareTo(o2.getUpdatedAt());
                                    }
                                });
                            } catch (Exception e) {
                                NLog.e(e);
                            }
                        }

                        // Clears and refills the adapter each load, so it never holds stale rows;
                        // the click listener is re-attached every time.
                        adapter.removeAll();
                        adapter.addData(resultEntityresultList);
                        adapter.notifyDataSetChanged();
                        adapter.setOnItemButtonClick(this);

                    }
                    break;

            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Failures only close the loading dialog; no message is shown and nothing is retried.
        switch (requestCode) {
            case AGREE_FRIENDS:
                LoadDialog.dismiss(mContext);
                break;
            case DENY_FRIENDS:
                LoadDialog.dismiss(mContext);
                break;
            case ASK_AND_ANSWER:
                LoadDialog.dismiss(mContext);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onButtonClick(int position, View view, int status) {
        // index is recorded for every status, but a request is made only for 11.
        index = position;
        NLog.e("handle_ask", "-===position----" + position + "---status--" + status);
        switch (status) {
            case 11:
                try {
                    if (!CommonUtils.isNetworkConnected(mContext)) {
                        NToast.shortToast(mContext, R.string.check_network);
                    } else {
                        LoadDialog.show(mContext);
                        // Reads the tapped entry's user id and msg_id from
                        // userRelationshipResponse. An out-of-range position throws, and the catch
                        // prints it without sending a request.
                        friendId = userRelationshipResponse.getResult().get(position).getUser().getId();
                        msg_id = userRelationshipResponse.getResult().get(position).getUser().msg_id;
                        request(AGREE_FRIENDS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Always returns false, whatever the status.
        return false;
    }


    private void itemLongClick(final int position) {
        // The menu has a single option, the delete string. Choosing it (which == 0) sends the
        // refusal request for that entry.
        String[] items = new String[1];
        index = position;
        items[0] = getString(R.string.rc_dialog_item_message_delete);
        // Captured before the dialog opens, so denyFriends uses this entry's msg_id even though it
        // runs later.
        msg_id = userRelationshipResponse.getResult().get(position).getUser().msg_id;
        OptionsPopupDialog.newInstance(mContext, items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                switch (which) {
                    case 0:
                        denyFriends();
                        break;
                }
            }
        }).show();
    }

    private void denyFriends() {
        // The dialog is dismissed in onSuccess or onFailure for DENY_FRIENDS.
        LoadDialog.show(mContext);
        request(DENY_FRIENDS);
    }

    private Date stringToDate(UserRelationshipResponse.ResultEntity resultEntity) {
        return new Date();
    }

    @Override
    public void onClick(View v) {
        NLog.e("handle_ask", "onClick----");
        // Opened from the header's right button, set up in initView.
        Intent intent = new Intent(this, AddFriendActivity.class);
        startActivityForResult(intent, FRIEND_LIST_REQUEST_CODE);
    }


}
