package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valnotor.machat.R;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.widget.LoadPercentDialog;
import com.valnotor.machat.ui.fragment.ConversationListFragmentMaChat;
import com.valnotor.machat.ui.fragment.DiscoverFragment;
import com.valnotor.machat.ui.fragment.FriendFragment;
import com.valnotor.machat.utils.UpdateApp.JFileDownloadListener;
import com.valnotor.machat.utils.UpdateApp.JFileDownloader;
import com.valnotor.machat.utils.UpdateApp.UpdateAppDialog;
import com.valnotor.machat.utils.UpdateApp.VersionEntity;

import java.io.File;

/**
 * 主界面：底部 tab 切换消息、朋友圈、发现；顶部进入新朋友、我的二维码、我的资料、钱包
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final int GET_NEW_VERSION = 1;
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
        request(GET_NEW_VERSION);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        return action.getNewVersion();
    }

    /**
     * 服务器上的版本比自己新时提示更新
     */
    @Override
    public void onSuccess(int requestCode, Object result) {
        final VersionEntity version = (VersionEntity) result;
        try {
            if (version.code <= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        new UpdateAppDialog(mContext, "1".equals(version.is_must_upgrade))
                .setVersionName(version.name)
                .setDescribe(version.describe)
                .setUpdateListener(new UpdateAppDialog.OnClickUpdateListener() {
                    @Override
                    public void onClickUpdate() {
                        downloadApk(version.url);
                    }
                }).show();
    }

    /**
     * 下载新版本的 apk，下载完交给系统安装
     */
    private void downloadApk(String url) {
        final LoadPercentDialog dialog = new LoadPercentDialog(mContext, true, "正在下载...");
        dialog.show();
        File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "machat.apk");
        JFileDownloader.download(url, apk, new JFileDownloadListener() {
            @Override
            public void downloadCompleted(File file, long costTime) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                startActivity(intent);
            }

            @Override
            public void downloadProgress(int progress, double speed, long costTime) {
                dialog.setTipMsg("正在下载 " + progress + "%");
            }
        });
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
