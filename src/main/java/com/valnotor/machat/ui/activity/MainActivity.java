package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valnotor.machat.R;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.ui.fragment.ConversationListFragmentMaChat;
import com.valnotor.machat.ui.fragment.DiscoverFragment;
import com.valnotor.machat.ui.fragment.FriendFragment;

/**
 * 主界面：底部 tab 切换消息、朋友圈、发现；顶部进入新朋友、我的二维码、我的资料、钱包
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private View[] mTabs;
    private Fragment[] mFragments;
    private int mCurrent = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setHeadVisibility(View.GONE);
        ConversationListFragmentMaChat chats = new ConversationListFragmentMaChat();
        chats.setUri(Uri.parse("rong://" + getPackageName() + "/conversationlist?private=false&group=false&system=false"));
        mFragments = new Fragment[]{chats, new FriendFragment(), new DiscoverFragment()};
        mTabs = new View[]{findViewById(R.id.tab_chats), findViewById(R.id.tab_friends), findViewById(R.id.tab_discover)};
        for (View tab : mTabs) {
            tab.setOnClickListener(this);
        }
        findViewById(R.id.main_new_friends).setOnClickListener(this);
        findViewById(R.id.main_qrcode).setOnClickListener(this);
        findViewById(R.id.main_profile).setOnClickListener(this);
        findViewById(R.id.main_wallet).setOnClickListener(this);
        showTab(0);
    }

    @Override
    public void onClick(View v) {
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        switch (v.getId()) {
            case R.id.main_new_friends:
                startActivity(new Intent(mContext, NewFriendListActivity.class));
                return;
            case R.id.main_qrcode:
                Intent qrcode = new Intent(mContext, QrcodeCardActivity.class);
                qrcode.putExtra("mType", 0);
                qrcode.putExtra("mTitle", getString(R.string.my_qrcode));
                qrcode.putExtra("mId", sp.getString("loginid", ""));
                qrcode.putExtra("mName", sp.getString("loginnickname", ""));
                qrcode.putExtra("mHeadImage", sp.getString("loginPortrait", ""));
                qrcode.putExtra("mBottomText", getString(R.string.qrcode_scan_add_friend));
                startActivity(qrcode);
                return;
            case R.id.main_profile:
                Intent profile = new Intent(mContext, UserDetailActivity.class);
                profile.putExtra("friend", new Friend(sp.getString("loginid", ""), sp.getString("loginnickname", ""),
                        Uri.parse(sp.getString("loginPortrait", ""))));
                startActivity(profile);
                return;
            case R.id.main_wallet:
                startActivity(new Intent(mContext, MyWalletMeActivity.class));
                return;
        }
        for (int i = 0; i < mTabs.length; i++) {
            if (mTabs[i] == v) {
                showTab(i);
            }
        }
    }

    private void showTab(int index) {
        if (index == mCurrent) {
            return;
        }
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setSelected(i == index);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, mFragments[index]).commitAllowingStateLoss();
        mCurrent = index;
    }

    /**
     * 设置底部 tab 是否可点击（评论输入时不可切换）
     */
    public void setBottomChange(boolean isShow) {
        for (View tab : mTabs) {
            tab.setEnabled(isShow);
        }
    }
}
