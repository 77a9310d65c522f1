/*
 * Shows one post with its paged comments and lets the user like it, comment or reply, delete their
 * own comments or the post, copy comment text, report the post and open a commenter's profile.
 * Each action passes a request code to request; doInBackground maps the code to a network call,
 * and onSuccess or onFailure updates the shared post bean and comment list that the adapter draws
 * from. Paging keeps a cursor, the id of the last loaded comment, which a refresh resets. A global
 * layout listener measures the soft keyboard and, together with mShowEmojiBoard, decides whether
 * the input bar is lifted and whether the emoji board shows.
 */
package com.valnotor.machat.ui.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.valnotor.machat.Config;
import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.model.base.BaseBean;
import com.valnotor.machat.model.post.PostCommentBean;
import com.valnotor.machat.model.post.PostDetailBean;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.broadcast.BroadcastManager;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.pinyin.CharacterParser;
import com.valnotor.machat.server.response.AddCommentResponse;
import com.valnotor.machat.server.utils.CommonUtils;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.ui.adapter.PostDetailAdapter;
import com.valnotor.machat.ui.widget.EmojiBoard;
import com.valnotor.machat.ui.widget.ReportDialog;

import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter calls back into this activity for likes, deleting the post, profile taps and comment
 * taps, and ReportDialog calls ReportClick.
 */
public class PostDetailActivity extends BaseActivity implements PostDetailAdapter.ItemClickListener, ReportDialog.DialogClickListener {

    private Context mContext;
    private SharedPreferences sp;
    /**
     * True only while the user has switched from the keyboard to the emoji board; the layout
     * listener reads it when the keyboard closes.
     */
    private boolean mShowEmojiBoard;
    private ImageView mEmojiBtn;
    private EmojiBoard emojiBoard;
    private RelativeLayout mParentLayout;
    private LinearLayout mSendCommentLayout;
    private TextView mSendTv;
    private View mCloseView;
    private EditText mCommentEt;
    /**
     * Passed to addPostComment; it is null or empty for a top-level comment, set by
     * singleClickComment when replying, and cleared after a comment posts.
     */
    private String mReplyUserId; //进行评论时回复的用户ID

    private final int TYPE_LIKE = 0;
    private final int TYPE_UNLIKE = 1;
    /**
     * These request codes are matched in doInBackground, onSuccess and onFailure, so each must
     * stay distinct.
     */
    private final int COMMENT_LIST = 18;
    private final int ADD_COMMENT = 19;
    private final int ADD_LIKE = 17;
    private final int DELETE_POST = 20;    //删除帖子
    private final int DELETE_COMMENT = 21;    //删除评论

    private String postId;
    private String user_id;
    private PostDetailAdapter communityPostDetailAdapter;
    private RecyclerView mRecycler;
    private XRefreshView mXRefresh;
    /**
     * Paging cursor: the id of the last comment loaded so far; an empty string asks for the first
     * page.
     */
    private String comment_id = "";
    /**
     * Page size sent with every list request and compared with the returned count to detect the
     * last page.
     */
    private int count = 10;
    /**
     * True replaces the post and comment list with the response; false appends the response as the
     * next page.
     */
    private boolean mIsRefresh = true;
    /**
     * The adapter holds this same list instance, so it is only cleared and filled in place, never
     * replaced.
     */
    private List<PostCommentBean> postCommentBeanList = new ArrayList<>();
    /**
     * Replaced on refresh, so each change is handed to the adapter again through setPostItemData.
     */
    private PostListItemBean postItemBean = new PostListItemBean();
    private int likeType;  //点赞类型 0 点赞 ； 1 取消点赞
    private ImageView mDetailMoreIv;

    /**
     * Index into postCommentBeanList, saved when a delete is chosen and read when the delete
     * succeeds.
     */
    private int mDeletePosition;  //删除评论的位置
    private String mDeleteCommentId;
    /**
     * Set in onDestroy so the one-second delayed callbacks in onSuccess skip the refresh view
     * after the screen has gone.
     */
    protected boolean exit_mBase = false;
    private boolean mNeedInput = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setContentView(R.layout.activity_post_detail);
        initStatusBar(findViewById(R.id.status_bar));
        mContext = this;
        // postId, user_id and mNeedInput must be read before initViews and initData, which use
        // them.
        postId = getIntent().getStringExtra("PostID");
        this.sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        mNeedInput = getIntent().getBooleanExtra("NeedInputSHow", false);
        initViews();
        initData();
        // Listeners are attached last because they reference views that initViews looks up.
        initListeners();
    }

    private void initViews() {
        try {
            this.setHeadVisibility(View.GONE);
            mRecycler = (RecyclerView) findViewById(R.id.post_detail_rv);
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(LinearLayout.VERTICAL);
            mRecycler.setLayoutManager(manager);
            // The adapter gets the same bean and list objects that onSuccess later changes.
            communityPostDetailAdapter = new PostDetailAdapter(mContext, postItemBean, postCommentBeanList);
            communityPostDetailAdapter.setItemClickListener(this);
            mRecycler.setAdapter(communityPostDetailAdapter);
            mXRefresh = (XRefreshView) findViewById(R.id.post_detail_xrv);
            mXRefresh.setPinnedTime(1000);
            mXRefresh.setPullLoadEnable(true);
            mXRefresh.setMoveForHorizontal(true);
            communityPostDetailAdapter.setCustomLoadMoreView(new XRefreshViewFooter(mContext));

            mDetailMoreIv = (ImageView) findViewById(R.id.tv_title_right);
            mParentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
            mSendCommentLayout = (LinearLayout) findViewById(R.id.send_comment_layout);
            mSendTv = (TextView) findViewById(R.id.send_comment_tv);
            mCommentEt = (EditText) findViewById(R.id.comment_et);
            mEmojiBtn = (ImageView) findViewById(R.id.input_emoji_btn);
            emojiBoard = (EmojiBoard) findViewById(R.id.input_emoji_board);
            mCloseView = findViewById(R.id.close_keyboard);

            // When the caller set NeedInputSHow, focus moves to the comment box and the keyboard
            // opens after a 500 ms delay.
            if(mNeedInput) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCommentEt.requestFocus();
                        showInput();
                    }
                }, 500);
            }
        } catch (Exception e) {
        }
    }

    private void initData() {
        try {
            // Whether this loads the first page or the next one depends on mIsRefresh and
            // comment_id, set by the caller.
            request(COMMENT_LIST);
        } catch (Exception e) {

        }
    }

    private void initListeners() {
        try {
            mXRefresh.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
                @Override
                public void onRefresh(boolean isPullDown) {
                    super.onRefresh(isPullDown);
                    // A pull-down refresh clears the cursor so the request starts again from the
                    // first page.
                    mIsRefresh = true;
                    comment_id = "";
                    initData();
                }

                @Override
                public void onLoadMore(boolean isSilence) {
                    super.onLoadMore(isSilence);
                    // Load more keeps comment_id, so the request continues after the last comment
                    // already shown.
                    mIsRefresh = false;
                    initData();
                }
            });

            this.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PostDetailActivity.this.finish();
                }
            });

            // Paired with the removal in onDestroy.
            mParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
            mSendTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is trimmed here, so a comment of only spaces is rejected with a
                    // toast even though the send button is enabled for it.
                    if (mCommentEt.getText().toString().trim().length() == 0) {
                        NToast.shortToast(mContext, mContext.getResources().getString(R.string.empty_comment));
                    } else if (mCommentEt.getText().toString().trim().length() > 0) {
                        request(ADD_COMMENT);
                    }
                }
            });

            mCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeKeyBoard();
                }
            });

            mEmojiBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCloseView.setVisibility(View.VISIBLE);
                    // A selected button means the emoji board is open, so this click switches back
                    // to the keyboard; otherwise it switches to the emoji board.
                    if (mEmojiBtn.isSelected()) {
                        // mShowEmojiBoard records that the emoji board is not wanted, so the layout
                        // listener hides it once the keyboard shows.
                        mShowEmojiBoard = false;
                        emojiBoard.setVisibility(View.GONE);
                        mCommentEt.requestFocus();
                        showInput();
                    } else {
                        // mShowEmojiBoard tells the layout listener to keep the emoji board visible
                        // after the keyboard hides.
                        mShowEmojiBoard = true;
                        emojiBoard.setVisibility(View.VISIBLE);
                        hideInput();
                    }
                    // The selection is flipped after the branch that read it, so the next click
                    // takes the other path.
                    mEmojiBtn.setSelected(!mEmojiBtn.isSelected());
                }
            });

            emojiBoard.setItemClickListener(new EmojiBoard.OnEmojiItemClickListener() {
                @Override
                public void onClick(String s) {
                    // The board reports the delete key as "/DEL", which becomes a real delete key
                    // event so the text box removes one character the usual way; any other string
                    // is inserted at the cursor.
                    if (s.equals("/DEL")) {
                        mCommentEt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    } else
                        mCommentEt.getText().insert(mCommentEt.getSelectionStart(), s);
                }
            });

            mCommentEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The button is enabled whenever any character is present, spaces included;
                    // the trimmed check happens on click.
                    if (mCommentEt.getText().toString().length() > 0) {
                        mSendTv.setTextColor(Color.parseColor("#000000"));
                        mSendTv.setEnabled(true);
                    } else {
                        mSendTv.setTextColor(Color.parseColor("#abb7c0"));
                        mSendTv.setEnabled(false);
                    }
                }
            });
        } catch (Exception e) {

        }

        mDetailMoreIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportDialog dialog = new ReportDialog(mContext);
                dialog.setDialogClickListener(PostDetailActivity.this);
                dialog.show();
            }
        });
    }

    @Override
    public void ReportClick() {
        // Fills the report URL format with the logged-in user id and then the post id, and opens
        // it in the in-app web page.
        String uri = String.format(Config.kReportTopicURL, user_id, postId);
        Intent intent = new Intent(this, SealWebActivity.class);
        intent.putExtra("url", uri);
        mContext.startActivity(intent);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case ADD_COMMENT:
                return action.addPostComment(mReplyUserId, postId, mCommentEt.getText().toString().trim());
            case COMMENT_LIST:
                // Asks for up to count comments after the comment_id cursor; for example, with
                // count 10 and an empty cursor this asks for the first ten.
                return action.postDetail(postId, user_id, comment_id, count + "");
            case ADD_LIKE:
                return action.getAddPraise(postId, likeType);
            case DELETE_COMMENT:
                return action.deleteComment(user_id, postId, mDeleteCommentId);
            case DELETE_POST:
                return action.deletePost(postId);
        }

        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // A null result makes no change here, and an exception in any branch is only logged.
        if (result != null) {
            try {
                switch (requestCode) {
                    case COMMENT_LIST:
                        PostDetailBean postDetailBean = (PostDetailBean) result;
                        if (postDetailBean.getCode() == 0) {
                            // On refresh the post itself is taken from the response and the old
                            // comments are dropped before the new page is added.
                            if (mIsRefresh) {
                                postItemBean = postDetailBean.getData().getDetail();
                                postCommentBeanList.clear();
                                // The refresh indicator is stopped one second later, and only if
                                // the activity has not been destroyed meanwhile.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!exit_mBase)
                                            mXRefresh.stopRefresh();
                                    }
                                }, 1000);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!exit_mBase)
                                            mXRefresh.stopLoadMore();
                                    }
                                }, 1000);
                            }

                            List<PostCommentBean> commentInfoList = postDetailBean.getData().getCommentInfo();
                            postCommentBeanList.addAll(commentInfoList);
                            communityPostDetailAdapter.setPostItemData(postItemBean);
                            communityPostDetailAdapter.notifyDataSetChanged();
                            // The cursor moves to the id of the last comment in this page; an
                            // empty page leaves it unchanged.
                            if (commentInfoList.size() > 0)
                                comment_id = commentInfoList.get(commentInfoList.size() - 1).get_id();

                            // A short page marks the end: with count 10, seven comments disables
                            // further loading, while ten leaves loading enabled.
                            if (commentInfoList.size() < count) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!exit_mBase)
                                            mXRefresh.setLoadComplete(true);
                                    }
                                }, 1000);
                            } else {
                                if(!exit_mBase)
                                    mXRefresh.setLoadComplete(false);
                            }
                        }
                        break;
                    case ADD_LIKE:
                        BaseBean bean = (BaseBean) result;
                        if (bean.getCode() == 0) {
                            // The local bean follows the server: likeType 0 sets liked and adds
                            // one, 1 clears it and subtracts one, so a post at 5 likes becomes 4
                            // after an unlike.
                            postItemBean.setPraise(likeType == TYPE_LIKE);
                            int likeCount = 0;
                            if (likeType == TYPE_LIKE) {
                                likeCount = postItemBean.getLike_count() + 1;
                            } else if (likeType == TYPE_UNLIKE) {
                                likeCount = postItemBean.getLike_count() - 1;
                            }
                            postItemBean.setLike_count(likeCount);
                        } else {
                            communityPostDetailAdapter.notifyDataSetChanged();
                        }
                        // Both broadcasts go out whatever the response code, so lists elsewhere
                        // reload this post either way.
                        BroadcastManager.getInstance(mContext).sendBroadcast("post_list_refresh");
                        BroadcastManager.getInstance(mContext).sendBroadcast("profile_list_refresh");
                        break;
                    case ADD_COMMENT:
                        hideInput();
                        AddCommentResponse baseBean = (AddCommentResponse) result;
                        if (baseBean.getCode() == 0) {
                            NToast.shortToast(mContext, getString(R.string.post_comment_success));
                            // The new comment is built from the server response plus the logged-in
                            // user's avatar and nickname cached in the shared preferences.
                            PostCommentBean postCommentBean = new PostCommentBean();
                            postCommentBean.set_id(baseBean.getData().get_id());
                            postCommentBean.setComment_create_user_id(baseBean.getData().getComment_create_user_id());
                            postCommentBean.setComment_content(baseBean.getData().getComment_content());
                            postCommentBean.setComment_create_avatar(sp.getString("loginPortrait", ""));
                            postCommentBean.setComment_create_nick_name(sp.getString("loginnickname", ""));
                            postCommentBean.setCreate_time(baseBean.getData().getCreate_time());
                            postCommentBean.setComment_reply_user_id(baseBean.getData().getComment_reply_user_id());
                            postCommentBean.setComment_reply_nick_name(baseBean.getData().getComment_reply_nick_name());

                            // Inserted at the top of the list, and the post's comment count grows
                            // by one to match.
                            postCommentBeanList.add(0, postCommentBean);

                            postItemBean.setComment_count(postItemBean.getComment_count() + 1);
                            communityPostDetailAdapter.setPostItemData(postItemBean);
                            communityPostDetailAdapter.notifyDataSetChanged();
                            mCommentEt.setText("");
                            mCommentEt.setHint("写评论");
                            // Clears the reply target so the next comment is top-level unless
                            // another comment is tapped.
                            mReplyUserId = "";
                            closeKeyBoard();
                            mEmojiBtn.setSelected(false);
                            BroadcastManager.getInstance(mContext).sendBroadcast("post_list_refresh");
                            BroadcastManager.getInstance(mContext).sendBroadcast("profile_list_refresh");
                        }
                        break;
                    case DELETE_COMMENT:
                        BaseBean deleteCommentBean = (BaseBean) result;
                        if (deleteCommentBean.getCode() == 0) {
                            NToast.shortToast(mContext, getString(R.string.post_delete_comment_success));
                            // Removes the entry at the index saved when the delete was chosen,
                            // then lowers the comment count by one.
                            postCommentBeanList.remove(mDeletePosition);
                            postItemBean.setComment_count(postItemBean.getComment_count() - 1);
                            communityPostDetailAdapter.setPostItemData(postItemBean);
                            communityPostDetailAdapter.notifyDataSetChanged();
                            BroadcastManager.getInstance(mContext).sendBroadcast("post_list_refresh");
                            BroadcastManager.getInstance(mContext).sendBroadcast("profile_list_refresh");
                        }
                        break;
                    case DELETE_POST:
                        BaseBean deleteBean = (BaseBean) result;
                        if (deleteBean.getCode() == 0) {
                            BroadcastManager.getInstance(mContext).sendBroadcast("post_list_refresh");
                            BroadcastManager.getInstance(mContext).sendBroadcast("profile_list_refresh");
                            // Closes the screen because the post it shows has been deleted.
                            finish();
                        }
                        break;
                }

            } catch (Exception e) {
                NLog.d("", "PostDetailActivity onSuccess" + e.toString());
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Shows either a network message or the server's text, whatever the request was.
        if (result == null) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else
            NToast.shortToast(mContext, result.toString());

        switch (requestCode) {
            case COMMENT_LIST:
                if (mIsRefresh) {
                    // A failed refresh falls back to the post cached in SealUserInfoManager, so
                    // the header can still show.
                    postItemBean = SealUserInfoManager.getInstance().getPost(postId);
                    communityPostDetailAdapter.setPostItemData(postItemBean);
                    mXRefresh.stopRefresh(false);
                } else {
                    mXRefresh.stopLoadMore();
                }
            // COMMENT_LIST has no break, so after its own handling it also runs the shared redraw
            // and message below.
            case ADD_LIKE:
            case ADD_COMMENT:
            case DELETE_COMMENT:
                communityPostDetailAdapter.notifyDataSetChanged();
                if (result != null)
                    NToast.shortToast(mContext, result.toString());
                break;
        }
    }

    @Override
    public void OnClickLike(int type) {
        // Saved for doInBackground and onSuccess, which read it when the like request runs and
        // returns.
        likeType = type;
        request(ADD_LIKE, true);
    }

    @Override
    public void DeleteClick() {
        request(DELETE_POST, true);
    }

    @Override
    public void goToUserInfo(String user_id, String nick_name, String avatar) {
        Intent intent = new Intent(mContext, UserDetailActivity.class);
        // A known friend is opened directly; otherwise a Friend is built from the tapped user's
        // id, nickname and avatar, using a generated default avatar when none is given.
        Friend friend = SealUserInfoManager.getInstance().getFriendByID(user_id);
        if(friend == null) {
            UserInfo userInfo = new UserInfo(
                    user_id,
                    nick_name,
                    Uri.parse(TextUtils.isEmpty(avatar) ? RongGenerate.generateDefaultAvatar(nick_name, user_id) : avatar));
            friend = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
        }
        intent.putExtra("friend", friend);
        mContext.startActivity(intent);
    }

    @Override
    public void singleClickComment(PostCommentBean commentBean, int position) {
        //点击不同的评论 进行回复
        if(commentBean.getComment_create_user_id() != null
                && commentBean.getComment_create_user_id().equalsIgnoreCase(user_id)) {
            //点击自己的评论 弹出复制/删除菜单
            longClickComment(commentBean.getComment_content(), commentBean
                    .getComment_create_user_id(), commentBean.get_id(), position);
        } else {
            // Stores the reply target and shows the replied-to nickname as the hint before opening
            // the keyboard.
            mReplyUserId = commentBean.getComment_create_user_id();
            mCommentEt.setHint("回复" + commentBean.getComment_create_nick_name() + ":");
            mCommentEt.requestFocus();
            showInput();
        }
    }

    @Override
    public void longClickComment(final String content, String comment_user_id, final String comment_id, final int deletePosition) {
        String[] items;
        //长按自己的评论 删除自己的评论
        if(comment_user_id != null&& comment_user_id.equalsIgnoreCase(user_id)) {
            items = new String[]{getString(R.string.rc_dialog_item_message_copy)
                    , getString(R.string.rc_dialog_item_message_delete)};
        } else {
            items = new String[]{getString(R.string.rc_dialog_item_message_copy)};
        }

        OptionsPopupDialog.newInstance(this, items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                switch (which) {
                    case 0:
                       copy(content);
                        break;
                    case 1:
                        // The id and list position are kept in fields because doInBackground and
                        // onSuccess read them after this callback returns.
                        mDeleteCommentId = comment_id;
                        mDeletePosition = deletePosition;
                        request(DELETE_COMMENT);
                        break;
                }
            }
        }).show();
    }

    private void copy(String content) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(content);
        NToast.shortToast(mContext, "已复制");
    }

    private void closeKeyBoard() {
        // Clearing the flag first lets the layout listener keep the emoji board hidden as the
        // keyboard closes.
        mShowEmojiBoard = false;
        mCloseView.setVisibility(View.GONE);
        emojiBoard.setVisibility(View.GONE);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSendCommentLayout.getLayoutParams();
        // Drops the input bar back to the bottom after the keyboard margin the layout listener
        // added.
        layoutParams.setMargins(0, 0, 0, 0);
        mSendCommentLayout.setLayoutParams(layoutParams);
        hideInput();
    }

    //隐藏虚拟键盘
    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentEt.getWindowToken(), 0);
    }

    //弹出虚拟键盘
    private void showInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even when the text box was focused in code rather than
        // touched.
        imm.showSoftInput(mCommentEt, InputMethodManager.SHOW_FORCED);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The keyboard height is the screen height minus the bottom of the visible window
            // area.
            Rect r = new Rect();
            mParentLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = CommonUtils.getScreenHeight(mContext);
            final int softHeight = screenHeight - r.bottom;
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSendCommentLayout.getLayoutParams();
            // More than 200 pixels counts as the keyboard being open: with a 1920-pixel screen and
            // a visible bottom of 1100, the input bar is lifted by 820 pixels and the emoji board
            // hides.
            if (softHeight > 200) {
                mCloseView.setVisibility(View.VISIBLE);
                emojiBoard.setVisibility(View.GONE);
                mEmojiBtn.setSelected(false);
                layoutParams.setMargins(0, 0, 0, softHeight);
                mSendCommentLayout.setLayoutParams(layoutParams);
            } else {
                // When the keyboard closes, mShowEmojiBoard decides whether the emoji board
                // replaces it: true means the user switched to emoji, false means the input was
                // dismissed.
                if (mShowEmojiBoard == false) {
                    emojiBoard.setVisibility(View.GONE);
                    mEmojiBtn.setSelected(false);
                }
                if (mShowEmojiBoard == true) {
                    mEmojiBtn.setSelected(true);
                    emojiBoard.setVisibility(View.VISIBLE);
                }
                layoutParams.setMargins(0, 0, 0, 0);
                mSendCommentLayout.setLayoutParams(layoutParams);
            }
        }
    };

    @Override
    protected void onDestroy() {
        exit_mBase = true;
        // The listener is removed with the older method name up to JELLY_BEAN and the newer one
        // after it, matching the API level.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            mParentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        else
            mParentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Closes the keyboard whenever the screen leaves the foreground.
        hideInput();
        super.onPause();
    }
}
