/*
 * Lets the user find people to add as friends in three ways: typing an 11-character phone number
 * starts a server lookup, the pending invitations from the server fill a pinyin-sorted list with a
 * letter sidebar, and the phone's contacts are uploaded when their digest has changed. Every
 * network call goes through request() with one of the request codes. doInBackground picks the
 * action call for that code, and onSuccess or onFailure update the views and close the LoadDialog.
 * Fields such as mPhone, mFriendId, addFriendMessage and contactsJson are read inside
 * doInBackground, so they must be set before request() is called. A successful invitation or
 * contact sync starts a new WAIT_FRIEND_LIST request, which rebuilds the list through
 * updateFriendsList.
 */
package com.valnotor.machat.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.SealAppContext;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.model.ContactEntity;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.pinyin.CharacterParser;
import com.valnotor.machat.server.pinyin.PinyinComparator;
import com.valnotor.machat.server.pinyin.SideBar;
import com.valnotor.machat.server.response.FriendInvitationResponse;
import com.valnotor.machat.server.response.SearchUserResponse;
import com.valnotor.machat.server.response.SyncContactsResponse;
import com.valnotor.machat.server.response.WaitAddFriendsResponse;
import com.valnotor.machat.server.utils.AMUtils;
import com.valnotor.machat.server.utils.CommonUtils;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.server.widget.SelectableRoundedImageView;
import com.valnotor.machat.ui.adapter.WaitAddFriendListAdapter;
import com.valnotor.machat.utils.ContactsUitl;
import com.valnotor.machat.utils.MD5Util;
import com.valnotor.machat.utils.PreferenceHelper;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * WaitAddFriendListAdapter calls back into addFriend when a row's add action is used, which is why
 * this activity passes itself to each adapter it creates.
 */
public class AddFriendActivity extends BaseActivity implements  WaitAddFriendListAdapter.OnAddFriendListener{
    /**
     * 展示好友列表
     */
    private ListView mListView;
    /**
     * Assigned only in updateFriendsList, the first time a list arrives. The adapter built in
     * initData is set on the ListView but is not stored here.
     */
    private WaitAddFriendListAdapter mFriendListAdapter;
    private TextView mNoFriends;
    /**
     * Replaced by the list handed to updateFriendsList rather than filled in place, so any earlier
     * reference to the old list no longer matches this field.
     */
    private List<Friend> mFriendList;
    private List<Friend> mFilteredFriendList;
    private CharacterParser mCharacterParser;
    private PinyinComparator mPinyinComparator;
    private SideBar mSidBar;
    private TextView mDialogTextView;
    /**
     * JSON of all phone contacts, built in syncContacts. It is read by doInBackground for
     * PHONE_LIST_SYNC and again in onSuccess to compute the saved digest, so it must not change
     * between the upload and its response.
     */
    private String contactsJson;

    /**
     * Id of the user to invite. It is set by requestAddFriend or by a successful phone search, and
     * it is read by doInBackground for ADD_FRIEND and by the click handlers on the search result.
     */
    private String mFriendId;
    private String addFriendMessage;

    /**
     * Trimmed search text, used by doInBackground for SEARCH_PHONE.
     */
    private String mPhone;
    private EditText mEtSearch;

    private LinearLayout searchItem;
    private LinearLayout search_result_no_such_user;
    private TextView searchName;
    private TextView add_friend;
    private SelectableRoundedImageView searchImage;

    /**
     * Filled as a side effect of isFriendOrSelf and passed to UserDetailActivity as the "friend"
     * extra.
     */
    private Friend mFriend;

    /**
     * Prompt that starts a contacts sync when tapped. It is shown while the pending list is empty
     * and hidden once the list has entries or a sync has answered.
     */
    private View mSyncContactsLayout;


    /**
     * 消息 UI 展示界面上触发的行为类型
     */
    private static final int CLICK_CONVERSATION_USER_PORTRAIT = 1;

    /**
     * 通过手机号码搜索
     */
    private static final int SEARCH_PHONE = 10;

    /**
     * 添加好友 。
     */
    private static final int ADD_FRIEND = 11;
    /**
     * Request code for loading pending invitations, both received and sent.
     */
    private static final int WAIT_FRIEND_LIST = 12;
    /**
     * 同步手机通讯录
     */
    private static final int PHONE_LIST_SYNC = 13;

    /**
     * 读取通讯录权限的请求码
     */
    private static final int READ_CONTACT_PERMISSION_REQUEST_CODE = 76;

    /**
     * initView must run before initData, because initData sets an adapter on the ListView that
     * initView looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contants_friend);
        setTitle(R.string.search_friend);
        initView();
        initData();

        mEtSearch = (EditText) findViewById(R.id.search_edit);
        searchItem = (LinearLayout) findViewById(R.id.search_result);
        search_result_no_such_user = (LinearLayout) findViewById(R.id.search_result_no_such_user);
        searchName = (TextView) findViewById(R.id.search_name);
        searchImage = (SelectableRoundedImageView) findViewById(R.id.search_header);
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check is on the raw length, while mPhone is trimmed. For example, ten digits
                // followed by a space have length 11, trim to 10 characters and then fail isMobile
                // with a toast. Any length other than 11 hides both result panels, so deleting one
                // digit clears the last result.
                if (s.length() == 11) {

                    mPhone = s.toString().trim();

                    if (!AMUtils.isMobile(mPhone)) {

                        NToast.shortToast(mContext, getString(R.string.invaild_phone_num));

                    } else {
                        hintKbTwo();
                        LoadDialog.show(mContext);
                        request(SEARCH_PHONE, true);
                    }
                } else {
                    searchItem.setVisibility(View.GONE);
                    search_result_no_such_user.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // If READ_CONTACTS is not yet granted, this returns without syncing, and the sync
        // continues from onRequestPermissionsResult once the user grants it.
        prepareSyncContacts();
    }

    /**
     * A null or empty id returns without a request. Otherwise the id and message are stored for
     * the ADD_FRIEND case of doInBackground. No LoadDialog is shown on this path.
     */
    private void requestAddFriend(final String friendId, final String message) {
        if (TextUtils.isEmpty(friendId))
            return;

        mFriendId = friendId;
        addFriendMessage = message;

        request(ADD_FRIEND);
    }

        /*
         * 初始化控件
         */
    private void initView() {

        mListView = (ListView) findViewById(R.id.listview);
        mNoFriends = (TextView) findViewById(R.id.show_no_friend);
        mSyncContactsLayout = findViewById(R.id.show_sync_contacts);
        mSidBar = (SideBar) findViewById(R.id.sidrbar);
        mDialogTextView = (TextView) findViewById(R.id.group_dialog);
        add_friend = (TextView) findViewById(R.id.add_friend);
        mSidBar.setTextView(mDialogTextView);

        LayoutInflater.from(this);

        // Both views start visible. updateFriendsList hides the sync prompt once a non-empty list
        // arrives.
        mNoFriends.setVisibility(View.VISIBLE);
        mSyncContactsLayout.setVisibility(View.VISIBLE);

        mSyncContactsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareSyncContacts();
            }
        });

        mSidBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = mFriendListAdapter.getPositionForSection(s.charAt(0));
                // getPositionForSection gives -1 when no row starts with that letter, and the list
                // then keeps its scroll position.
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        });
    }


    /**
     * Syncs only when the permission is already held. On Android M and above, checkPermission has
     * asked for it, and the answer arrives in onRequestPermissionsResult.
     */
    private void prepareSyncContacts() {
        boolean bContactPermission = checkPermission();

        if (bContactPermission) {
            syncContacts();
        }
    }
    /**
     * Reads all contacts, serializes them to JSON and uploads them only when the salted MD5
     * differs from the stored one. An empty contact list or empty JSON closes the dialog and
     * stops. For example, an unchanged address book for the same user gives the same digest, so
     * the dialog is dismissed and nothing is sent.
     */
    private void syncContacts() {
        LoadDialog.show(this);
        List<ContactEntity> contactEntityArrayList = ContactsUitl.getAllContacts();

        if (contactEntityArrayList == null || contactEntityArrayList.size() <= 0) {
            LoadDialog.dismiss(this);
            return;
        }

        contactsJson = JSON.toJSONString(contactEntityArrayList);
        if (TextUtils.isEmpty(contactsJson)) {
            LoadDialog.dismiss(this);
            return;
        }

        // 通讯录摘要与上次同步的不一致时才上传
        String md5CurContacts = MD5Util.getMD5String(contactsJson + PreferenceHelper.getUser_id());
        // An empty digest is always treated as changed and triggers an upload.
        if (TextUtils.isEmpty(md5CurContacts) || !md5CurContacts.equals(PreferenceHelper.getContactsMd5())) {
            LoadDialog.show(this);
            request(PHONE_LIST_SYNC, false);
        } else {
            LoadDialog.dismiss(this);
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it returns false and, on
     * API 23 and above, starts the system permission dialog as a side effect.
     */
    private boolean checkPermission() {
        boolean bContactPermission = true;
        if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACT_PERMISSION_REQUEST_CODE);
            }
            bContactPermission = false;
        }
        return bContactPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                case READ_CONTACT_PERMISSION_REQUEST_CODE: {
                    // grantResults can be empty if the request is interrupted. Indexing it then
                    // throws, and the catch below absorbs the exception.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        syncContacts();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
       * 初始化数据
       */
    private void initData() {
        LoadDialog.show(mContext);
        request(WAIT_FRIEND_LIST, true);

        mFriendList = new ArrayList<Friend>();

        WaitAddFriendListAdapter adapter = new WaitAddFriendListAdapter(this, mFriendList, this);
        mListView.setAdapter(adapter);

        mFilteredFriendList = new ArrayList<Friend>();
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = PinyinComparator.getInstance();
    }


    /**
     * Invoked by the list adapter. It forwards to requestAddFriend, which ignores an empty id.
     */
    @Override
    public void addFriend(String userId, String message) {
        // 添加好友事件
        requestAddFriend(userId, message);
    }


    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case SEARCH_PHONE:
                return action.searchUserByPhoneNumber(mPhone);

            case ADD_FRIEND:
                return action.sendFriendInvitation2(mFriendId, addFriendMessage);
            case WAIT_FRIEND_LIST:
                return action.getWaitAddFriendList();
            case PHONE_LIST_SYNC:
                return action.syncContacts(contactsJson);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        switch (requestCode) {
            // 根据手机号查找好友
            case SEARCH_PHONE:
                LoadDialog.dismiss(mContext);
                if (state == -200 || state == -400) {
                    super.onFailure(requestCode, state, result);
                } else {
                    NToast.shortToast(mContext, getString(R.string.user_not_exists));
                }
                break;

            // 添加好友请求
            case ADD_FRIEND:
                NToast.shortToast(mContext, getString(R.string.already_friends));
                LoadDialog.dismiss(mContext);
                break;
            case WAIT_FRIEND_LIST:
                LoadDialog.dismiss(mContext);
                break;

            case PHONE_LIST_SYNC:
                LoadDialog.dismiss(this);
                break;
        }
    }

    public void startChat(String userId, String name) {
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        if (result != null) {
            switch (requestCode) {

                // 添加好友
                case ADD_FRIEND:
                    FriendInvitationResponse addFriendResponse = (FriendInvitationResponse) result;
                    // Code 0 counts as success and reloads the pending list. Any other code shows
                    // request_fail.
                    if (addFriendResponse.getCode() == 0) { // 添加好友成功
                        LoadDialog.dismiss(mContext);
                        NToast.shortToast(mContext, getString(R.string.request_success));
                        request(WAIT_FRIEND_LIST, true);
                    } else {
                        NToast.shortToast(mContext, getString(R.string.request_fail));
                        LoadDialog.dismiss(mContext);
                    }

                    break;

                case SEARCH_PHONE:
                    LoadDialog.dismiss(mContext);

                    SearchUserResponse userInfoByPhoneResponse = (SearchUserResponse) result;
                    try {
                        // The result card appears only for code 0 with data and user_info. Code 0
                        // with data but no user_info shows the no-such-user panel. A non-zero code
                        // or null data leaves both panels as they were, and exceptions are only
                        // printed.
                        if (userInfoByPhoneResponse.code == 0) {
                            if (userInfoByPhoneResponse != null && userInfoByPhoneResponse.data != null) {
                                if (userInfoByPhoneResponse.data.user_info != null) {
                                    searchItem.setVisibility(View.VISIBLE);
                                    search_result_no_such_user.setVisibility(View.GONE);
                                    // Stored so that the add button and the card click below
                                    // invite this user.
                                    mFriendId = userInfoByPhoneResponse.data.user_info._id;

                                    String name = userInfoByPhoneResponse.data.user_info.nick_name;
                                    String user_id = userInfoByPhoneResponse.data.user_info._id;
                                    // The avatar string becomes the UserInfo portrait, and
                                    // SealUserInfoManager then chooses the URI that is displayed.
                                    UserInfo userInfo = new UserInfo(user_id, name, Uri.parse(userInfoByPhoneResponse.data.user_info.avatar));
                                    String uri = SealUserInfoManager.getInstance().getPortraitUri(userInfo);
                                    ImageLoader.getInstance().displayImage(uri, searchImage, App.getOptions());
                                    searchName.setText(userInfoByPhoneResponse.data.user_info.nick_name);
                                    boolean is_friend = userInfoByPhoneResponse.data.is_friend;
                                    // For an existing friend, only the label changes, and no new
                                    // click listener is set on add_friend.
                                    if (is_friend == true) {
                                        add_friend.setText(R.string.already_friends);

                                        startChat(user_id, name);

                                    } else {
                                        add_friend.setText(R.string.add_friend);
                                        add_friend.setBackgroundResource(R.drawable.bg_add_py_blue);
                                        add_friend.setTextColor(getResources().getColor(R.color.white));

                                        // If the search text is the user's own login phone, or the
                                        // id is in the local friend cache, the button opens
                                        // UserDetailActivity with type 1 instead. Otherwise it
                                        // needs a network connection and a non-empty id, greys
                                        // itself out and sends ADD_FRIEND with whatever
                                        // addFriendMessage last held, which is null if
                                        // requestAddFriend never ran.
                                        add_friend.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (isFriendOrSelf(mFriendId)) {
                                                    Intent intent = new Intent(AddFriendActivity.this, UserDetailActivity.class);
                                                    intent.putExtra("friend", mFriend);
                                                    intent.putExtra("type", 1);

                                                    startActivity(intent);
                                                    SealAppContext.getInstance().pushActivity(AddFriendActivity.this);
                                                } else {
                                                    if (!CommonUtils.isNetworkConnected(mContext)) {
                                                        NToast.shortToast(mContext, R.string.network_not_available);
                                                    } else if (!TextUtils.isEmpty(mFriendId)) {
                                                        LoadDialog.show(mContext);
                                                        add_friend.setText(R.string.request);
                                                        add_friend.setBackgroundColor(getResources().getColor(R.color.text_bgcolor_gray));
                                                        add_friend.setTextColor(getResources().getColor(R.color.text_color_gray));

                                                        request(ADD_FRIEND);
                                                    } else {
                                                        NToast.shortToast(mContext, "id is null");
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    // Same decision as the add button, but sending the invitation
                                    // leaves the button's look unchanged.
                                    searchItem.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (isFriendOrSelf(mFriendId)) {
                                                Intent intent = new Intent(AddFriendActivity.this, UserDetailActivity.class);
                                                intent.putExtra("friend", mFriend);
                                                intent.putExtra("type", 1);

                                                startActivity(intent);
                                                SealAppContext.getInstance().pushActivity(AddFriendActivity.this);
                                            } else {
                                                if (!CommonUtils.isNetworkConnected(mContext)) {
                                                    NToast.shortToast(mContext, R.string.network_not_available);
                                                } else if (!TextUtils.isEmpty(mFriendId)) {
                                                    LoadDialog.show(mContext);
                                                    request(ADD_FRIEND);
                                                } else {
                                                    NToast.shortToast(mContext, "id is null");
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    searchItem.setVisibility(View.GONE);
                                    search_result_no_such_user.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case WAIT_FRIEND_LIST:
                    // Received invitations from data.list get "1" in that constructor slot, and
                    // sent ones from send_friend_list get "0". Both use "+86" and the nick name
                    // for the four name fields. Each loop has its own try, so a failure in one
                    // keeps the entries already added. For example, two received and one sent give
                    // three Friend objects, which are sorted later.
                    WaitAddFriendsResponse waitAddFriendsResponse = (WaitAddFriendsResponse) result;
                    LoadDialog.dismiss(mContext);

                    if (waitAddFriendsResponse.code == 0) {
                        List<Friend> friendsList = new ArrayList<Friend>();
                        try {
                            List<WaitAddFriendsResponse.WaitAddFriendsResponseData.WaitAddFriendsResponseEntity> list = waitAddFriendsResponse.data.list;
                            if (list != null && list.size() > 0) {
                                for (WaitAddFriendsResponse.WaitAddFriendsResponseData.WaitAddFriendsResponseEntity entity : list) {
                                    Friend friend = new Friend(entity._id,
                                                               entity.nick_name,
                                                               Uri.parse(entity.avatar),
                                                               entity.nick_name,
                                                "+86",
                                                               entity.phone_num,
                                                               "1",
                                                               0L,
                                                               entity.nick_name,
                                                               entity.nick_name);
                                    friendsList.add(friend);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            List<WaitAddFriendsResponse.WaitAddFriendsResponseData.SendFriendListEntity> send_friend_list = waitAddFriendsResponse.data.send_friend_list;
                            if (send_friend_list != null && send_friend_list.size() > 0) {
                                for (WaitAddFriendsResponse.WaitAddFriendsResponseData.SendFriendListEntity entity : send_friend_list) {
                                    Friend friend = new Friend(entity._id,
                                                               entity.nick_name,
                                                               Uri.parse(entity.avatar),
                                                               entity.nick_name,
                                                "+86",
                                                               entity.phone_num,
                                                               "0",
                                                               0L,
                                                               entity.nick_name,
                                                               entity.nick_name);
                                    friendsList.add(friend);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 更新列表
                        updateFriendsList(friendsList);
                    } else {
                        NToast.shortToast(mContext, getString(R.string.request_fail));
                    }
                    break;
                case PHONE_LIST_SYNC: {
                    // The sync prompt is hidden before the code is checked. On code 0, the digest
                    // of the same contactsJson plus user id is saved, so the next syncContacts
                    // skips an unchanged upload, and then the pending list is reloaded.
                    mSyncContactsLayout.setVisibility(View.GONE);
                    LoadDialog.dismiss(this);
                    SyncContactsResponse syncContactsResponse = (SyncContactsResponse)result;
                    if(syncContactsResponse == null)
                        return;

                    if(syncContactsResponse.code == 0) {
                        PreferenceHelper.saveContactsMd5(MD5Util.getMD5String(contactsJson + PreferenceHelper.getUser_id()));
                        LoadDialog.show(this);
                        request(WAIT_FRIEND_LIST, false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Replaces mFriendList with the given list and sorts it with PinyinComparator. It then pushes
     * the list into the existing adapter if the previous list had entries; if the previous list
     * was empty or null, it creates and binds a new adapter. An empty new list shows the sync
     * prompt and skips letter assignment. The sidebar is made visible in both branches.
     */
    private void updateFriendsList(List<Friend> listFriends) {
        boolean bFriendListExist = false;
        if (mFriendList != null && mFriendList.size() > 0) {
            bFriendListExist = true;
            mFriendList.clear();
        }

        mFriendList = listFriends;


        if (mFriendList == null || mFriendList.size() <= 0) {
            mSyncContactsLayout.setVisibility(View.VISIBLE);
        } else {
            handleFriendDataForSort();
            mSyncContactsLayout.setVisibility(View.GONE);
        }

        NLog.e("MCTEST", "Friend List:" + mFriendList.toString());
        Collections.sort(mFriendList, mPinyinComparator);
        if (bFriendListExist) {
            mSidBar.setVisibility(View.VISIBLE);

            mFriendListAdapter.updateListView(mFriendList);
        } else {
            mSidBar.setVisibility(View.VISIBLE);
            // 加载好友数据
            mFriendListAdapter = new WaitAddFriendListAdapter(this, mFriendList, this);
            mListView.setAdapter(mFriendListAdapter);
        }
    }


    /**
     * android 返回键
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home button, hides the keyboard and closes the screen.
        hintKbTwo();
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard only when the input method is active and a focused view with a window
     * token exists, which avoids calls on a null focus.
     */
    private void hintKbTwo() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Matches the current search text, not the id, against the saved login phone. On a match, it
     * builds a Friend from the saved login id, nickname and portrait and returns true. Otherwise
     * it returns true only if the local cache has a friend with this id. Either way, mFriend is
     * left holding the result, which may be null.
     */
    private boolean isFriendOrSelf(String id) {

        final String phone = mEtSearch.getText().toString().trim();

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        final String loginphone = sp.getString("loginphone", "");
        if (phone != null) {
            if (phone.equals(loginphone)) {
                mFriend = new Friend(sp.getString("loginid", ""), sp.getString("loginnickname", ""), Uri.parse(sp.getString("loginPortrait", "")));
                return true;
            } else {
                mFriend = SealUserInfoManager.getInstance().getFriendByID(id);
                if (mFriend != null) {
                    return true;
                }
            }
        }
        return false;
    }


    /*
     * 为有显示名的好友设置拼音首字母
     */
    private void handleFriendDataForSort() {
        for (Friend friend : mFriendList) {

            if (friend.isExitsDisplayName()) {
                String pinyin = mCharacterParser.getSpelling(friend.getDisplayName());
                pinyin = replaceFirstCharacterWithUppercase(pinyin);
                friend.setLetters(pinyin);
            }

        }
        NLog.e("MCTEST", "handleFriendDataForSort");
    }

    /**
     * 将拼音首字母转为大写；首字符不是字母或数字时返回“#”
     *
     * @param pinyin 要处理的拼音
     * @return 处理后的拼音
     */
    private String replaceFirstCharacterWithUppercase(String pinyin) {
        if(!TextUtils.isEmpty(pinyin)) {
            char start = pinyin.charAt(0);
            if(start >= 'a' && start <= 'z') {
                start = (char) (start - 'a' + 'A');
            } else if ((start >= 'A' && start <= 'Z') || (start >= '0' && start <= '9')) {
                start = start;
            } else {
                return "#";
            }
            return pinyin.replaceFirst(String.valueOf(pinyin.charAt(0)), String.valueOf(start));
        } else {
            return "#";
        }
    }

    @Override
    protected void onPause() {
        hideInput();
        super.onPause();
    }

    private void hideInput() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
