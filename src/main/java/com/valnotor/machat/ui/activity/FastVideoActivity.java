/*
 * Shows a grid of video first-frame thumbnails that loads page by page, with pull-to-refresh and
 * pull-up load-more both feeding the same POST_LIST request. Each gesture first sets the paging
 * fields (mIsRefresh, mLastPostId, mIsForward) and then calls initList. doInBackground reads those
 * fields to fetch a page. onSuccess merges the page into mData, moves the cursor forward and calls
 * overLoading to settle the refresh view. The adapter reads mData directly, and tapping a cell
 * passes the whole list and the position to DouYinVideoActivity.
 */
package com.valnotor.machat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.andview.refreshview.XRefreshView;
import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.model.post.PostListBean;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.widget.HeaderGridView;

import io.rong.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FastVideoActivity extends BaseActivity {

    /**
     * Request code given to request and matched in doInBackground, onSuccess and onFailure.
     */
    private final int POST_LIST = 11;

    private SealAction action;
    private XRefreshView xv;
    private HeaderGridView gv;
    private ArrayList<PostListItemBean> mData;
    /**
     * Paging cursor: refresh resets it to empty, and after each non-empty page it holds the id of
     * that page's last item.
     */
    private String mLastPostId = "";
    /**
     * Passed as the third argument of getVideoPostList; it is 1 for the first load and refresh,
     * and 0 for load-more.
     */
    private int mIsForward = 1;
    /**
     * When true, onSuccess clears mData before adding, and overLoading stops the refresh header.
     * When false, pages are appended and the load-more footer is stopped.
     */
    private boolean mIsRefresh = true;
    private ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_video);
        setTitle("小马抖音");
        action = new SealAction(mContext);
        mData = new ArrayList<>();
        initView();
        // The first load relies on the field defaults, which match what onRefresh sets: refresh
        // mode, empty cursor and mIsForward 1.
        initList();
	}

    private void initView() {
	    xv = (XRefreshView)findViewById(R.id.xrv);
        gv = (HeaderGridView)findViewById(R.id.rv);
        adapter = new ImageAdapter(this);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                intoDouYinVideo(position);
            }
        });
        xv.setPinnedTime(1000);
        xv.setPullLoadEnable(true);
        xv.setMoveForHorizontal(true);
        xv.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {
                mIsRefresh = true;
                // Clearing the cursor makes the next fetch start over instead of continuing after
                // the last loaded post.
                mLastPostId = "";
                mIsForward = 1;
                initList();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                mIsRefresh = false;
                // mLastPostId is left unchanged here, so the request continues after the last item
                // already received.
                mIsForward = 0;
                initList();
            }
        });
    }

    private void intoDouYinVideo(int position) {
        Intent intent = new Intent(this.mContext, DouYinVideoActivity.class);
        // The ArrayList goes through the Serializable overload of putExtra, so its items must be
        // serializable for the intent to be delivered.
        intent.putExtra("mVideoPostList", mData);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    private void initList() {
        request(POST_LIST, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object doInBackground(int requestCode, String parameter) throws HttpException {
        switch (requestCode) {
            case POST_LIST: {
                // The first argument is fixed at 1, and the cursor and direction come from fields
                // set before request was called.
                return action.getVideoPostList(1, mLastPostId, mIsForward);
            }
        }
        // Unknown request codes return null, which onSuccess skips.
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {

        if (result != null) {
            switch (requestCode) {
                case POST_LIST:
                    try {
                        PostListBean bean = (PostListBean) result;
                        if (bean.getCode() == 0) {
                            if (mIsRefresh) {
                                // The grid is cleared only after a successful response, so a
                                // refresh that fails keeps the old items on screen.
                                mData.clear();
                            }
                            List<PostListItemBean> list = bean.getData().getPost_list();
                            if (list != null) {
                                mData.addAll(list);
                            }
                            if (list != null && list.size() > 0) {
                                // Example: a page with ids a, b, c sets the cursor to c, and the
                                // next load-more fetches posts after c.
                                mLastPostId = list.get(list.size() - 1).get_id();
                                overLoading(0);
                            } else {
                                // An empty or null page reports flag 2, which on load-more marks
                                // loading as complete.
                                overLoading(2);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // A non-zero response code leaves mData unchanged and reports failure.
                            overLoading(1);
                        }
                    } catch (Exception e) {
                        // Any exception here, such as a failed cast or null data, is only logged,
                        // and overLoading is not reached on this path.
                        NLog.d("", "DiscoverFragment onSuccess" + e.toString());
                    }
                    break;
            }
        }
    }
    /**
     * flag 0 means a page with items, 1 a non-zero response code or a failed request, 2 an empty
     * page. The refresh view is settled after a 1000 ms delay, and the same delay is passed to
     * setPinnedTime, so the indicator stays visible for at least that long.
     */
    private void overLoading(final int flag) {
        if ( xv != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (xv != null) {
                            // On failure during a refresh, stopRefresh(false) reports the refresh
                            // as unsuccessful, and setLoadComplete(false) keeps load-more
                            // available.
                            if (flag == 1) {
                                if (mIsRefresh) {
                                    xv.stopRefresh(false);
                                    xv.setLoadComplete(false);
                                } else {
                                    xv.stopLoadMore();
                                }
                            } else if (flag == 0) {
                                if (mIsRefresh) {
                                    xv.stopRefresh();
                                    xv.setLoadComplete(false);
                                } else {
                                    xv.stopLoadMore();
                                }
                            } else {
                                if (mIsRefresh) {
                                    xv.stopRefresh();
                                    xv.setLoadComplete(false);
                                } else {
                                    xv.stopLoadMore();
                                    xv.setLoadComplete(true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        NLog.e(e);
                    }
                }
            }, 1000);
        }
    }
    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // The result's text is shown when present; otherwise a generic network message is shown.
        if (result == null)
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        else
            NToast.shortToast(mContext, result.toString());
        switch (requestCode) {
            case POST_LIST:
                NToast.shortToast(mContext, "error");
                // Flag 1 stops whichever indicator matches the current mode, so a failed request
                // does not leave it spinning.
                overLoading(1);
                break;
        }
    }

    /**
     * Inner class so that it reads the activity's mData directly; notifyDataSetChanged must follow
     * every change to that list.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the bean, so callers that need the data must index
            // mData themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {//如果缓存convertView为空,则我们需要创建一个View
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_samp_sound, null);
                holder = new ViewHolder();
                holder.Grid_imageview = (ImageView)convertView.findViewById(R.id.item_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Binds the first-frame URL for this position on every call, so a recycled view gets
            // the correct thumbnail.
            ImageLoader.getInstance().displayImage(mData.get(position).getVideo().getFirst_frame().getUrl(),holder.Grid_imageview, App.getOptions());

            return convertView;
        }

        /**
         * Caches the ImageView lookup on the row's tag so that recycled views skip findViewById.
         */
        class ViewHolder {
            public ImageView Grid_imageview;
        }
    }

}
