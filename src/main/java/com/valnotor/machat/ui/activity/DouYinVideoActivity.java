package com.valnotor.machat.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valnotor.machat.App;
import com.valnotor.machat.FastVideoManager;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.model.base.BaseBean;
import com.valnotor.machat.model.post.PostCommentBean;
import com.valnotor.machat.model.post.PostDetailBean;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.pinyin.CharacterParser;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.ui.adapter.FastVideoAdapter;
import com.valnotor.machat.ui.listener.OnViewPagerListener;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 小视频上下翻页播放。
 * extra "mVideoPostList"（视频动态列表）+ "position"；或 "ENTER_TYPE"=1 时列表取自
 * FastVideoManager 的同款音乐列表（SampSoundActivity）。
 * 每页：视频、作者（点开资料）、文字、点赞数（点赞/取消）、评论数（弹出评论列表）、同款音乐。
 */
public class DouYinVideoActivity extends BaseActivity implements OnViewPagerListener {

    private static final int ADD_LIKE = 1;
    private static final int COMMENT_LIST = 2;
    private static final int TYPE_LIKE = 0;
    private static final int TYPE_UNLIKE = 1;
    private static final int COMMENT_COUNT = 20;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private PagerSnapHelper mSnapHelper;
    private List<PostListItemBean> mPostList;
    private boolean mFromSampSound;
    private int mCurrentPosition = -1;

    private int mLikePosition;
    private int mLikeType;
    private int mCommentPosition;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeadVisibility(View.GONE);
        setStatusBarTranslucent();

        mFromSampSound = getIntent().getIntExtra("ENTER_TYPE", 0) == 1;
        if (mFromSampSound) {
            mPostList = FastVideoManager.getInstance().getSampSoundList();
        } else {
            mPostList = (List<PostListItemBean>) getIntent().getSerializableExtra("mVideoPostList");
        }
        if (mPostList == null) {
            mPostList = new ArrayList<>();
        }
        final int startPosition = Math.max(0, Math.min(getIntent().getIntExtra("position", 0), mPostList.size() - 1));

        mRecyclerView = new RecyclerView(this);
        mRecyclerView.setBackgroundColor(Color.BLACK);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mSnapHelper = new PagerSnapHelper();
        mSnapHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(new VideoPageAdapter());
        mRecyclerView.scrollToPosition(startPosition);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                View snapView = mSnapHelper.findSnapView(mLayoutManager);
                if (snapView == null) {
                    return;
                }
                int position = mLayoutManager.getPosition(snapView);
                if (position != mCurrentPosition) {
                    onPageRelease(position > mCurrentPosition, mCurrentPosition);
                    onPageSelected(position, position == mPostList.size() - 1);
                }
            }
        });
        // 全屏，不要标题栏
        setContentView(mRecyclerView);
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mCurrentPosition = startPosition;
                onInitComplete();
            }
        });
    }

    /******************************* OnViewPagerListener **********************************/

    @Override
    public void onInitComplete() {
        playVideo(mCurrentPosition);
    }

    @Override
    public void onPageRelease(boolean isNext, int position) {
        PageHolder holder = getHolder(position);
        if (holder != null) {
            holder.videoView.stopPlayback();
            holder.coverIv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageSelected(int position, boolean isBottom) {
        mCurrentPosition = position;
        playVideo(position);
    }

    private PageHolder getHolder(int position) {
        if (position < 0) {
            return null;
        }
        return (PageHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
    }

    private void playVideo(int position) {
        final PageHolder holder = getHolder(position);
        if (holder == null) {
            return;
        }
        PostListItemBean.VideoBean video = mPostList.get(position).getVideo();
        if (video == null || TextUtils.isEmpty(video.getUrl())) {
            return;
        }
        holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                holder.coverIv.setVisibility(View.GONE);
            }
        });
        holder.videoView.setVideoURI(Uri.parse(video.getUrl()));
        holder.videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageHolder holder = getHolder(mCurrentPosition);
        if (holder != null) {
            holder.videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageHolder holder = getHolder(mCurrentPosition);
        if (holder != null) {
            holder.videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        PageHolder holder = getHolder(mCurrentPosition);
        if (holder != null) {
            holder.videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /******************************* 页面 **********************************/

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private TextView newText(float sizeSp) {
        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setShadowLayer(2, 1, 1, Color.BLACK);
        return tv;
    }

    private class PageHolder extends RecyclerView.ViewHolder {
        ImageView coverIv;
        VideoView videoView;
        ImageView avatarIv;
        TextView nameTv;
        TextView contentTv;
        TextView likeTv;
        TextView commentTv;
        TextView soundTv;

        PageHolder(FrameLayout page) {
            super(page);
            page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            videoView = new VideoView(DouYinVideoActivity.this);
            page.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            coverIv = new ImageView(DouYinVideoActivity.this);
            coverIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(coverIv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout info = new LinearLayout(DouYinVideoActivity.this);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(dp(12), dp(12), dp(12), dp(24));
            page.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            LinearLayout author = new LinearLayout(DouYinVideoActivity.this);
            author.setGravity(Gravity.CENTER_VERTICAL);
            avatarIv = new ImageView(DouYinVideoActivity.this);
            avatarIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            author.addView(avatarIv, new LinearLayout.LayoutParams(dp(40), dp(40)));
            nameTv = newText(16);
            nameTv.setPadding(dp(8), 0, 0, 0);
            author.addView(nameTv);
            info.addView(author);

            contentTv = newText(14);
            contentTv.setPadding(0, dp(8), 0, dp(8));
            info.addView(contentTv);

            LinearLayout actions = new LinearLayout(DouYinVideoActivity.this);
            likeTv = newText(14);
            commentTv = newText(14);
            soundTv = newText(14);
            commentTv.setPadding(dp(24), 0, 0, 0);
            soundTv.setPadding(dp(24), 0, 0, 0);
            actions.addView(likeTv);
            actions.addView(commentTv);
            actions.addView(soundTv);
            info.addView(actions);

            // 点视频暂停 / 继续
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                }
            });
            avatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUserInfo(mPostList.get(getAdapterPosition()));
                }
            });
            nameTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUserInfo(mPostList.get(getAdapterPosition()));
                }
            });
            likeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLikePosition = getAdapterPosition();
                    mLikeType = mPostList.get(mLikePosition).getPraise() ? TYPE_UNLIKE : TYPE_LIKE;
                    request(ADD_LIKE, true);
                }
            });
            commentTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCommentPosition = getAdapterPosition();
                    LoadDialog.show(mContext);
                    request(COMMENT_LIST, true);
                }
            });
            soundTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, SampSoundActivity.class);
                    intent.putExtra("POST_INFO", mPostList.get(getAdapterPosition()));
                    startActivity(intent);
                }
            });
        }
    }

    private void bindInfo(PageHolder holder, PostListItemBean post) {
        holder.likeTv.setText((post.getPraise() ? "♥ " : "♡ ") + post.getLike_count());
        holder.commentTv.setText("评论 " + post.getComment_count());
    }

    private class VideoPageAdapter extends RecyclerView.Adapter<PageHolder> {

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PageHolder(new FrameLayout(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            PostListItemBean post = mPostList.get(position);
            holder.videoView.stopPlayback();
            holder.coverIv.setVisibility(View.VISIBLE);
            PostListItemBean.VideoBean video = post.getVideo();
            if (video != null && video.getFirst_frame() != null) {
                ImageLoader.getInstance().displayImage(video.getFirst_frame().getUrl(), holder.coverIv, App.getOptions());
            } else {
                holder.coverIv.setImageDrawable(null);
            }
            ImageLoader.getInstance().displayImage(post.getAvatar(), holder.avatarIv, App.getUserOptions());
            holder.nameTv.setText("@" + post.getNick_name());
            holder.contentTv.setText(post.getContent());
            holder.contentTv.setVisibility(TextUtils.isEmpty(post.getContent()) ? View.GONE : View.VISIBLE);
            bindInfo(holder, post);
            // 从同款音乐页进来时不再显示入口
            if (mFromSampSound) {
                holder.soundTv.setVisibility(View.GONE);
            } else {
                holder.soundTv.setVisibility(View.VISIBLE);
                holder.soundTv.setText(post.getSong_info() != null ? "♪ " + post.getSong_info().getSong_name() : "♪ 原声");
            }
        }

        @Override
        public int getItemCount() {
            return mPostList.size();
        }
    }

    private void goToUserInfo(PostListItemBean post) {
        String userId = post.getUser_id();
        String nickName = post.getNick_name();
        String avatar = post.getAvatar();
        Friend friend = SealUserInfoManager.getInstance().getFriendByID(userId);
        if (friend == null) {
            UserInfo userInfo = new UserInfo(userId, nickName,
                    Uri.parse(TextUtils.isEmpty(avatar) ? RongGenerate.generateDefaultAvatar(nickName, userId) : avatar));
            friend = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
        }
        Intent intent = new Intent(mContext, UserDetailActivity.class);
        intent.putExtra("friend", friend);
        startActivity(intent);
    }

    private void showComments(List<PostCommentBean> comments) {
        ListView listView = new ListView(this);
        listView.setAdapter(new FastVideoAdapter(this, comments));
        new AlertDialog.Builder(this)
                .setTitle("评论 " + comments.size())
                .setView(listView)
                .show();
    }

    /******************************* 请求 **********************************/

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case ADD_LIKE:
                return action.getAddPraise(mPostList.get(mLikePosition).get_id(), mLikeType);
            case COMMENT_LIST:
                SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                return action.postDetail(mPostList.get(mCommentPosition).get_id(), sp.getString("loginid", ""), "", COMMENT_COUNT + "");
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        if (result == null) {
            LoadDialog.dismiss(mContext);
            return;
        }
        switch (requestCode) {
            case ADD_LIKE:
                BaseBean bean = (BaseBean) result;
                if (bean.getCode() == 0) {
                    PostListItemBean post = mPostList.get(mLikePosition);
                    post.setPraise(mLikeType == TYPE_LIKE);
                    post.setLike_count(post.getLike_count() + (mLikeType == TYPE_LIKE ? 1 : -1));
                    PageHolder holder = getHolder(mLikePosition);
                    if (holder != null) {
                        bindInfo(holder, post);
                    }
                }
                break;
            case COMMENT_LIST:
                LoadDialog.dismiss(mContext);
                PostDetailBean detail = (PostDetailBean) result;
                if (detail.getCode() == 0 && detail.getData() != null) {
                    List<PostCommentBean> comments = detail.getData().getCommentInfo();
                    showComments(comments != null ? comments : new ArrayList<PostCommentBean>());
                }
                break;
        }
    }
}
