/*
 * Lists this user's notifications with pull-to-refresh and paging, and lets the user delete one
 * item or clear them all through the server. The list is paged by a cursor, last_id: a refresh
 * resets it to empty and replaces mNoticeList, while load-more keeps it and appends. Each request
 * code is sent through request(...), built in doInBackground from the shared fields and applied to
 * mNoticeList in onSuccess. Delete and clear depend on state set earlier, namely the long-pressed
 * position and the id of the newest item from the last refresh. Opening the screen also broadcasts
 * two named updates.
 */
package com.valnotor.machat.ui.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.valnotor.machat.R;
import com.valnotor.machat.model.base.BaseBean;
import com.valnotor.machat.model.notice.NoticeItemBean;
import com.valnotor.machat.model.notice.NoticeListBean;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.broadcast.BroadcastManager;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.ui.adapter.NotificationAdapter;
import com.valnotor.machat.ui.widget.PhotoSaveDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息通知Activity
 */

public class NotificationActivity extends BaseActivity implements NotificationAdapter.ItemClickListener {
    private ImageView mBackIv;
    private TextView mClearTv;
    private XRefreshView xv;
    private RecyclerView rv;
    private SharedPreferences sp;
    private String user_id;
    private final int REQUEST_NOTIFICATION_LIST = 17;
    private final int REQUEST_NOTIFICATION_UPDATE = 18;
    private final int REQUEST_NOTIFICATION_CLEAR = 19;

    /**
     * Selects the server list type: 0 for all notices, 1 for new ones only.
     */
    private final int NOTICE_ALL = 0; // 所有消息
    private final int NOTICE_NEW = 1; // 有新消息
    /**
     * Only the first page honours the type from the intent; it is reset to NOTICE_ALL after the
     * first successful load.
     */
    private int mCurrentNoticeType = NOTICE_ALL;
    private final int TYPE_NORMAL = 0;
    private final int TYPE_VIEW_MORE = 1;

    private List<NoticeItemBean> mNoticeList = new ArrayList<>();
    private NotificationAdapter adapter;
    private PhotoSaveDialog mNoticeDeleteDialog;
    private int mCurrentUpdatePosition;
    /**
     * Tells onSuccess whether the page replaces the list (true) or is appended (false).
     */
    private boolean mIsRefresh = true;
    /**
     * Id of the first item of the most recent refreshed page; the clear request sends it.
     */
    private String new_id;
    /**
     * Paging cursor from the last page; empty requests the first page.
     */
    private String last_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setContentView(R.layout.activity_notification);
        initStatusBar(findViewById(R.id.status_bar));
        mContext = this;
        sp = getSharedPreferences("config", MODE_PRIVATE);
        // User id comes from the "config" preferences under "loginid"; empty if absent.
        user_id = sp.getString("loginid", "");
        // Callers pass "notice_type" as 0 or 1; missing means all notices.
        mCurrentNoticeType = getIntent().getIntExtra("notice_type", NOTICE_ALL);
        initViews();
        initData();
        // 通知刷新发现页的消息和红点
        BroadcastManager.getInstance(mContext).sendBroadcast("update_discover_message");
        BroadcastManager.getInstance(mContext).sendBroadcast("update_discover_red_dot");
    }

    private void initViews() {
        try {
            setHeadVisibility(View.GONE);
            mBackIv = (ImageView) findViewById(R.id.iv_back);
            mBackIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mClearTv = (TextView) findViewById(R.id.title_right);
            mClearTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing runs only after the user confirms; the other callback methods are
                    // required by the interface and do nothing here.
                    DialogWithYesOrNoUtils.getInstance().showDialog(mContext,
                            mContext.getResources().getString(R.string.confirm_clear_message),
                            new DialogWithYesOrNoUtils.DialogCallBack() {

                                @Override
                                public void executeEvent() {
                                    request(REQUEST_NOTIFICATION_CLEAR);
                                }

                                @Override
                                public void executeEditEvent(String editText) {

                                }

                                @Override
                                public void updatePassword(String oldPassword, String newPassword) {

                                }
                            });

                }
            });

            xv = (XRefreshView) findViewById(R.id.xrv);
            rv = (RecyclerView) findViewById(R.id.rv);

            rv.setHasFixedSize(true);
            //設置RecyclerView 样式 这个是线性Item  类似ListView
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rv.setLayoutManager(manager);

            adapter = new NotificationAdapter(mContext, mNoticeList);
            adapter.setItemClickListener(this);
            rv.setAdapter(adapter);

            //设置刷新完成以后，headerview固定的时间
            xv.setPinnedTime(1000);
            xv.setPullLoadEnable(true);
            xv.setMoveForHorizontal(true);

            // Footer view the adapter shows for loading more. Its tap reaches OnLoadMore below,
            // and pulling up reaches onLoadMore.
            adapter.setCustomLoadMoreView(new XRefreshViewFooter(mContext));
            xv.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

                @Override
                public void onRefresh() {
                    // Resetting last_id before initData makes the request fetch the first page
                    // again.
                    mIsRefresh = true;
                    last_id = "";
                    initData();
                }

                @Override
                public void onLoadMore(boolean isSilence) {
                    // Keeps last_id, so the server returns the page after the last one received.
                    mIsRefresh = false;
                    initData();
                }

            });

        } catch (Exception e) {
            NLog.e(e.toString());
        }
    }

    private void initData() {
        try {
            request(REQUEST_NOTIFICATION_LIST);
        } catch (Exception e) {
            NLog.e(e.toString());
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case REQUEST_NOTIFICATION_LIST:
                int type = 0;
                if (mCurrentNoticeType == NOTICE_ALL) {
                    type = 0;
                } else if (mCurrentNoticeType == NOTICE_NEW) {
                    type = 1;
                }
                // For example, opening with notice_type 1 requests type 1 with last_id "". Later
                // pages and refreshes request type 0, because onSuccess resets mCurrentNoticeType.
                return new SealAction(mContext).getNotificationList(user_id, last_id, type);
            case REQUEST_NOTIFICATION_UPDATE:
                // Deletes by the id at mCurrentUpdatePosition, set by OnLongClick; 2 is passed as
                // the update kind.
                return new SealAction(mContext).updateNotice(user_id, mNoticeList.get(mCurrentUpdatePosition).get_id(), 2);
            case REQUEST_NOTIFICATION_CLEAR:
                // Without a new_id (no refresh has yet returned items) the clear request is not
                // sent and the base class handles the code.
                if (!TextUtils.isEmpty(new_id)) {
                    return new SealAction(mContext).clearNotice(user_id, 2, new_id);
                }
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        try {
            switch (requestCode) {
                case REQUEST_NOTIFICATION_LIST:
                    if (result != null) {
                        NoticeListBean noticeListBean = (NoticeListBean) result;
                        if (noticeListBean.getCode() == 0) {
                            // A refresh clears the old items before the new page is added, and
                            // records the newest item's id for clearing. Load-more only stops the
                            // footer animation.
                            if (mIsRefresh) {
                                mNoticeList.clear();
                                if (xv != null) {
                                    xv.stopRefresh();
                                }
                                if (noticeListBean.getData().getList().size() > 0) {
                                    new_id = noticeListBean.getData().getList().get(0).get_id();
                                }
                            } else {
                                if (xv != null) {
                                    xv.stopLoadMore();
                                }
                            }
                            // An empty last_id in the response keeps the previous cursor.
                            if (!TextUtils.isEmpty(noticeListBean.getData().getLast_id())) {
                                last_id = noticeListBean.getData().getLast_id();
                            }
                            mNoticeList.addAll(noticeListBean.getData().getList());
                            // The adapter's view type follows the type just used, then the request
                            // type drops back to all for later pages.
                            adapter.setViewType(mCurrentNoticeType);
                            mCurrentNoticeType = NOTICE_ALL;
                        }
                    }
                    break;
                case REQUEST_NOTIFICATION_UPDATE:
                    if (result != null) {
                        BaseBean baseBean = (BaseBean) result;
                        if (baseBean.getCode() == 0) {
                            // Removes by the stored position, which must still match the list as
                            // it was when long-pressed.
                            mNoticeList.remove(mCurrentUpdatePosition);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case REQUEST_NOTIFICATION_CLEAR:
                    if (result != null) {
                        BaseBean baseBean = (BaseBean) result;
                        if (baseBean.getCode() == 0) {
                            // Only the local list is emptied on success; last_id and new_id are
                            // left as they were.
                            mNoticeList.clear();
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            NLog.d("", "ProfilePostActivity onSuccess" + e.toString());
        }

    }

    @Override
    public void OnLongClick(int position) {
        // The delete dialog is built once and reused. Its button reads mCurrentUpdatePosition when
        // tapped, so each long press only needs to update the position.
        if (mNoticeDeleteDialog == null) {
            mNoticeDeleteDialog = new PhotoSaveDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the delete; the item is removed from the list only when the server
                    // reports success.
                    request(REQUEST_NOTIFICATION_UPDATE);
                    mNoticeDeleteDialog.dismiss();
                }
            });
            mNoticeDeleteDialog.setMessage("删除");
            mNoticeDeleteDialog.setMessageColor(Color.parseColor("#ff5c5d"));
        }
        mCurrentUpdatePosition = position;
        mNoticeDeleteDialog.show();
    }

    @Override
    public void OnLoadMore() {
        // Same as pulling up to load more: append the next page using the current last_id.
        mIsRefresh = false;
        initData();
    }
}
