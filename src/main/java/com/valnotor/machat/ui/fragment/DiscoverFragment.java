/*
 * Drives a feed screen: a vertically scrolling list of posts with pull-to-refresh and load-more, a
 * horizontal strip of header videos above it, an inline comment box with an emoji board, and flows
 * that create a post or pick, scale and upload a cover image. Every network call follows one path:
 * a handler stores its parameters in fields, calls request(code), doInBackground(code) reads those
 * fields for the matching SealAction call, and onSuccess or onFailure branches on the same code to
 * patch mPostlist and redraw. The fields must therefore be set before request is called, and they
 * describe only the most recent action. The cover flow chains permission check, choice dialog,
 * camera or gallery, onActivityResult, token request, upload and MODIFY_USER.
 */
package com.valnotor.machat.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.valnotor.machat.FastVideoManager;
import com.valnotor.machat.R;
import com.valnotor.machat.SealConst;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.model.MusicData;
import com.valnotor.machat.model.base.BaseBean;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.model.post.PostFastListBean;
import com.valnotor.machat.model.post.PostListBean;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.broadcast.BroadcastManager;
import com.valnotor.machat.server.network.async.AsyncTaskManager;
import com.valnotor.machat.server.network.async.OnDataListener;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.pinyin.CharacterParser;
import com.valnotor.machat.server.response.AddCommentResponse;
import com.valnotor.machat.server.response.QiNiuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.ui.activity.CameraActivity;
import com.valnotor.machat.ui.activity.CreatePostActivity;
import com.valnotor.machat.ui.activity.DouYinVideoActivity;
import com.valnotor.machat.ui.activity.FastVideoActivity;
import com.valnotor.machat.ui.activity.MainActivity;
import com.valnotor.machat.ui.activity.SelectAblumActivity;
import com.valnotor.machat.ui.activity.UserDetailActivity;
import com.valnotor.machat.ui.adapter.HeadVideoAdapter;
import com.valnotor.machat.ui.adapter.PostListAdapter;
import com.valnotor.machat.ui.widget.CoverTypeDialog;
import com.valnotor.machat.ui.widget.EmojiBoard;
import com.valnotor.machat.ui.widget.PostTypeDialog;
import com.valnotor.machat.ui.widget.custom.McCommentTextView;
import com.valnotor.machat.ui.widget.custom.McSoftKeyLayout;
import com.valnotor.machat.utils.PhotoUtils;
import com.valnotor.machat.utils.PreferenceHelper;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 发现-首页
 */

public class DiscoverFragment extends Fragment implements View.OnClickListener, OnDataListener,
        PostListAdapter.ItemClickListener, PostTypeDialog.ItemClickListener, CoverTypeDialog.ItemClickListener,
        McSoftKeyLayout.OnSoftKeyboardListener, McCommentTextView.CommentPartClickListener, HeadVideoAdapter.HeadItemClick {

    /**
     * add_type takes one of these two values; getAddPraise sends it, and onSuccess uses it to
     * choose between adding one like and the current user's entry, or removing them.
     */
    private final int TYPE_LIKE = 0;
    private final int TYPE_UNLIKE = 1;
    private final int NOTICE_NEW = 1;
    /**
     * Request codes share one switch in doInBackground and one chain in onSuccess, so each must
     * differ from the others: 0x11, 0x12, 0x23, 11 to 16 and 153 are all distinct. MODIFY_USER
     * sends the uploaded image URL through setPostCover.
     */
    private final int MODIFY_USER = 0x12;
    /**
     * TYPE_POST_OPE and TYPE_POST_COVER are not request codes but values of mCurrentType, which
     * picks the dialog in toMapsMsg and the branch taken in OnItemClick and onActivityResult.
     */
    private final int TYPE_POST_OPE = 0x21;
    private final int TYPE_POST_COVER = 0x22;
    private final int DELETE_COMMENT = 0x23;
    /**
     * Read by toMapsMsg, OnItemClick and onActivityResult. The camera icon click sets it back to
     * TYPE_POST_OPE before each permission check.
     */
    private int mCurrentType = TYPE_POST_OPE;
    /**
     * Built lazily on the first uploadImage call and reused for later uploads.
     */
    private UploadManager uploadManager;
    /**
     * A successful reply to this code passes the returned host and token straight to uploadImage.
     */
    private static final int GET_QI_NIU_TOKEN = 0x11;
    /**
     * Order matters: toCheckPermission checks indexes 0, 1 and 3, and onRequestPermissionsResult
     * reads grantResults by those same indexes. Index 2 is requested with the rest but never
     * checked.
     */
    private String[] permissions = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.MOUNT_UNMOUNT_FILESYSTEMS", "android.permission.RECORD_AUDIO"};
    /**
     * PHOTOHRAPH, PHOTOZOOM and PHOTOCAMER are startActivityForResult codes for the system camera
     * capture, the gallery pick and CameraActivity respectively.
     */
    public static final int PHOTOHRAPH = 1;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    public static final int PHOTOZOOM = 2;
    public static final int PHOTOCAMER = 3;
    private Context mContext;
    /**
     * request() does nothing while this is null, so calls made before onCreateView are dropped
     * silently.
     */
    public AsyncTaskManager mAsyncTaskManager;
    private PostListAdapter adapter;
    private RecyclerView rv;
    private AlertDialog dialog;
    /**
     * Path of the image to upload. fromTP sets it before capture, the gallery branch replaces it,
     * and scaling swaps in the scaled copy; the token reply reads it.
     */
    private String photoFilePath;

    private McSoftKeyLayout mc_sk;
    private View v_edit_space;     //点击后实现光标隐藏
    private EditText et;        //编辑框
    private TextView tv_send;   //发送按钮
    private View v_base_post_comment;
    private XRefreshView xv;
    /**
     * add_type, add_post_id and add_position are set together by LikeClick. add_position is an
     * index into mPostlist, one less than the adapter position because the header takes position
     * 0.
     */
    private int add_type;
    private String add_post_id;
    private int add_position;
    private ImageView mPostCameraIv;
    private LinearLayoutManager manager;
    /**
     * Built in the upload completion handler as domain + "/" + key and sent by the MODIFY_USER
     * request.
     */
    private String imageUrl = "";
    /**
     * Request codes for the feed page, likes, post deletion, paged video fetch, per-user video
     * lists and the header video strip.
     */
    private final int POST_LIST = 11;
    private final int ADD_PRAICE = 12;
    private final int DELETE_POST = 13;
    private final int FAST_POST = 14;
    private final int FAST_POST_LIST = 15;
    private final int PUBLIC_HEAD_VIDEO = 16;
    /**
     * Paging cursor: the id of the last post received. An empty value asks for the first page, so
     * refresh paths reset it before calling initList.
     */
    private String last_id = "";
    /**
     * Index into mPostlist of the post whose comments are being added or deleted; ADD_COMMENT and
     * DELETE_COMMENT success read it to update that row.
     */
    private int comment_position;
    /**
     * An empty mReplyUserId makes ADD_COMMENT a comment on the post itself; otherwise the new
     * comment replies to that user. singleClickComment is the only place that sets mReplyUserName.
     */
    private String mReplyUserId;
    private String mReplyUserName = "";
    private final int ADD_COMMENT = 153;
    /**
     * Post id sent with ADD_COMMENT; set by both comment click handlers before the input opens.
     */
    private String mAddPostID;
    /**
     * True makes the next POST_LIST success replace the list and the next overLoading stop the
     * refresh header; false appends and stops the load-more footer.
     */
    private boolean mIsRefresh = true;
    private boolean mKeyboardShown = false;
    /**
     * Trimmed draft of the comment box. Every hide path saves it, onShown restores it, and
     * ADD_COMMENT success uses it as the new comment's text before clearing it.
     */
    private String content = "";
    private SharedPreferences sp;
    /**
     * Login id read once in onCreateView and sent with FAST_POST_LIST; other handlers read
     * "loginid" from preferences again instead.
     */
    private String user_id;
    /**
     * mDeletePostId and mDeleteCommentId are set by the delete option of the comment dialog
     * immediately before DELETE_COMMENT is requested.
     */
    private String mDeletePostId;
    private String mDeleteCommentId;
    private PostListItemBean.TopTenCommentBean mItemBean;
    /**
     * Index into mPostlist read twice: by doInBackground for the post id and by DELETE_POST
     * success to remove that row.
     */
    private int delete_position;
    /**
     * Song chosen during video recording. It stays set after use, so later createPost calls attach
     * it again until a new video result replaces it.
     */
    private MusicData mSongInfo;
    //顶部的头view
    private RecyclerView mHeadRecycleView;
    //头view适配器
    private HeadVideoAdapter headAdapter;

    /**
     * Set to 1 by a header click so the first FAST_POST response is inserted before the clicked
     * video; that branch sets it back to 0 for the second fetch.
     */
    private int mIsForward = 0;// 向前请求or向后请求
    /**
     * Index passed as "position" to DouYinVideoActivity; after the backward fetch it points at the
     * clicked video.
     */
    private int mVideoPostion = 0;

    /**
     * User ids sent with FAST_POST_LIST; its response fills FastVideoManager per user id.
     */
    private List<String> mUidList = new ArrayList<>();
    private View headerView;
    private File mOriginScaleFile;
    /**
     * Handed to PostListAdapter at construction and passed again through update; the fragment
     * edits it in place and then notifies the adapter.
     */
    private List<PostListItemBean> mPostlist = new ArrayList<>();
    /**
     * Header strip items, cleared and refilled on every PUBLIC_HEAD_VIDEO success and shown by
     * HeadVideoAdapter.
     */
    private List<PostListItemBean> mSixPostList = new ArrayList<>();
    /**
     * Declared as ArrayList, not List, so putExtra resolves to the Serializable overload when the
     * list is sent to DouYinVideoActivity.
     */
    private ArrayList<PostListItemBean> mVideoPostList = new ArrayList<>();
    private final int TYPE_IMAGE = 0;
    private final int TYPE_TEXT = 1;
    private final int TYPE_VIDEO = 2;
    private ImageView mEmojiBtn;
    private EmojiBoard emojiBoard;
    /**
     * Anchor id for getVideoPostList: first the clicked header video, then the last item after the
     * backward fetch.
     */
    private String mLastPostId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        mContext = getActivity();
        // AsyncTaskManager runs doInBackground off the main thread and calls back onSuccess or
        // onFailure with the same request code.
        mAsyncTaskManager = AsyncTaskManager.getInstance(mContext);
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // An absent login gives an empty id, which is then compared against comment authors and
        // sent with requests.
        user_id = sp.getString("loginid", "");
        initViews(view);
        // The feed and the header strip start loading as soon as the view exists, without waiting
        // for a pull.
        initList();
        // Receivers are registered by action name through BroadcastManager each time the view is
        // created.
        BroadcastManager.getInstance(getActivity()).addAction("CHANGEINFO", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUserInfo();
            }
        });
        //刷新列表
        BroadcastManager.getInstance(mContext).addAction("post_list_refresh", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets to the first page so the reload replaces the list instead of appending.
                mIsRefresh = true;
                last_id = "";
                initList();
            }
        });
        return view;
    }

    /**
     * 初始化每个Widget.
     */
    private void initViews(View view) {
        // An exception at any step stops the remaining setup and is only logged.
        try {

            v_base_post_comment = view.findViewById(R.id.v_base_post_comment);

            v_edit_space = view.findViewById(R.id.v_edit_space);
            // Tapping the space outside the panel closes the comment box and emoji board and saves
            // the draft into content.
            v_edit_space.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideInputAndEmoji();
                }
            });
            tv_send = (TextView) view.findViewById(R.id.send_comment_tv);
            // Stays disabled until the text watcher sees at least one character.
            tv_send.setEnabled(false);

            et = (EditText) view.findViewById(R.id.comment_et);//编辑框;

            mEmojiBtn = (ImageView) view.findViewById(R.id.input_emoji_btn);
            mEmojiBtn.setOnClickListener(this);
            emojiBoard = (EmojiBoard) view.findViewById(R.id.input_emoji_board);
            emojiBoard.setItemClickListener(new EmojiBoard.OnEmojiItemClickListener() {
                @Override
                public void onClick(String code) {
                    // The emoji board reports "/DEL" for its delete cell; sending a KEYCODE_DEL
                    // down event removes one character before the cursor, just as the keyboard
                    // does.
                    if (code.equals("/DEL")) {
                        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    } else {
                        // Other codes are inserted at the cursor rather than appended, so the
                        // cursor position is kept.
                        et.getText().insert(et.getSelectionStart(), code);
                    }
                }
            });

            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Whitespace-only text also enables the button; onClick rejects it after
                        // trimming.
                        if (et.getText().toString().length() > 0) {
                            tv_send.setTextColor(Color.parseColor("#000000"));
                            tv_send.setEnabled(true);
                        } else {
                            tv_send.setTextColor(Color.parseColor("#abb7c0"));
                            tv_send.setEnabled(false);
                        }
                    } catch (Exception e) {
                        NLog.e(e);
                    }
                }
            });

            tv_send.setOnClickListener(this);

            // Consuming taps on the comment panel keeps them from reaching v_edit_space or the
            // list underneath, which would close the box.
            v_base_post_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //...consumption click event
                }
            });

            mc_sk = (McSoftKeyLayout) view.findViewById(R.id.mc_sk);
            // McSoftKeyLayout reports keyboard show and hide through onShown and onHidden.
            mc_sk.setOnSoftKeyboardListener(this);

            mPostCameraIv = (ImageView) view.findViewById(R.id.tv_title_right);
            mPostCameraIv.setOnClickListener(this);
            // Long press opens CreatePostActivity with Post_Type 1 and skips the permission check.
            // Returning false leaves the press unconsumed, so the normal click can still fire on
            // release.
            mPostCameraIv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(mContext, CreatePostActivity.class);
                    intent.putExtra("Post_Type", 1);
                    mContext.startActivity(intent);
                    return false;
                }
            });
            xv = (XRefreshView) view.findViewById(R.id.xrv);
            rv = (RecyclerView) view.findViewById(R.id.rv);
            rv.setHasFixedSize(true);
            manager = new LinearLayoutManager(mContext);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rv.setLayoutManager(manager);
            // The header view is attached before setAdapter and occupies adapter position 0, so
            // each later notifyItemChanged adds 1 to an mPostlist index.
            adapter = new PostListAdapter(mContext, mPostlist, this);
            adapter.setLikeListener(this);
            headerView = adapter.setHeaderView(R.layout.layout_discover_head, rv);
            initHeaderView(headerView);
            rv.setAdapter(adapter);
            // 设置刷新完成以后，headerview固定的时间
            xv.setPinnedTime(1000);
            // Enables the footer that calls onLoadMore; overLoading later turns it off through
            // setLoadComplete(true) when a page comes back empty.
            xv.setPullLoadEnable(true);
            xv.setMoveForHorizontal(true);
            adapter.setCustomLoadMoreView(new XRefreshViewFooter(mContext));
            // Refresh clears last_id to fetch from the top; load-more keeps it, so the next page
            // follows the last post already shown.
            xv.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
                @Override
                public void onRefresh() {
                    mIsRefresh = true;
                    last_id = "";
                    initList();
                }

                @Override
                public void onLoadMore(boolean isSilence) {
                    mIsRefresh = false;
                    initList();
                }
            });
        } catch (Exception e) {
            NLog.d("", e.toString());
        }
    }


    private void initData() {
        try {
            updateUserInfo();
        } catch (Exception e) {
            NLog.d("DiscoverFragment", e.toString());
        }
    }

    /**
     * 初始化请求列表
     */
    private void initList() {
        // The per-user video map is cleared on every reload. The feed and header requests then run
        // independently, and either may finish first.
        FastVideoManager.getInstance().clearFastMap();
        request(POST_LIST, true);
        request(PUBLIC_HEAD_VIDEO, true);
    }

    private void updateFast() {
    }

    private void intoFastVideo() {
        // Opens the video screen with the whole list and no position extra.
        Intent intent = new Intent(mContext, DouYinVideoActivity.class);
        intent.putExtra("mVideoPostList", mVideoPostList);
        startActivity(intent);
    }

    /**
     * 进入视频列表页，从 position 处开始播放
     * @param position
     */
    private void intoDouyinVideo(int position) {
        Intent intent = new Intent(mContext, DouYinVideoActivity.class);
        // The list travels as a Serializable extra, so the activity receives its own deserialized
        // copy.
        intent.putExtra("mVideoPostList", mVideoPostList);
        intent.putExtra("position", position);
        startActivity(intent);
    }
    /**
     * 初始化头部VIEW
     */
    private void initHeaderView(View view) {
        try {
            // Header strip scrolls horizontally over mSixPostList; clicks come back through
            // onItemClick.
            mHeadRecycleView = (RecyclerView) view.findViewById(R.id.video_recyclerview);
            mHeadRecycleView.setHasFixedSize(true);
            LinearLayoutManager headManager = new LinearLayoutManager(mContext);
            headManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mHeadRecycleView.setLayoutManager(headManager);
            headAdapter = new HeadVideoAdapter(mContext, mSixPostList);
            headAdapter.setOnItemClick(this);
            mHeadRecycleView.setAdapter(headAdapter);
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    @Override
    public void onCommentPartClickListener(String PostID, int infoType, PostListItemBean.TopTenCommentBean itemBean, int position) {
        // infoType 2 starts a comment on the post itself and clears the reply target. Other types
        // need itemBean: 0 opens the input, 1 opens the comment author's profile, 3 opens the
        // replied-to user's profile. A null itemBean shows a toast instead.
        comment_position = position;
        if (infoType == 2) {
            mAddPostID = PostID;
            mReplyUserId = "";
            et.setHint("写评论");
            showSoftInput();
        } else if (itemBean != null) {
            mItemBean = itemBean;
            mAddPostID = PostID;
            switch (infoType) {
                case 0: {
                    showSoftInput();
                    break;
                }
                case 1: {
                    Intent intent = new Intent(mContext, UserDetailActivity.class);
                    Friend friend = SealUserInfoManager.getInstance().getFriendByID(itemBean.getComment_create_user_id());
                    // A user who is not a local friend gets a Friend built from id, nickname and a
                    // generated default avatar, so the detail screen always receives one.
                    if (friend == null) {
                        UserInfo userInfo = new UserInfo(
                                itemBean.getComment_create_user_id(),
                                itemBean.getComment_create_nick_name(),
                                Uri.parse(RongGenerate.generateDefaultAvatar(itemBean.getComment_create_nick_name(), itemBean.getComment_create_user_id())));
                        friend = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
                    }
                    intent.putExtra("friend", friend);
                    startActivity(intent);
                    break;
                }
                case 3: {
                    Intent intent = new Intent(mContext, UserDetailActivity.class);
                    Friend friend = SealUserInfoManager.getInstance().getFriendByID(itemBean.getComment_reply_user_id());
                    if (friend == null) {
                        UserInfo userInfo = new UserInfo(
                                itemBean.getComment_reply_user_id(),
                                itemBean.getComment_reply_nick_name(),
                                Uri.parse(RongGenerate.generateDefaultAvatar(itemBean.getComment_reply_nick_name(), itemBean.getComment_reply_user_id())));
                        friend = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
                    }
                    intent.putExtra("friend", friend);
                    startActivity(intent);
                    break;
                }
            }
        } else {
            NToast.shortToast(mContext, getString(R.string.comment_find_info_empty));
        }
    }

    @Override
    public void onPraiseUser(String userId, String nick_name) {
        // Same lookup and fallback as the comment author case, applied to a user in a post's like
        // list.
        Intent intent = new Intent(mContext, UserDetailActivity.class);
        Friend friend = SealUserInfoManager.getInstance().getFriendByID(userId);
        if (friend == null) {
            UserInfo userInfo = new UserInfo(
                    userId,
                    nick_name,
                    Uri.parse(RongGenerate.generateDefaultAvatar(nick_name, userId)));
            friend = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
        }
        intent.putExtra("friend", friend);
        startActivity(intent);
    }

    public void request(int requestCode, boolean isCheckNetwork) {
        // isCheckNetwork is passed through to AsyncTaskManager unchanged.
        if (mAsyncTaskManager != null)
            mAsyncTaskManager.request(requestCode, isCheckNetwork, this);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                //发表post
                case R.id.tv_title_right:
                    // The camera icon always resets the mode to posting before the permission
                    // check, so the post type dialog is the one shown.
                    mCurrentType = TYPE_POST_OPE;
                    toCheckPermission();
                    break;

                // 表情
                case R.id.input_emoji_btn:
                    // Selected means the emoji board is showing. Pressing it then returns to the
                    // keyboard and hides the board; otherwise the board opens while the panel
                    // stays visible. The selected state flips either way.
                    if (mEmojiBtn.isSelected()) {
                        et.requestFocus();
                        showSoftInput();
                        emojiBoard.setVisibility(View.GONE);
                    } else {
                        hideEmojiKeyboard();
                        emojiBoard.setVisibility(View.VISIBLE);
                    }
                    mEmojiBtn.setSelected(!mEmojiBtn.isSelected());
                    break;

                /**
                 * 发表评论
                 */
                case R.id.send_comment_tv:
                    // Trimmed text decides: empty shows a toast, anything else is sent.
                    if (et.getText().toString().trim().length() == 0) {
                        NToast.shortToast(mContext, mContext.getResources().getString(R.string.empty_comment));
                    } else if (et.getText().toString().trim().length() > 0) {
                        // The request is issued before hideInputAndEmoji because doInBackground
                        // reads the text from et, and hideInputAndEmoji copies the same trimmed
                        // text into content, which ADD_COMMENT success uses for the local copy.
                        request(ADD_COMMENT, true);
                        hideInputAndEmoji();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            NLog.d("DiscoverFragment", e.toString());
        }
    }

    @Override
    public Object doInBackground(int requestCode, String parameter) throws HttpException {
        // Each case reads the fields set by the handler that issued the request, on the worker
        // thread.
        switch (requestCode) {
            //帖子列表
            case POST_LIST:
                // Exceptions are logged and null is returned; onSuccess treats a null POST_LIST
                // result as a failed load and calls overLoading(1).
                PostListBean postListBean = null;
                try {
                    postListBean = new SealAction(mContext).getDiscoveryList(last_id);
                } catch (Exception e) {
                    NLog.i("post_list", "error do");
                }
                return postListBean;
            //点赞
            case ADD_PRAICE:
                // A failed call returns null, and onSuccess skips null like results without
                // touching the list.
                BaseBean addPraiseRespondse = null;

                try {
                    addPraiseRespondse = new SealAction(mContext).getAddPraise(add_post_id, add_type);
                } catch (Exception e) {
                    NLog.i("post_list", "error do");
                }

                return addPraiseRespondse;
            case DELETE_POST:
                // The post id is taken from mPostlist at delete_position when the task runs. This
                // call is not wrapped, so its HttpException reaches AsyncTaskManager.
                return new SealAction(mContext).deletePost(mPostlist.get(delete_position).get_id());

            case GET_QI_NIU_TOKEN:
                return new SealAction(mContext).getQiNiuToken();

            case MODIFY_USER:
                return new SealAction(mContext).setPostCover(imageUrl);

            case FAST_POST:
                PostListBean fastBean = null;

                try {
                    // mLastPostId is the anchor and mIsForward the direction; both were set by
                    // onItemClick or by the backward-fetch branch in onSuccess.
                    fastBean = new SealAction(mContext).getVideoPostList(1,mLastPostId, mIsForward);
                } catch (Exception e) {
                    NLog.i("post_list", "error do");
                }
                return fastBean;

            case FAST_POST_LIST:
                PostFastListBean fastListBean = null;
                try {
                    // Sends the collected user ids together with the id cached in the field, not
                    // one re-read from preferences.
                    fastListBean = new SealAction(mContext).getUserFastList(mUidList, this.user_id);
                } catch (Exception e) {
                    NLog.i("post_list", "error do");
                }
                return fastListBean;

            case PUBLIC_HEAD_VIDEO:
                PostListBean headBean = null;
                try {
                    headBean = new SealAction(mContext).getPublicHeadVideo();
                } catch (Exception e) {
                    NLog.i("post_list", "error do");
                }
                return headBean;
            case ADD_COMMENT:
                // mReplyUserId is empty for a top-level comment; the text is read from et, which
                // is still filled at this point.
                return new SealAction(mContext).addPostComment(mReplyUserId, mAddPostID, et.getText().toString().trim());

            case DELETE_COMMENT:
                // The login id is re-read from preferences here, and this local shadows the field
                // of the same name.
                String user_id = sp.getString("loginid", "");
                return new SealAction(mContext).deleteComment(user_id, mDeletePostId, mDeleteCommentId);
            default:
                // Any code not listed above falls through to this default conversation request.
                return new SealAction(getActivity()).getDefaultConversation();
        }
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // Any exception in a branch is logged, and the list keeps whatever changes were applied
        // before it.
        try {
            if (requestCode == POST_LIST) {
                if (result != null) {
                    PostListBean postListBean = (PostListBean) result;
                    // Code 0 marks success. The list is cleared only here, so a failed refresh
                    // leaves the old posts visible.
                    if (postListBean.getCode() == 0) {
                        if (mIsRefresh)
                            mPostlist.clear();

                        List<PostListItemBean> postList = postListBean.getData().getList();
                        if (postList != null && postList.size() > 0) {
                            // The cursor moves to the last post of this page: for a page ending
                            // with id "p9", the next onLoadMore sends "p9" as last_id.
                            last_id = postList.get(postList.size() - 1).get_id();
                            int oldSize = mPostlist.size();
                            mPostlist.addAll(postList);

                            // The second argument is the index where new items begin: 0 after a
                            // refresh, or the old size, say 20 when a page of 10 is added to 20
                            // posts.
                            if (mIsRefresh)
                                adapter.update(mPostlist,0);
                            else
                                adapter.update(mPostlist, oldSize);

                            // overLoading flags: 0 for a page with posts, 2 for an empty page, 1
                            // for a failed request.
                            overLoading(0);
                        } else {
                            overLoading(2);
                        }

                        //保存朋友圈数据，以便数据被清在网络异常的时候，显示上次朋友圈数据
                        try {
                            // Only refreshes update the local cache: old posts are deleted and
                            // this first page is stored. onFailure reloads from this cache.
                            if (mIsRefresh) {
                                List<PostListItemBean> temp = SealUserInfoManager.getInstance().getAllPost();
                                if (temp != null && temp.size() > 0) {
                                    //清空数据库信息
                                    SealUserInfoManager.getInstance().clearPosts();
                                }
                                SealUserInfoManager.getInstance().addPosts(postList);
                            }
                        } catch (Exception e) {
                            NLog.e(e.toString());
                        }

                    } else {
                        overLoading(1);
                    }
                } else {
                    overLoading(1);
                }
            } else if (requestCode == FAST_POST) {
                // The result is cast and read without a null check; any exception ends in the
                // outer catch.
                PostListBean postListBean = (PostListBean) result;
                if (postListBean.getCode() == 0) {
                    List<PostListItemBean> data = postListBean.getData().getPost_list();
                    //从后往前判断
                    if(mIsForward == 1) {
                        // Trace: the header click leaves [clicked]. A backward page of 3 gives [a,
                        // b, c, clicked], so mVideoPostion becomes 3, the anchor becomes the
                        // clicked id, and the direction flips to forward for a second fetch.
                        for (int i = 0; i < data.size(); i++) {
                           mVideoPostList.add(i, data.get(i));
                        }
                        mVideoPostion = mVideoPostList.size() -1;
                        mLastPostId = mVideoPostList.get(mVideoPostion).get_id();
                        mIsForward = 0;
                        getListVideo();
                    } else {
                        //从前往后判断
                        mVideoPostList.addAll(data);
                        intoDouyinVideo(mVideoPostion);
                    }
                }
            } else if (requestCode == PUBLIC_HEAD_VIDEO) {
                PostListBean postListBean = (PostListBean) result;
                if (postListBean.getCode() == 0) {
                    // The header strip is fully replaced each time, never appended.
                    mSixPostList.clear();
                    List<PostListItemBean> data = postListBean.getData().getPost_list();
                    mSixPostList.addAll(data);
                    headAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == FAST_POST_LIST) {
                PostFastListBean postListBean = (PostFastListBean) result;
                // The loading dialog is dismissed before the code check, so it closes on both
                // outcomes.
                LoadDialog.dismiss(mContext);
                if (postListBean.getCode() == 0) {
                    for (PostFastListBean.DataBean dataBean : postListBean.getData()) {
                        // Each returned user's posts are stored under that uid for the video
                        // screen to read.
                        FastVideoManager.getInstance().setFastMap(dataBean.getUid(), dataBean.getPost_list());
                    }
                    intoFastVideo();
                }
            } else if (requestCode == ADD_PRAICE) {
                if (result != null) {
                    BaseBean bean = (BaseBean) result;
                    // On code 0 the row is patched locally instead of reloading the feed; any
                    // other code just redraws all rows from the unchanged list.
                    if (bean.getCode() == 0) {
                        List<PostListItemBean.TopTenPraiseBean> praise_list = mPostlist.get(add_position).getPraise_list();
                        String Cur_userid = sp.getString("loginid", "");
                        String Cur_nickname = sp.getString("loginnickname", "");
                        // setPraise records whether the current user now likes the post.
                        mPostlist.get(add_position).setPraise(add_type == TYPE_LIKE);
                        int likeCount = 0;
                        if (add_type == TYPE_LIKE) {
                            // Like: count plus one, and an entry with the current user's id and
                            // nickname is added to the like list.
                            likeCount = mPostlist.get(add_position).getLike_count() + 1;

                            PostListItemBean.TopTenPraiseBean praise_me = new PostListItemBean.TopTenPraiseBean();
                            praise_me.setUser_id(Cur_userid);
                            praise_me.setNick_name(Cur_nickname);
                            praise_list.add(praise_me);

                        } else if (add_type == TYPE_UNLIKE) {
                            // Unlike: count minus one, and entries whose user id equals the
                            // current user are removed.
                            likeCount = mPostlist.get(add_position).getLike_count() - 1;
                            if (praise_list != null) {
                                for (int i = 0; i < praise_list.size(); i++) {
                                    if (praise_list.get(i).getUser_id().equals(Cur_userid)) {
                                        praise_list.remove(i);
                                    }
                                }
                            }
                        }
                        mPostlist.get(add_position).setLike_count(likeCount);
                        mPostlist.get(add_position).setPraise_list(praise_list);

                        // Adapter position is list index plus one for the header: the post at
                        // index 2 redraws row 3.
                        adapter.notifyItemChanged(add_position + 1);

                    } else
                        adapter.notifyDataSetChanged();
                }
            } else if (requestCode == GET_QI_NIU_TOKEN) {
                QiNiuTokenResponse response = (QiNiuTokenResponse) result;
                // On code 0 the upload starts with the returned host and token and the current
                // photoFilePath.
                if (response.code == 0)
                    uploadImage(response.data.host, response.data.token, photoFilePath);
            } else if (requestCode == MODIFY_USER) {

            } else if (requestCode == DELETE_POST) {
                if (result != null) {
                    BaseBean bean = (BaseBean) result;
                    if (bean.getCode() == 0) {
                        // The whole list is redrawn because every row after the removed one moves
                        // up.
                        mPostlist.remove(delete_position);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (requestCode == ADD_COMMENT) {
                AddCommentResponse baseBean = (AddCommentResponse) result;

                if (baseBean.getCode() == 0) {
                    NToast.shortToast(mContext, getString(R.string.post_comment_success));
                    // Success builds the comment locally instead of reloading: count plus one and
                    // a new entry made from content and the reply fields.
                    int CommentCount = mPostlist.get(comment_position).getComment_count() + 1;
                    //成功后自行 数组添加本条评论
                    List<PostListItemBean.TopTenCommentBean> Comment_list = mPostlist.get(comment_position).getTopTenComment();
                    // A post with no comments yet gets a new list so the first comment can be
                    // added.
                    if (Comment_list == null) {
                        Comment_list = new ArrayList<>();
                    }
                    PostListItemBean.TopTenCommentBean nComment = new PostListItemBean.TopTenCommentBean();
                    String Cur_userid = sp.getString("loginid", "");
                    String Cur_nickname = sp.getString("loginnickname", "");
                    nComment.set_id(baseBean.getData().get_id());
                    nComment.setComment_content(content);
                    nComment.setComment_reply_user_id(mReplyUserId);
                    nComment.setComment_reply_nick_name(mReplyUserName);
                    nComment.setComment_create_user_id(Cur_userid);
                    nComment.setComment_create_nick_name(Cur_nickname);
                    // Inserted at index 0, so the new comment shows first.
                    Comment_list.add(0, nComment);
                    mPostlist.get(comment_position).setTopTenComment(Comment_list);
                    mPostlist.get(comment_position).setComment_count(CommentCount);

                    // Resetting content keeps the next onShown from restoring text that was
                    // already sent.
                    et.setText("");
                    et.setHint("写评论");
                    content = "";
                    adapter.notifyItemChanged(comment_position + 1);

                }
            } else if (requestCode == DELETE_COMMENT) {
                BaseBean deleteCommentBean = (BaseBean) result;
                if (deleteCommentBean.getCode() == 0) {
                    NToast.shortToast(mContext, getString(R.string.post_delete_comment_success));

                    // Count minus one, then comments whose id equals mDeleteCommentId are removed
                    // from the post's list.
                    int CommentCount = mPostlist.get(comment_position).getComment_count() - 1;
                    //成功后自行 从数组移除本条评论
                    List<PostListItemBean.TopTenCommentBean> Comment_list = mPostlist.get(comment_position).getTopTenComment();
                    if (Comment_list != null) {
                        for (int i = 0; i < Comment_list.size(); i++) {
                            if (Comment_list.get(i).get_id().equals(mDeleteCommentId)) {
                                Comment_list.remove(i);
                            }
                        }
                    }
                    mPostlist.get(comment_position).setTopTenComment(Comment_list);
                    mPostlist.get(comment_position).setComment_count(CommentCount);

                    // Plus one for the header row, as above.
                    adapter.notifyItemChanged(comment_position + 1);
                }
            }
        } catch (Exception e) {
            NLog.d("", "DiscoverFragment onSuccess" + e.toString());
        }

    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {

        // A null result means no server reply, so a generic network message is shown; otherwise
        // the result's own text.
        if (result == null)
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        else
            NToast.shortToast(mContext, result.toString());

        try {
            // Redrawing rebinds every row from mPostlist, which a failed like leaves unchanged.
            if (requestCode == ADD_PRAICE)
                adapter.notifyDataSetChanged();

            if (requestCode == POST_LIST) {
                // On refresh, posts cached by the last successful refresh replace the list, so a
                // network error does not leave the screen empty; an empty cache leaves the current
                // list in place.
                overLoading(1);
                //从数据库 获取朋友圈列表，避免网络异常数据清空
                if (mIsRefresh) {
                    try {
                        List<PostListItemBean> temp = SealUserInfoManager.getInstance().getAllPost();
                        if (temp != null && temp.size() > 0) {
                            mPostlist.clear();
                            mPostlist.addAll(temp);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        NLog.e(e.toString());
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must be called from a thread that
     * has one. The 1000 ms delay matches setPinnedTime(1000).
     */
    private void overLoading(final int flag) {
        if (null != xv) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (null != xv) {
                            if (flag == 1) {
                                if (mIsRefresh) {
                                    // Failure: stopRefresh(false) ends the refresh as failed, and
                                    // setLoadComplete(false) keeps load-more available.
                                    xv.stopRefresh(false);
                                    xv.setLoadComplete(false);
                                } else
                                    xv.stopLoadMore();
                            } else if (flag == 0) {
                                if (mIsRefresh) {
                                    // Success with posts: the refresh ends normally, or the footer
                                    // stops, and more pages may still be requested.
                                    xv.stopRefresh();
                                    xv.setLoadComplete(false);
                                } else
                                    xv.stopLoadMore();
                            } else {
                                if (mIsRefresh) {
                                    // Empty page: only a load-more marks the list complete; an
                                    // empty refresh still allows load-more.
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
    public void LikeClick(int postition, String postId, int type) {
        // These fields are read later by doInBackground and onSuccess, so a second click before
        // the reply arrives replaces them.
        add_position = postition;
        add_post_id = postId;
        add_type = type;
        request(ADD_PRAICE, true);
    }

    @Override
    public void DeleteClick(int position) {
        // delete_position must still point to the same post when the task runs and when the reply
        // arrives.
        delete_position = position;
        request(DELETE_POST, true);
    }


    @Override
    public void singleClickComment(PostListItemBean.TopTenCommentBean commentBean, String post_id, int position) {
        comment_position = position;
        String user_id = sp.getString("loginid", "");
        // The login id is compared ignoring case. Tapping one's own comment opens the copy/delete
        // options; tapping another's sets the reply target and opens the input.
        if (commentBean.getComment_create_user_id() != null && commentBean.getComment_create_user_id().equalsIgnoreCase(user_id)) {
            longClickComment(commentBean.getComment_content(), commentBean.getComment_create_user_id(), commentBean.get_id(), post_id, position);
        } else {
            mAddPostID = post_id;
            mReplyUserId = commentBean.getComment_create_user_id();
            //如果是回复他人的评论
            mReplyUserName = commentBean.getComment_create_nick_name();
            mItemBean = commentBean;
            showSoftInput();
            et.setHint("回复" + commentBean.getComment_create_nick_name() + ":");
        }
    }

    @Override
    public void longClickComment(final String content, final String comment_user_id, final String comment_id, final String post_id, final int position) {
        comment_position = position;
        String items[];
        String user_id = sp.getString("loginid", "");
        // Own comments get copy and delete; others get copy only. Dialog index 0 is copy and 1 is
        // delete.
        if (comment_user_id != null && comment_user_id.equalsIgnoreCase(user_id))
            //如果是自己发出去的评论
            items = new String[]{getString(R.string.rc_dialog_item_message_copy), getString(R.string.rc_dialog_item_message_delete)};
        else
            items = new String[]{getString(R.string.rc_dialog_item_message_copy)};
        OptionsPopupDialog.newInstance(mContext, items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {

            @Override
            public void onOptionsItemClicked(int which) {
                switch (which) {
                    case 0:
                        copy(content);
                        break;
                    case 1:

                        // Ids are stored immediately before the request because doInBackground
                        // reads them from the fields.
                        mDeletePostId = post_id;
                        mDeleteCommentId = comment_id;
                        request(DELETE_COMMENT, true);
                        break;
                }
            }
        }).show();
    }

    @Override
    public void onItemClick(int position, PostListItemBean itemBean) {
        // Index 5, the sixth cell, opens FastVideoActivity; other cells start the two-step fetch
        // around the clicked video.
        if (position == 5) {
            Intent intent = new Intent(mContext,FastVideoActivity.class);
            startActivity(intent);
        } else {
            // Resets paging state so the list holds only the clicked video and the first fetch
            // runs backward from it.
            mIsForward = 1;
            mVideoPostion = 0;
            mVideoPostList.clear();
            mLastPostId = mSixPostList.get(position).get_id();
            mVideoPostList.add(mSixPostList.get(position));
            getListVideo();
        }
    }
    private void getListVideo() {
        request(FAST_POST, true);
    }
    private void copy(String content) {
        // ClipboardManager.setText places plain text on the system clipboard, then a toast
        // confirms.
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(content);
        NToast.shortToast(mContext, "已复制");
    }

    private void updateUserInfo() {
    }


    // 软键盘监听
    @Override
    public void onShown() {
        // When the keyboard appears the emoji board is hidden and its button deselected, and any
        // saved draft is put back with the cursor at its end.
        NLog.e("MCTEST", "onShown");
        try {
            // mKeyboardShown becomes true once the keyboard has been shown. From then on, every
            // keyboard hide also closes the comment box and saves its text.
            mKeyboardShown = true;
            emojiBoard.setVisibility(View.GONE);
            mEmojiBtn.setSelected(false);
            if (!TextUtils.isEmpty(content)) {
                et.setText(content);
                et.setSelection(content.length());
            }
        } catch (Exception e) {
            NLog.e(e);
        }

    }


    @Override
    public void onHidden() {
        NLog.e("MCTEST", "onHidden");
        //隐藏输入评论框
        if (mKeyboardShown) {
            hideInput();
        }

    }

    //弹出键盘
    private void showSoftInput() {
        NLog.e("MCTEST", "showSoftInput");
        try {
            // The panel is shown and the bottom tabs disabled first; focus is requested before
            // showSoftInput because the keyboard attaches to the focused view.
            v_base_post_comment.setVisibility(View.VISIBLE);
            setBottomChange(false);
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            //获取焦点后，弹出键盘
            InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(et, 0);
        } catch (Exception e) {
            NLog.e(e);
        }

    }

    //隐藏输入框
    private void hideInput() {
        // Only the panel is hidden; the tabs stay in whatever state they were set to.
        v_base_post_comment.setVisibility(View.GONE);
        ///保存评论框里的内容
        content = et.getText().toString().trim();
    }

    private void hideEmojiKeyboard() {
        try {
            // Keeps the comment panel up for the emoji board, with the tabs still disabled, and
            // saves the draft.
            v_base_post_comment.setVisibility(View.VISIBLE);
            setBottomChange(false);
            content = et.getText().toString().trim();
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    //隐藏输入框
    private void hideInputAndEmoji() {
        try {
            // Closes the panel and emoji board, re-enables the tabs after a delay, and saves the
            // draft.
            v_base_post_comment.setVisibility(View.GONE);
            emojiBoard.setVisibility(View.GONE);
            mEmojiBtn.setSelected(false);
            setBottomChange(true);
            content = et.getText().toString().trim();
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    //隐藏软键盘
    private void hideKeyboard(IBinder token) {
        // A null token does nothing, so the draft is saved only when the keyboard is actually
        // asked to hide.
        if (token != null) {
            try {
                content = et.getText().toString().trim();
                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                NLog.e(e);
            }
        }
    }

    //设置底部tab 是否可点击【只可在主界面下设置】
    private void setBottomChange(boolean isShow) {
        try {
            // Disabling takes effect at once, while enabling waits 200 ms. A host that is not
            // MainActivity raises ClassCastException, which is caught and logged.
            if (!isShow) {
                ((MainActivity) mContext).setBottomChange(false);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((MainActivity) mContext).setBottomChange(true);
                        } catch (Exception e) {
                            NLog.e(e);
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    //弹出dialog回调
    @Override
    public void OnItemClick(int position) {
        // Position 0 is CameraActivity in post mode or the system camera in cover mode; position 1
        // is the album screen with Post_Type 0, or the gallery.
        try {
            if (position == 0) {
                if (mCurrentType == TYPE_POST_OPE) {
                    fromCamer();
                } else if (mCurrentType == TYPE_POST_COVER) {
                    fromTP();
                }
            } else if (position == 1) {
                if (mCurrentType == TYPE_POST_OPE) {
                    Intent intent = new Intent(mContext, SelectAblumActivity.class);
                    intent.putExtra("Post_Type", 0);
                    mContext.startActivity(intent);

                } else if (mCurrentType == TYPE_POST_COVER) {
                    fromPic();
                }
            }
        } catch (Exception e) {

        }
    }

    private void fromTP() {
        try {
            // An empty file is created at a timestamped path inside the picture folder, and its
            // Uri is passed as EXTRA_OUTPUT so the camera writes the photo there.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoFilePath = SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH + getPhotoFileName();
            File file = new File(SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(photoFilePath);
            file.createNewFile();
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(photoFilePath)));
            startActivityForResult(intent, PHOTOHRAPH);

        } catch (Exception e) {
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }


    private void fromCamer() {
        // CameraActivity returns its file path and a result code of 101 or 102, handled under
        // PHOTOCAMER.
        Intent intent = new Intent(mContext, CameraActivity.class);
        startActivityForResult(intent, PHOTOCAMER);
    }

    private void fromPic() {
        try {
            // The picker starts only when some activity resolves the intent; otherwise the click
            // does nothing.
            final Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            ComponentName componentName = intent.resolveActivity(getActivity().getPackageManager());
            if (componentName != null) {
                startActivityForResult(intent, PHOTOZOOM);
            }
        } catch (Exception e) {

        }
    }

    private void createPost(String url, int post_type, int second) {
        // Wraps one path and duration in a single-item LocalMedia list. The calls below pass type
        // 0 with duration 0 for a photo and type 2 with the recorded seconds for a video.
        Intent intent = new Intent(mContext, CreatePostActivity.class);
        intent.putExtra("Post_Type", post_type);
        ArrayList<LocalMedia> selectImageList = new ArrayList<LocalMedia>();
        LocalMedia mediaBean = new LocalMedia();
        mediaBean.setDuration(second);
        mediaBean.setPath(url);
        selectImageList.add(mediaBean);
        intent.putExtra("Select_Image_List", selectImageList);
        if (mSongInfo != null)
            intent.putExtra("video_sound", mSongInfo);
        mContext.startActivity(intent);
    }

    //选择图片回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            // PHOTOCAMER is handled for any result code; the scan makes the new file visible to
            // the media store before the post screen opens.
            if (requestCode == PHOTOCAMER) {
                String url = data.getStringExtra("path");
                if (!TextUtils.isEmpty(url)) {
                    PhotoUtils.ScanFileAsync(mContext, url);
                }
                // 101: 拍照结果，102: 录像结果
                if (resultCode == 101) {
                    createPost(url, 0, 0);
                } else if (resultCode == 102) {
                    // Video results also carry the chosen song and the length in seconds,
                    // defaulting to 0.
                    mSongInfo = (MusicData) data.getSerializableExtra("video_sound");
                    int second = data.getIntExtra("video_duration", 0);
                    createPost(url, 2, second);
                }
            } else {
                // Other request codes act only on RESULT_OK, so a cancelled capture or pick does
                // nothing.
                if (resultCode == Activity.RESULT_OK) {
                    switch (requestCode) {
                        case PHOTOHRAPH:
                            if (!TextUtils.isEmpty(photoFilePath)) {
                                PhotoUtils.ScanFileAsync(mContext, photoFilePath);
                            }
                            if (mCurrentType == TYPE_POST_OPE) {

                            } else if (mCurrentType == TYPE_POST_COVER) {

                                // In cover mode the photo is scaled first and the path switched to
                                // the scaled file, then a token is requested, which leads to
                                // uploadImage.
                                if (photoFilePath.length() > 0) {
                                    mOriginScaleFile = PhotoUtils.scal(photoFilePath, 1024);
                                    photoFilePath = mOriginScaleFile.getPath();
                                }
                                request(GET_QI_NIU_TOKEN, true);
                            }
                            break;

                        case PHOTOZOOM:
                            Uri uri = data.getData();
                            // The content Uri is resolved to a file path; the Uri.fromFile round
                            // trip gives back a plain path for scaling.
                            String filePath = PhotoUtils.getImageAbsolutePath(mContext, uri);
                            File file = new File(filePath);
                            Uri realUri = Uri.fromFile(file);
                            if (mCurrentType == TYPE_POST_OPE) {

                            } else if (mCurrentType == TYPE_POST_COVER) {
                                photoFilePath = realUri.getPath();
                                if (photoFilePath.length() > 0) {
                                    mOriginScaleFile = PhotoUtils.scal(photoFilePath, 1024);
                                    photoFilePath = mOriginScaleFile.getPath();
                                }
                                request(GET_QI_NIU_TOKEN, true);
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {

        }
        // The superclass is called after every branch, including when an exception was swallowed
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //文件名称
    public static String getPhotoFileName() {
        // The quoted 'IMG' is literal text, giving IMG_ followed by date and time to the second
        // and ".jpg". Two captures in the same second get the same name.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * android 6.0更新
     */
    public void toCheckPermission() {
        // Runtime checks apply only from API 23; older versions grant at install time and go
        // straight to the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int i = ContextCompat.checkSelfPermission(mContext, permissions[0]);
            int j = ContextCompat.checkSelfPermission(mContext, permissions[1]);
            int k = ContextCompat.checkSelfPermission(mContext, permissions[3]);

            // Camera, storage write and audio recording are checked; if any is missing, all four
            // are requested.
            if (i != PackageManager.PERMISSION_GRANTED || j != PackageManager.PERMISSION_GRANTED
                    || k != PackageManager.PERMISSION_GRANTED) {
                startRequestPermission();
            } else {
                //和6.0以下调用一样即可
                toMapsMsg();
            }
        } else {
            //和6.0以下调用一样即可
            toMapsMsg();
        }
    }

    /**
     * 权限调用成功，进行操作
     */
    private void toMapsMsg() {

        if (mCurrentType == TYPE_POST_OPE) {
            PostTypeDialog postTypeDialog = new PostTypeDialog(mContext);
            postTypeDialog.setItemClickListener(this);
            postTypeDialog.show();
        } else if (mCurrentType == TYPE_POST_COVER) {
            CoverTypeDialog coverTypeDialog = new CoverTypeDialog(mContext);
            coverTypeDialog.setItemClickListener(this);
            coverTypeDialog.show();
        }
    }

    private void startRequestPermission() {
        // The fragment's requestPermissions sends the result to this fragment's
        // onRequestPermissionsResult under code 321.
        requestPermissions(permissions, 321);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            NLog.d("", "onRequestPermissionsResult" + requestCode);
            if (requestCode == 321) {
                int size = 0;
                // Grant results follow the order of the permissions array: 0 is the first entry, 1
                // the second, 3 the fourth. Any denied entry counted here shows the settings dialog
                // instead of the post dialog. An empty result array goes straight to the post
                // dialog.
                if (grantResults.length >= 1) {
                    // Example: camera and write granted but audio denied gives size 1, so the
                    // settings dialog opens instead of the post dialog.
                    int writeResult = grantResults[1];
                    //允许状态码0 拒绝状态码-1
                    boolean writeGranted = writeResult == PackageManager.PERMISSION_GRANTED;
                    if (!writeGranted) {
                        size++;
                    }
                    //录音
                    int recordPermissionResult = grantResults[3];
                    boolean recordPermissionGranted = recordPermissionResult == PackageManager.PERMISSION_GRANTED;
                    if (!recordPermissionGranted) {
                        size++;
                    }
                    //相机权限
                    int cameraPermissionResult = grantResults[0];
                    boolean cameraPermissionGranted = cameraPermissionResult == PackageManager.PERMISSION_GRANTED;
                    if (!cameraPermissionGranted) {
                        size++;
                    }
                    if (size == 0) {
                        toMapsMsg();
                    } else {
                        showDialogTipUserGoToAppSettting();
                    }
                } else {
                    toMapsMsg();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示dialog提示授予权限
     */
    private void showDialogTipUserGoToAppSettting() {

        // The dialog cannot be dismissed by back or outside taps; the positive button opens the
        // app's settings page, and the negative one only closes it.
        dialog = new AlertDialog.Builder(mContext)
                .setTitle("手机相册权限不可用")
                .setMessage("请在-应用设置-权限-中，允许访问相册功能")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 跳转到当前应用的设置界面
     */
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" Uri with this app's name opens its details page. No case in onActivityResult
        // handles code 123, so returning does not check again.
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

    public void uploadImage(final String domain, final String imageToken, String imagePath) {
        // Throws only when domain, token and path are all empty; if any one is set the upload goes
        // ahead.
        if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(imageToken) && TextUtils.isEmpty(imagePath)) {
            throw new RuntimeException("upload parameter is null!");
        }
        File imageFile = new File(imagePath);
        if (uploadManager == null) {
            // The upload manager is configured with a fixed zone once and reused for later
            // uploads.
            Configuration config = new Configuration.Builder()
                    .zone(FixedZone.zone2)
                    .build();
            uploadManager = new UploadManager(config);
        }

        String user_id = PreferenceHelper.getUser_id();
        String fileName = imageFile.getName();
        String key = "images/avatar" + "/" + user_id + "/" + System.currentTimeMillis() + "/" + fileName;
        // The last argument is null, so no upload options are passed. On success the key returned
        // in the response JSON is joined to the domain and sent through MODIFY_USER; on failure
        // the loading dialog is dismissed.
        uploadManager.put(imageFile, key, imageToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo responseInfo, JSONObject response) {
                        Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.isOK());
                        Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.error);
                        Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.toString());
                        if (responseInfo.isOK()) {

                            try {
                                String key_sub = (String) response.get("key");
                                imageUrl = domain + "/" + key_sub;
                                Log.e("uploadImage", imageUrl);
                                if (!TextUtils.isEmpty(imageUrl)) {
                                    request(MODIFY_USER, true);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            LoadDialog.dismiss(mContext);
                        }
                    }
                }, null);
    }


}
