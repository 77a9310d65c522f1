// Stand-in for the XRefreshView library's com.andview.refreshview.XRefreshView (not served by the
// registry): a pull-to-refresh / load-more container around one list child (a RecyclerView or an
// AbsListView), with the members the app calls.
package com.andview.refreshview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

public class XRefreshView extends LinearLayout {

    /** Events of the container. */
    public interface XRefreshViewListener {
        void onRefresh();

        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);
    }

    /** Listener with empty defaults; onRefresh(boolean) hands on to onRefresh(). */
    public static class SimpleXRefreshListener implements XRefreshViewListener {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onRefresh(boolean isPullDown) {
            onRefresh();
        }

        @Override
        public void onLoadMore(boolean isSilence) {
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;
    private final int mHeaderFullHeight;

    private TextView mHeader;
    private XRefreshViewFooter mFooter;
    private View mContent;

    private XRefreshViewListener mListener;
    private int mPinnedTime;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable = false;
    private boolean mMoveForHorizontal = false;
    private boolean mLoadComplete = false;
    private boolean mRefreshing = false;
    private boolean mLoading = false;

    private float mDownX;
    private float mDownY;
    private boolean mPulling;
    private boolean mHorizontalGesture;

    private final Runnable mHideHeader = new Runnable() {
        @Override
        public void run() {
            setHeaderHeight(0);
        }
    };

    private int mListScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderFullHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setTextColor(Color.parseColor("#999999"));
        mHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        mFooter = new XRefreshViewFooter(context);
        mFooter.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeader) {
                mContent = child;
                break;
            }
        }
        if (mContent != null) {
            // The list takes all the room the header leaves.
            LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
            lp.height = 0;
            lp.weight = 1;
            mContent.setLayoutParams(lp);
            watchScrolling();
        }
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /** Loads more when the user scrolls the list to its end. */
    private void watchScrolling() {
        if (mContent instanceof RecyclerView) {
            ((RecyclerView) mContent).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && isAtEnd()) {
                        startLoadMore();
                    }
                }
            });
        } else if (mContent instanceof AbsListView) {
            ((AbsListView) mContent).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    mListScrollState = scrollState;
                    if (scrollState == SCROLL_STATE_IDLE && !isAtTop() && isAtEnd()) {
                        startLoadMore();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Only scrolling by the user counts, not layouts after data changes.
                    if (mListScrollState != SCROLL_STATE_IDLE && !isAtTop() && isAtEnd()) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    /** How long (ms) the header stays with its result text after a refresh ends. */
    public void setPinnedTime(int pinnedTime) {
        mPinnedTime = pinnedTime;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        if (!enable) {
            mLoading = false;
        }
        updateFooter();
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    /** With true, a gesture that starts sideways is left to the list and never pulls the header. */
    public void setMoveForHorizontal(boolean moveForHorizontal) {
        mMoveForHorizontal = moveForHorizontal;
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        mListener = listener;
    }

    public void stopRefresh() {
        stopRefresh(true);
    }

    public void stopRefresh(boolean success) {
        if (!mRefreshing) {
            return;
        }
        mRefreshing = false;
        mHeader.setText(success ? "刷新成功" : "刷新失败");
        mHandler.removeCallbacks(mHideHeader);
        mHandler.postDelayed(mHideHeader, mPinnedTime);
    }

    public void stopLoadMore() {
        mLoading = false;
        updateFooter();
    }

    /** true: no more pages, load-more stops; false: load-more works again. */
    public void setLoadComplete(boolean complete) {
        mLoadComplete = complete;
        if (complete) {
            mLoading = false;
        }
        updateFooter();
    }

    private void startLoadMore() {
        if (!mPullLoadEnable || mLoadComplete || mLoading || mRefreshing) {
            return;
        }
        mLoading = true;
        updateFooter();
        if (mListener != null) {
            mListener.onLoadMore(false);
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        mHandler.removeCallbacks(mHideHeader);
        setHeaderHeight(mHeaderFullHeight);
        mHeader.setText("正在刷新…");
        if (mListener != null) {
            mListener.onRefresh(true);
        }
    }

    /**
     * The load-more row: the RecyclerView adapter's own one when it has one, else the container's
     * footer under the list.
     */
    private void updateFooter() {
        XRefreshViewFooter footer = mFooter;
        if (mContent instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) mContent).getAdapter();
            if (adapter instanceof BaseRecyclerAdapter) {
                View custom = ((BaseRecyclerAdapter) adapter).getCustomLoadMoreView();
                if (custom != null) {
                    mFooter.setVisibility(View.GONE);
                    if (!(custom instanceof XRefreshViewFooter)) {
                        return;
                    }
                    footer = (XRefreshViewFooter) custom;
                }
            }
        }
        if (!mPullLoadEnable) {
            footer.onStateIdle();
        } else if (mLoadComplete) {
            footer.onStateComplete();
        } else if (mLoading) {
            footer.onStateLoading();
        } else {
            footer.onStateIdle();
        }
        if (footer == mFooter) {
            // Under a plain list the row only shows while loading.
            mFooter.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        }
    }

    /** Whether the list shows its first row at its top. */
    private boolean isAtTop() {
        if (mContent instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) mContent;
            if (rv.getChildCount() == 0) {
                return true;
            }
            View first = rv.getChildAt(0);
            return rv.getChildAdapterPosition(first) == 0 && first.getTop() >= rv.getPaddingTop();
        }
        if (mContent instanceof AbsListView) {
            AbsListView list = (AbsListView) mContent;
            if (list.getChildCount() == 0) {
                return true;
            }
            return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
        }
        return !mContent.canScrollVertically(-1);
    }

    /** Whether the list shows its last row completely. */
    private boolean isAtEnd() {
        if (mContent instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) mContent;
            RecyclerView.Adapter adapter = rv.getAdapter();
            if (rv.getChildCount() == 0 || adapter == null) {
                return true;
            }
            View last = rv.getChildAt(rv.getChildCount() - 1);
            return rv.getChildAdapterPosition(last) == adapter.getItemCount() - 1
                    && last.getBottom() <= rv.getHeight() - rv.getPaddingBottom();
        }
        if (mContent instanceof AbsListView) {
            AbsListView list = (AbsListView) mContent;
            int count = list.getChildCount();
            if (count == 0) {
                return true;
            }
            return list.getLastVisiblePosition() == list.getCount() - 1
                    && list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
        }
        return !mContent.canScrollVertically(1);
    }

    private void setHeaderHeight(int height) {
        LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
        lp.height = height;
        mHeader.setLayoutParams(lp);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPulling = false;
                mHorizontalGesture = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mContent == null || mHorizontalGesture) {
                    return false;
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop) {
                    return false;
                }
                if (mMoveForHorizontal && Math.abs(dx) > Math.abs(dy)) {
                    mHorizontalGesture = true;
                    return false;
                }
                if (dy > mTouchSlop && mPullRefreshEnable && !mRefreshing && !mLoading
                        && isAtTop()) {
                    mPulling = true;
                    return true;
                }
                if (dy < -mTouchSlop && isAtEnd()) {
                    // Pushing up on a list that is already at its end.
                    startLoadMore();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling) {
                    float dy = ev.getY() - mDownY;
                    if (mContent == null) {
                        return true;
                    }
                    if (mPullRefreshEnable && !mRefreshing && !mLoading
                            && dy > mTouchSlop && isAtTop()) {
                        mPulling = true;
                    } else {
                        if (dy < -mTouchSlop && isAtEnd()) {
                            startLoadMore();
                        }
                        return true;
                    }
                }
                int height = (int) Math.max(0, (ev.getY() - mDownY - mTouchSlop) / 2);
                setHeaderHeight(height);
                mHeader.setText(height >= mHeaderFullHeight ? "松开刷新" : "下拉刷新");
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && mHeader.getLayoutParams().height >= mHeaderFullHeight) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
