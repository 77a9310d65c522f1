/*
 * Shows a feed of posts in a pull-to-refresh list with a profile header. From it the user can like
 * posts, comment and reply, copy or delete comments, delete posts, change the feed cover, and
 * start new posts from the camera or album. Every server call goes through request, which passes
 * only a numeric code; doInBackground picks the SealAction call for that code, and onSuccess or
 * onFailure applies the result to mPostlist and the adapter. Each action therefore stores its
 * arguments in fields first, and the background and result steps read them back. A cover change
 * runs as a chain: permission check, source dialog, camera or gallery result, scaling, upload
 * token, upload, then the cover update request.
 */
package com.valnotor.machat.ui.fragment;

import android.Manifest;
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
import android.support.annotation.Nullable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.SealConst;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.model.MusicData;
import com.valnotor.machat.model.PostSystemMessageBean;
import com.valnotor.machat.model.base.BaseBean;
import com.valnotor.machat.model.imageselect.LocalMedia;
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
import com.valnotor.machat.server.utils.json.JsonMananger;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.server.widget.SelectableRoundedImageView;
import com.valnotor.machat.ui.activity.CameraActivity;
import com.valnotor.machat.ui.activity.CreatePostActivity;
import com.valnotor.machat.ui.activity.MainActivity;
import com.valnotor.machat.ui.activity.NotificationActivity;
import com.valnotor.machat.ui.activity.SelectAblumActivity;
import com.valnotor.machat.ui.activity.UserDetailActivity;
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

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FriendFragment extends Fragment implements View.OnClickListener, OnDataListener,
        PostListAdapter.ItemClickListener, PostTypeDialog.ItemClickListener, CoverTypeDialog.ItemClickListener,
        McSoftKeyLayout.OnSoftKeyboardListener, McCommentTextView.CommentPartClickListener {
    /**
     * Request code for fetching an upload token. Every request code shares one switch in
     * doInBackground and onSuccess, so the shown values (11, 12, 13, 17, 18, 35, 153) must stay
     * distinct; an unknown code falls to the default branch.
     */
    private static final int GET_QI_NIU_TOKEN = 17;
    private RecyclerView rv;
    private XRefreshView xv;
    /**
     * Used only through request, which skips the call when this is null.
     */
    public AsyncTaskManager mAsyncTaskManager;
    private Context mContext;
    private PostListAdapter adapter;
    private ImageView mCoverIv;
    private View headerView;
    private ImageView mAvatarIv;
    private TextView tv_name;
    /**
     * Sent to the server as add_type and compared in onSuccess to decide whether the like count
     * goes up (TYPE_LIKE) or down (TYPE_UNLIKE).
     */
    private final int TYPE_LIKE = 0;
    private final int TYPE_UNLIKE = 1;
    private ImageView mPostCameraIv;
    private SharedPreferences sp;
    /**
     * Passed to NotificationActivity as the "notice_type" extra when the new-message badge is
     * tapped.
     */
    private final int NOTICE_NEW = 1;
    private final int MODIFY_USER = 18;
    private UploadManager uploadManager;
    private final int TYPE_POST_OPE = 33;
    private final int TYPE_POST_COVER = 34;
    private final int DELETE_COMMENT = 35;
    /**
     * Decides what the source dialog and the camera or gallery results do: TYPE_POST_OPE leads to
     * post creation, TYPE_POST_COVER to a cover upload. The camera icon and the cover image set it
     * just before toCheckPermission.
     */
    private int mCurrentType = TYPE_POST_OPE;
    private View v_base_post_comment; // 评论布局
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Request codes for startActivityForResult. PHOTOCAMER results are handled whatever the result
     * code; the other two are handled only on RESULT_OK.
     */
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 相册选取
    public static final int PHOTOCAMER = 3;// 自定义相机
    /**
     * Set by fromTP or from the gallery result, then replaced by the scaled copy's path, which is
     * the file that uploadImage sends.
     */
    private String photoFilePath; // 拍照或选取的图片路径
    private RelativeLayout messageLayout;
    private SelectableRoundedImageView messageAvatarIv;
    private TextView messageCountTv;
    /**
     * Index order matters: toCheckPermission checks entries 0, 1 and 3, and
     * onRequestPermissionsResult reads grantResults at those same indices.
     */
    private String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.RECORD_AUDIO};
    private AlertDialog dialog;
    /**
     * Shared with the adapter, which gets this list in its constructor. List index i is shown at
     * adapter position i + 1 because the header takes position 0.
     */
    private List<PostListItemBean> mPostlist = new ArrayList();
    /**
     * Written by the upload callback, then read by the MODIFY_USER request and by onSuccess when
     * saving and showing the new cover.
     */
    private String imageUrl = "";
    private LinearLayoutManager manager;
    private final int POST_LIST = 11;
    private final int ADD_PRAICE = 12;
    private final int DELETE_POST = 13;
    /**
     * Paging cursor sent to getPostList. Empty means the first page; after each non-empty page it
     * holds the id of the page's last post.
     */
    private String last_id = "";
    /**
     * add_position, add_post_id and add_type hold the pending like or unlike for the ADD_PRAICE
     * request and its result.
     */
    private int add_position;
    private String add_post_id;
    /**
     * List index of the post awaiting DELETE_POST; doInBackground reads the post id from it, and
     * onSuccess removes that row.
     */
    private int delete_position;
    private int add_type;
    private TextView tv_send;
    /**
     * List index of the post whose comments are being added or deleted. Each comment click sets
     * it, and the ADD_COMMENT and DELETE_COMMENT results update that row.
     */
    private int comment_position;
    private EditText et;
    private PostListItemBean.TopTenCommentBean mItemBean;
    private final int ADD_COMMENT = 153;
    private String mAddPostID;
    /**
     * Empty for a top-level comment and set to the comment author's id for a reply; it is sent
     * with ADD_COMMENT and copied into the local comment.
     */
    private String mReplyUserId;
    private String mReplyUserName = "";
    /**
     * True for the first load, a pull refresh or the refresh broadcast; false for load-more. It
     * decides whether the list is cleared, where adapter updates start, how the spinner stops, and
     * whether the local cache is rewritten or read.
     */
    private boolean mIsRefresh = true;
    private McSoftKeyLayout mc_sk;
    private View v_edit_space;
    private boolean mKeyboardShown = false;//软键盘是否显示
    /**
     * Trimmed draft of the comment box. It is saved whenever the bar or keyboard is hidden,
     * restored by onShown, used as the text of a newly posted comment, and cleared after a
     * successful post.
     */
    private String content = "";
    private EmojiBoard emojiBoard;
    private ImageView mEmojiBtn;
    /**
     * Soundtrack of the last video result from CameraActivity; createPost attaches it when
     * non-null.
     */
    private MusicData mSongInfo;
    /**
     * Post and comment ids for the DELETE_COMMENT request, set when the delete option is picked.
     */
    private String mDeletePostId, mDeleteCommentId;

    /**
     * Builds the views, fills the header, starts the first page load, sets the message badge from
     * the cached notice and registers the broadcast receivers. initViews must run before initData,
     * because updateUserInfo writes into header views that initHeaderView finds. initList starts
     * with mIsRefresh true and an empty last_id, so the first page replaces the list.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend, container, false);
        this.mContext = getActivity();
        mAsyncTaskManager = AsyncTaskManager.getInstance(mContext);
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        initViews(view);
        initData();
        initList();
        try {
            // "notice_json" caches the last message summary. It is parsed the same way the
            // post_notice receiver parses its extra: no text or a count of 0 hides the badge, and
            // a parse error leaves it as inflated.
            String messageStr = sp.getString("notice_json", "");

            if (!TextUtils.isEmpty(messageStr)) {
                PostSystemMessageBean postSystemMessageBean = JsonMananger.jsonToBean(messageStr, PostSystemMessageBean.class);

                if (postSystemMessageBean.getNew_msg_count() > 0) {
                    messageLayout.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(postSystemMessageBean.getLast_uid_avatar())) {
                        ImageLoader.getInstance().displayImage(postSystemMessageBean.getLast_uid_avatar(), messageAvatarIv, App.getOptions());
                    }

                    // The count is turned into a String because setText with an int would look the
                    // number up as a string resource id.
                    messageCountTv.setText("" + postSystemMessageBean.getNew_msg_count());
                } else {
                    messageLayout.setVisibility(View.GONE);
                }
            } else {
                messageLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            NLog.e(e.toString());
        }

        // These receivers are registered on each onCreateView call and are never removed. The
        // broadcast names are shared with the senders and must match exactly.
        BroadcastManager.getInstance(getActivity()).addAction("CHANGEINFO", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUserInfo();
            }
        });

        BroadcastManager.getInstance(mContext).addAction("post_list_refresh", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Does the same as a pull refresh, and also reloads the cover image from
                // PreferenceHelper in case it changed.
                mIsRefresh = true;
                last_id = "";
                initList();

                String post_cover = PreferenceHelper.getPostCover();

                if (!TextUtils.isEmpty(post_cover)) {
                    ImageLoader.getInstance().displayImage(post_cover, mCoverIv, App.getOptions());
                }
            }
        });

        BroadcastManager.getInstance(mContext).addAction("post_notice", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The notice JSON arrives in the extra named "String".
                    String messageStr = intent.getStringExtra("String");

                    if (!TextUtils.isEmpty(messageStr)) {
                        PostSystemMessageBean postSystemMessageBean = JsonMananger.jsonToBean(messageStr, PostSystemMessageBean.class);
                        if (postSystemMessageBean.getNew_msg_count() > 0) {
                            messageLayout.setVisibility(View.VISIBLE);

                            if (!TextUtils.isEmpty(postSystemMessageBean.getLast_uid_avatar())) {
                                ImageLoader.getInstance().displayImage(postSystemMessageBean.getLast_uid_avatar(), messageAvatarIv, App.getOptions());
                            }

                            messageCountTv.setText("" + postSystemMessageBean.getNew_msg_count());
                        } else {
                            messageLayout.setVisibility(View.GONE);
                        }
                    } else {
                        messageLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    NLog.e(e.toString());
                }
            }
        });

        BroadcastManager.getInstance(getActivity()).addAction("update_discover_message", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clearing the stored JSON means the next onCreateView also hides the badge.
                sp.edit().putString("notice_json", "").apply();
                messageLayout.setVisibility(View.GONE);
            }
        });

        return view;
    }

    /**
     * Wires the comment bar (input box, send button, emoji board), the camera icon and the list
     * with its header and pull-to-refresh listener. An exception at any step is logged and the
     * later views stay unwired.
     */
    private void initViews(View view) {
        try {
            v_base_post_comment = view.findViewById(R.id.v_base_post_comment);
            v_edit_space = view.findViewById(R.id.v_edit_space);
            // The space above the comment bar closes the bar, the emoji board and the keyboard,
            // and brings back the bottom navigation.
            v_edit_space.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideInputAndEmoji();
                }
            });
            tv_send = (TextView) view.findViewById(R.id.send_comment_tv);
            tv_send.setEnabled(false); //发送开关
            et = (EditText) view.findViewById(R.id.comment_et);
            mEmojiBtn = (ImageView) view.findViewById(R.id.input_emoji_btn);
            mEmojiBtn.setOnClickListener(this);
            emojiBoard = (EmojiBoard) view.findViewById(R.id.input_emoji_board);
            emojiBoard.setItemClickListener(new EmojiBoard.OnEmojiItemClickListener() {
                @Override
                public void onClick(String code) {
                    // The board sends "/DEL" for its delete key; dispatching a DEL key-down makes
                    // the box delete as a backspace would. Any other code is inserted at the
                    // cursor rather than appended.
                    if (code.equals("/DEL")) {
                        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    } else {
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
                        // Enabling is based on untrimmed length, so text of spaces only enables
                        // the button, but the send handler checks the trimmed text and shows the
                        // empty-comment toast instead.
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
            // Setting a listener makes the bar clickable, so taps on it are consumed by the bar
            // rather than reaching the views beneath it.
            v_base_post_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            mc_sk = (McSoftKeyLayout) view.findViewById(R.id.mc_sk);
            mc_sk.setOnSoftKeyboardListener(this);
            mPostCameraIv = (ImageView) view.findViewById(R.id.tv_title_right);
            mPostCameraIv.setOnClickListener(this);
            // A long press opens CreatePostActivity with Post_Type 1 directly, without the
            // permission check or the source dialog.
            mPostCameraIv.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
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

            adapter = new PostListAdapter(mContext, mPostlist, this);
            adapter.setLikeListener(this);
            // The header occupies adapter position 0, which is why row updates elsewhere use list
            // index + 1.
            headerView = adapter.setHeaderView(R.layout.layout_friend_head, rv);
            initHeaderView(headerView);
            rv.setAdapter(adapter);
            xv.setPinnedTime(1000);
            xv.setPullLoadEnable(true);
            xv.setMoveForHorizontal(true);
            adapter.setCustomLoadMoreView(new XRefreshViewFooter(mContext));
            xv.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
                // Resetting last_id makes the next request fetch the first page again.
                @Override
                public void onRefresh() {
                    mIsRefresh = true;
                    last_id = "";
                    initList();
                }

                @Override
                public void onLoadMore(boolean isSilence) {
                    // last_id is kept, so the server continues after the last loaded post.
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
     * Whether the page replaces or extends the list depends on mIsRefresh and last_id, which every
     * caller sets beforehand.
     */
    private void initList() {
        request(POST_LIST, true);
    }

    /**
     * Finds the header views, shows the saved cover, and wires the cover, avatar and message
     * badge. Tapping the cover switches mCurrentType to cover mode before the permission check.
     */
    private void initHeaderView(View view) {
        try {
            mAvatarIv = (SelectableRoundedImageView) view.findViewById(R.id.mine_header);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            mCoverIv = (ImageView) view.findViewById(R.id.top_background_iv);

            String post_cover = PreferenceHelper.getPostCover();

            if (!TextUtils.isEmpty(post_cover)) {
                ImageLoader.getInstance().displayImage(post_cover, mCoverIv, App.getOptions());
            }

            mCoverIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentType = TYPE_POST_COVER;
                    toCheckPermission();
                }
            });

            mAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the user's own profile. If no friend record exists for the login id, a
                    // Friend is built from the stored login values, with a generated avatar when
                    // none is stored.
                    String user_id = sp.getString("loginid", "");
                    String user_avatar = sp.getString("loginPortrait", "");
                    String user_name = sp.getString("loginnickname", "");
                    Intent intent = new Intent(mContext, UserDetailActivity.class);
                    Friend friend = SealUserInfoManager.getInstance().getFriendByID(sp.getString("loginid", ""));

                    if (friend == null) {
                        if (TextUtils.isEmpty(user_avatar)) {
                            user_avatar = RongGenerate.generateDefaultAvatar(user_name, user_id);
                        }

                        UserInfo userInfo = new UserInfo(user_id, user_name, Uri.parse(user_avatar));
                        friend = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
                    }

                    intent.putExtra("friend", friend);

                    mContext.startActivity(intent);
                }
            });

            messageLayout = (RelativeLayout) view.findViewById(R.id.message_layout);
            messageAvatarIv = (SelectableRoundedImageView) view.findViewById(R.id.avatar_iv);
            messageCountTv = (TextView) view.findViewById(R.id.message_count_tv);

            messageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, NotificationActivity.class);
                    intent.putExtra("notice_type", NOTICE_NEW);
                    mContext.startActivity(intent);
                }
            });

        } catch (Exception e) {
            NLog.e(e);
        }
    }

    /**
     * infoType selects the action: 2 starts a new top-level comment on the post (the reply target
     * is cleared and the hint reset); 0 opens the input for the tapped comment; 1 opens the
     * comment author's profile; 3 opens the profile of the user being replied to. Types other than
     * 2 need itemBean and show a toast when it is null.
     */
    @Override
    public void onCommentPartClickListener(String PostID, int infoType, PostListItemBean.TopTenCommentBean itemBean, int position) {

        // Set before any branch, so even a null itemBean changes the row that later comment
        // results update.
        comment_position = position;

        if (infoType == 2) {
            mAddPostID = PostID;
            mReplyUserId = "";
            et.setHint("写评论");
            showSoftInput();
        } else {
            if (itemBean != null) {
                mItemBean = itemBean;
                mAddPostID = PostID;
                switch (infoType) {
                    case 0:
                        showSoftInput();
                        break;
                    case 1:
                        // If the author is not a known friend, a Friend is built from the
                        // comment's id and nickname, with a generated default avatar.
                        Intent intent = new Intent(mContext, UserDetailActivity.class);
                        Friend friend = SealUserInfoManager.getInstance().getFriendByID(itemBean.getComment_create_user_id());
                        if (friend == null) {
                            UserInfo userInfo = new UserInfo(itemBean.getComment_create_user_id(),
                                    itemBean.getComment_create_nick_name(), Uri.parse(RongGenerate.generateDefaultAvatar(
                                    itemBean.getComment_create_nick_name(),
                                    itemBean.getComment_create_user_id())));
                            friend = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
                        }
                        intent.putExtra("friend", friend);
                        startActivity(intent);
                        break;
                    case 3:
                        Intent replyIntent = new Intent(mContext, UserDetailActivity.class);
                        Friend replyFriend = SealUserInfoManager.getInstance().getFriendByID(itemBean.getComment_reply_user_id());
                        if (replyFriend == null) {
                            UserInfo replyUserInfo = new UserInfo(itemBean.getComment_reply_user_id(),
                                    itemBean.getComment_reply_nick_name(),
                                    Uri.parse(RongGenerate.generateDefaultAvatar(
                                            itemBean.getComment_reply_nick_name(),
                                            itemBean.getComment_reply_user_id())));
                            replyFriend = CharacterParser.getInstance().generateFriendFromUserInfo(replyUserInfo);
                        }
                        replyIntent.putExtra("friend", replyFriend);
                        startActivity(replyIntent);
                        break;
                    default:
                        break;
                }
            } else {
                NToast.shortToast(mContext, getString(R.string.comment_find_info_empty));
            }
        }
    }

    @Override
    public void onPraiseUser(String userId, String nick_name) {
        Intent intent = new Intent(mContext, UserDetailActivity.class);
        Friend friend = SealUserInfoManager.getInstance().getFriendByID(userId);
        if (friend == null) {
            UserInfo userInfo = new UserInfo(userId,
                    nick_name, Uri.parse(RongGenerate.generateDefaultAvatar(
                    nick_name,
                    userId)));
            friend = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
        }
        intent.putExtra("friend", friend);
        startActivity(intent);
    }

    /**
     * Hands the code to AsyncTaskManager with this fragment as listener; the work comes back
     * through doInBackground and then onSuccess or onFailure with the same code.
     */
    public void request(int requestCode, boolean isCheckNetwork) {
        if (mAsyncTaskManager != null) {
            mAsyncTaskManager.request(requestCode, isCheckNetwork, this);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                // The camera icon switches to post mode, then checks permissions before showing
                // the post type dialog.
                case R.id.tv_title_right:
                    mCurrentType = TYPE_POST_OPE;
                    toCheckPermission();
                    break;
                case R.id.input_emoji_btn:
                    // A selected emoji button means the board is showing. Pressing it then
                    // switches back to the keyboard and hides the board; otherwise the bar is kept
                    // open, the draft saved and the board shown. The selected state flips last.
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
                case R.id.send_comment_tv:
                    if (et.getText().toString().trim().length() == 0) {
                        NToast.shortToast(mContext, mContext.getResources().getString(R.string.empty_comment));
                    }else {
                        if (et.getText().toString().trim().length() > 0){
                            // The background step reads the box text itself and the box is cleared
                            // only in onSuccess, so the request sends what was typed even though
                            // the bar closes right away.
                            request(ADD_COMMENT, true);
                            hideInputAndEmoji();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            NLog.d("DiscoverFragment", e.toString());
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case POST_LIST:
                try {
                    // An exception from the list call is only logged and the method returns
                    // null; onSuccess then ends the spinner with state 1. One from the like call
                    // is thrown on, so onFailure redraws the row.
                    return new SealAction(mContext).getPostList(last_id, "");
                } catch (Exception e) {
                    NLog.i("post_list", "error do");
                }
                break;
            case ADD_PRAICE:
                try {
                    return new SealAction(mContext).getAddPraise(add_post_id, add_type);
                } catch (Exception e) {
                    NLog.i("post_list", "error do");
                    throw e;
                }
            case GET_QI_NIU_TOKEN:
                return new SealAction(mContext).getQiNiuToken();
            case MODIFY_USER:
                return new SealAction(mContext).setPostCover(imageUrl);
            case DELETE_POST:
                return new SealAction(mContext).deletePost(mPostlist.get(delete_position).get_id());
            case ADD_COMMENT:
                return new SealAction(mContext).addPostComment(mReplyUserId, mAddPostID, et.getText().toString().trim());
            case DELETE_COMMENT:
                String user_id = sp.getString("loginid", "");
                return new SealAction(mContext).deleteComment(user_id, mDeletePostId, mDeleteCommentId);
            default:
                // Any code not listed above, including ones other callers might pass, fetches the
                // default conversation.
                return new SealAction(getActivity()).getDefaultConversation();
        }
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        try {
            if (requestCode == POST_LIST) {
                if (result != null) {
                    PostListBean postListBean = (PostListBean) result;
                    if (postListBean.getCode() == 0) {
                        // On a refresh the list is cleared before the new page is added. On a
                        // load-more the page is appended, and the adapter is told the start index,
                        // oldSize, of the new rows.
                        if (mIsRefresh) {
                            mPostlist.clear();
                        }
                        List<PostListItemBean> postList = postListBean.getData().getList();
                        if (postList != null && postList.size() > 0) {
                            // Example: a page whose last post has id "p30" sets last_id to "p30",
                            // and the next load-more asks for the posts after it.
                            last_id = postList.get(postList.size() - 1).get_id();
                            // Example: with 20 posts loaded and a load-more returning 10, oldSize
                            // is 20 and the adapter is updated from index 20; on a refresh the
                            // list was just cleared, so 0 is passed.
                            int oldSize = mPostlist.size();
                            mPostlist.addAll(postList);
                            if (mIsRefresh) {
                                adapter.update(mPostlist, 0);
                            } else {
                                adapter.update(mPostlist, oldSize);
                            }
                            overLoading(0);
                        } else {
                            // An empty page still updates the adapter, so a refresh that returns
                            // nothing shows an empty list; flag 2 then stops the spinner for an
                            // empty page.
                            adapter.update(mPostlist, 0);
                            overLoading(2);
                        }

                        // On a refresh the local post cache is replaced by the first page;
                        // onFailure reads this cache back when a later refresh fails.
                        try {
                            if (mIsRefresh) {
                                List<PostListItemBean> localPostList = SealUserInfoManager.getInstance().getAllPost();
                                if (localPostList != null && localPostList.size() > 0) {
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
            } else if (requestCode == ADD_PRAICE) {
                // A successful like or unlike updates the row locally instead of reloading.
                // Example: like_count 4 becomes 5, and an entry with the user's own id and
                // nickname is added to the like list; unliking makes it 3 and removes entries with
                // the user's id. A non-zero code only redraws every row from the unchanged data.
                if (result != null) {
                    BaseBean bean = (BaseBean) result;
                    if (bean.getCode() == 0) {
                        mPostlist.get(add_position).setPraise(add_type == TYPE_LIKE);
                        List<PostListItemBean.TopTenPraiseBean> praise_list = mPostlist.get(add_position).getPraise_list();
                        String Cur_userid = sp.getString("loginid", "");
                        String Cur_nickname = sp.getString("loginnickname", "");
                        int likeCount = 0;
                        if (add_type == TYPE_LIKE) {
                            likeCount = mPostlist.get(add_position).getLike_count() + 1;
                            PostListItemBean.TopTenPraiseBean praise_me = new PostListItemBean.TopTenPraiseBean();
                            praise_me.setUser_id(Cur_userid);
                            praise_me.setNick_name(Cur_nickname);
                            praise_list.add(praise_me);
                        } else if (add_type == TYPE_UNLIKE) {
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
                        // +1 跳过列表头
                        adapter.notifyItemChanged(add_position + 1);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (requestCode == GET_QI_NIU_TOKEN) {
                // With code 0 the scaled photo is uploaded to the returned host with the token;
                // any other code ends the cover change without a message.
                QiNiuTokenResponse response = (QiNiuTokenResponse) result;
                if (response.code == 0) {
                    uploadImage(response.data.host, response.data.token, photoFilePath);
                }
            } else if (requestCode == MODIFY_USER) {
                // The saved URL is what initHeaderView and the refresh broadcast later load as the
                // cover.
                BaseBean modifyResult = (BaseBean) result;
                if (modifyResult.getCode() == 0) {
                    PreferenceHelper.savePost_cover(imageUrl);
                    ImageLoader.getInstance().displayImage(imageUrl, mCoverIv, App.getOptions());
                }
            } else if (requestCode == DELETE_POST) {
                if (result != null) {
                    BaseBean bean = (BaseBean) result;
                    if (bean.getCode() == 0) {
                        // delete_position is a list index, so removing it and redrawing every row
                        // also shifts the header offset correctly for the remaining rows.
                        mPostlist.remove(delete_position);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (requestCode == ADD_COMMENT) {
                // A successful comment is added at the head of the row's comment list and the
                // count is raised by one. Example: a post with 7 comments shows 8 with the new
                // comment first. The reply fields come from mReplyUserId and mReplyUserName, which
                // stay empty for a top-level comment.
                AddCommentResponse baseBean = (AddCommentResponse) result;
                if (baseBean.getCode() == 0) {
                    NToast.shortToast(mContext, getString(R.string.post_comment_success));
                    int CommentCount = mPostlist.get(comment_position).getComment_count() + 1;
                    List<PostListItemBean.TopTenCommentBean> Comment_list = mPostlist.get(comment_position).getTopTenComment();
                    if (Comment_list == null) {
                        Comment_list = new ArrayList<>();
                    }
                    PostListItemBean.TopTenCommentBean nComment = new PostListItemBean.TopTenCommentBean();
                    String Cur_userid = sp.getString("loginid", "");
                    String Cur_nickname = sp.getString("loginnickname", "");
                    nComment.set_id(baseBean.getData().get_id());
                    // The text comes from content, which holds the trimmed box text.
                    // hideInputAndEmoji refreshes it immediately after this request is sent, so it
                    // matches what was posted.
                    nComment.setComment_content(content);
                    nComment.setComment_reply_user_id(mReplyUserId);
                    nComment.setComment_reply_nick_name(mReplyUserName);
                    nComment.setComment_create_user_id(Cur_userid);
                    nComment.setComment_create_nick_name(Cur_nickname);
                    Comment_list.add(0, nComment);
                    mPostlist.get(comment_position).setTopTenComment(Comment_list);
                    mPostlist.get(comment_position).setComment_count(CommentCount);
                    // The box, hint and saved draft are reset together, so onShown does not put
                    // the posted text back into the box.
                    et.setText("");
                    et.setHint("写评论");
                    content = "";
                    Log.e("comment_position", "comment_position = " + comment_position);
                    // Adapter position is the list index + 1 because of the header.
                    adapter.notifyItemChanged(comment_position + 1);
                }
            } else if (requestCode == DELETE_COMMENT) {
                BaseBean deleteCommentBean = (BaseBean) result;
                if (deleteCommentBean.getCode() == 0) {
                    NToast.shortToast(mContext, getString(R.string.post_delete_comment_success));
                    // The row's count drops by one and the comment whose id equals
                    // mDeleteCommentId is removed from its comment list, then only that row is
                    // redrawn at comment_position + 1.
                    int CommentCount = mPostlist.get(comment_position).getComment_count() - 1;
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
                    adapter.notifyItemChanged(comment_position + 1);
                }
            }
        } catch (Exception e) {
            NLog.d("", "DiscoverFragment onSuccess" + e.toString());
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        if (result == null) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            NToast.shortToast(mContext, result.toString());
        }

        try {
            if (requestCode == ADD_PRAICE) {
                adapter.notifyDataSetChanged();
            }

            if (requestCode == POST_LIST) {
                overLoading(1);

                if (mIsRefresh) {
                    try {
                        List<PostListItemBean> postList = SealUserInfoManager.getInstance().getAllPost();

                        if (postList != null && postList.size() > 0) {
                            mPostlist.clear();
                            mPostlist.addAll(postList);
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
     * flag 0 means a page was loaded, 1 a failed request, and any other value an empty page.
     * Stopping is posted to run one second later, and mIsRefresh is read when it runs, not when it
     * was posted. Only the empty-page case during load-more calls setLoadComplete(true); every
     * refresh branch calls setLoadComplete(false).
     */
    private void overLoading(final int flag) {
        if (xv != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (xv != null) {
                            if (flag == 1) {
                                // 请求失败关闭动画
                                if (mIsRefresh) {
                                    xv.stopRefresh(false);
                                    xv.setLoadComplete(false);
                                } else {
                                    xv.stopLoadMore();
                                }
                            } else if (flag == 0) {
                                // 请求成功关闭动画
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
    public void LikeClick(int postition, String postId, int type) {
        add_position = postition;
        add_post_id = postId;
        add_type = type;
        request(ADD_PRAICE, true);
    }

    @Override
    public void DeleteClick(int position) {
        delete_position = position;
        request(DELETE_POST, true);
    }

    @Override
    public void singleClickComment(final PostListItemBean.TopTenCommentBean commentBean, final String post_id, int position) {

        comment_position = position;
        String user_id = sp.getString("loginid", "");
        if (commentBean.getComment_create_user_id() != null && commentBean.getComment_create_user_id().equalsIgnoreCase(user_id)) {
            longClickComment(commentBean.getComment_content(), commentBean.getComment_create_user_id(), commentBean.get_id(), post_id, position);
        } else {
            mAddPostID = post_id;
            mReplyUserId = commentBean.getComment_create_user_id();
            mReplyUserName = commentBean.getComment_create_nick_name();
            mItemBean = commentBean;
            showSoftInput();
            et.setHint("回复" + commentBean.getComment_create_nick_name() + ":");
        }
    }

    @Override
    public void longClickComment(final String content, String comment_user_id, final String comment_id, final String post_id, int position) {
        comment_position = position;
        String user_id = sp.getString("loginid", "");
        String[] items;
        if (comment_user_id != null && comment_user_id.equalsIgnoreCase(user_id)) {
            items = new String[]{(getString(R.string.rc_dialog_item_message_copy)), (getString(R.string.rc_dialog_item_message_delete))};
        } else {
            items = new String[]{(getString(R.string.rc_dialog_item_message_copy))};
        }
        OptionsPopupDialog.newInstance(mContext, items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                switch (which) {
                    case 0:
                        copy(content);
                        break;
                    case 1:
                        mDeletePostId = post_id;
                        mDeleteCommentId = comment_id;
                        request(DELETE_COMMENT, true);
                        break;
                }
            }
        }).show();
    }

    /**
     * Uses android.content.ClipboardManager.setText, which places the plain text on the clipboard.
     */
    private void copy(String content) {
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(content);
        NToast.shortToast(mContext, "已复制");
    }

    /**
     * Refreshes the header from the stored login values. The avatar is loaded only when a login id
     * exists, while the name is set even when empty. All rows are redrawn afterwards.
     */
    private void updateUserInfo() {
        String userId = sp.getString("loginid", "");
        String username = sp.getString("loginnickname", "");
        String userPortrait = sp.getString("loginPortrait", "");

        if (!TextUtils.isEmpty(userId)) {
            String portraitUri = SealUserInfoManager.getInstance().getPortraitUri(new UserInfo(userId, username,
                    Uri.parse(userPortrait)));
            ImageLoader.getInstance().displayImage(portraitUri, mAvatarIv, App.getOptions());
        }
        tv_name.setText(username);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onShown() {
        NLog.e("MCTEST", "onShown");

        try {
            // mKeyboardShown records that the keyboard has been shown, so onHidden only collapses
            // the bar after a real show. Saved content is restored into the box when it opens.
            mKeyboardShown = true;
            // The keyboard takes the board's place, so the board is hidden and the emoji button
            // deselected, which the toggle in onClick reads as keyboard mode.
            emojiBoard.setVisibility(View.GONE);
            mEmojiBtn.setSelected(false);
            if (!TextUtils.isEmpty(content)) {
                et.setText(content);
                et.setSelection(content.length());
            }
            // 键盘显示
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    @Override
    public void onHidden() {
        NLog.e("MCTEST", "onHidden");
        if (mKeyboardShown) {
            hideInput();
            // 键盘隐藏
        }
    }

    /**
     * 显示软键盘
     */
    private void showSoftInput() {
        NLog.e("MCTEST", "showSoftInput");

        try {
            v_base_post_comment.setVisibility(View.VISIBLE);
            setBottomChange(false);
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(et, 0);
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    /**
     * 隐藏
     */
    private void hideInput() {
        v_base_post_comment.setVisibility(View.GONE);
        content = et.getText().toString().trim();
    }

    /**
     * 隐藏EV
     */
    private void hideEmojiKeyboard() {
        try {
            v_base_post_comment.setVisibility(View.VISIBLE);
            setBottomChange(false);
            content = et.getText().toString().trim();
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    //隐藏键盘和EV
    private void hideInputAndEmoji() {
        try {
            v_base_post_comment.setVisibility(View.GONE);
            emojiBoard.setVisibility(View.GONE);
            mEmojiBtn.setSelected(false);
            setBottomChange(true);
            content = et.getText().toString().trim();
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    /**
     * Saves the draft, then hides the keyboard of the window with the given token; a null token
     * does nothing at all.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            try {
                content = et.getText().toString().trim();
                InputMethodManager im = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                NLog.e(e);
            }
        }
    }

    /**
     * The host must be MainActivity; any other host throws a ClassCastException that is caught and
     * logged. Hiding is immediate, while showing waits 200 ms.
     */
    private void setBottomChange(boolean isShow) {
        try {
            if (!isShow) {
                ((MainActivity) mContext).setBottomChange(false);
            } else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            ((MainActivity) mContext).setBottomChange(true);
                        } catch (Exception e) {
                            NLog.e(e);
                        }
                    }
                }, 200L);
            }
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    @Override
    public void OnItemClick(int position) {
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


    /**
     * 拍照设置封面
     */
    private void fromTP() {
        // Creates the folder and an empty file, then passes the file's Uri as EXTRA_OUTPUT so the
        // camera writes the photo there. photoFilePath keeps the path for onActivityResult, and
        // any failure shows the exception text in a toast.
        try {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");//调用系统相机
            //设置保存路径和图片名
            String filePath = SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH;
            photoFilePath = filePath + getPhotoFileName();
            File pathFile = new File(filePath);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            File file = new File(photoFilePath);
            file.createNewFile();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoFilePath)));
            startActivityForResult(intent, PHOTOHRAPH);

        } catch (Exception e) {
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The result comes back under PHOTOCAMER, where the result code picks a photo or a video post.
     */
    private void fromCamer() {
        Intent intent = new Intent(mContext, CameraActivity.class);
        startActivityForResult(intent, PHOTOCAMER);
    }

    /**
     * Asks for any app that can pick an image; if no activity resolves the intent, nothing
     * happens.
     */
    private void fromPic() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            ComponentName componentName = intent.resolveActivity(getActivity().getPackageManager());
            if (null != componentName) {
                startActivityForResult(intent, PHOTOZOOM);
            }
        } catch (Exception e) {

        }
    }

    /**
     * CreatePostActivity receives the single path wrapped as a one-item LocalMedia list under
     * "Select_Image_List", plus the soundtrack when mSongInfo is set.
     */
    private void createPost(String url, int post_type, int media_type) {
        Intent intent = new Intent(mContext, CreatePostActivity.class);
        intent.putExtra("Post_Type", post_type);
        ArrayList<LocalMedia> selectImageList = new ArrayList<>();
        LocalMedia mediaBean = new LocalMedia();
        mediaBean.setPath(url);
        selectImageList.add(mediaBean);
        intent.putExtra("Select_Image_List", selectImageList);
        if (mSongInfo != null) {
            intent.putExtra("video_sound", mSongInfo);
        }
        mContext.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == PHOTOCAMER) {
                //相机照相方式 发表新动态
                String url = data.getStringExtra("path");
                if (!TextUtils.isEmpty(url)) {
                    PhotoUtils.ScanFileAsync(mContext, url);
                }

                // Photo posts use post_type 0 with media_type 0, and video posts use post_type 2
                // with media_type 1. Any other result code creates no post.
                // The soundtrack is stored in a field and createPost attaches it whenever it is
                // non-null; a photo has none, so it drops the sound of an earlier video.
                if (resultCode == 101) {
                    mSongInfo = null;
                    createPost(url, 0, 0);
                } else if (resultCode == 102) {
                    mSongInfo = (MusicData) data.getSerializableExtra("video_sound");
                    createPost(url, 2, 1);
                }
            } else {

                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == PHOTOHRAPH) {//拍照
                        if (!TextUtils.isEmpty(photoFilePath)) {
                            PhotoUtils.ScanFileAsync(mContext, photoFilePath);
                        }
                        if (mCurrentType == TYPE_POST_OPE) {
                        } else if (mCurrentType == TYPE_POST_COVER) {
                            if (photoFilePath.length() > 0) {
                                // The scaled copy replaces photoFilePath, so the upload sends the
                                // scaled file rather than the original.
                                mOriginScaleFile = PhotoUtils.scal(photoFilePath, 1024);
                                photoFilePath = mOriginScaleFile.getPath();
                            }
                            request(GET_QI_NIU_TOKEN, true);
                        }
                    } else if (requestCode == PHOTOZOOM) {
                        //照片的原始资源地址
                        Uri uri = data.getData();
                        // The picked content Uri is turned into an absolute file path, and that
                        // path is used as the cover source.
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
                    }
                }
            }
        } catch (Exception e) {

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The scaled image file whose path becomes photoFilePath before the upload.
     */
    private File mOriginScaleFile;

    //以当前时间命名文件
    public static String getPhotoFileName() {
        // The format quotes IMG as literal text, then adds the date and time to the second; two
        // photos taken in the same second get the same name.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On API 23 and above, permissions at indices 0, 1 and 3 are checked, and any one missing
     * triggers a request; otherwise the source dialog for mCurrentType opens. Below API 23 the
     * dialog opens directly.
     */
    public void toCheckPermission() {
        //6.0才用动态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int i = ContextCompat.checkSelfPermission(mContext, permissions[0]);
            int j = ContextCompat.checkSelfPermission(mContext, permissions[1]);
            int k = ContextCompat.checkSelfPermission(mContext, permissions[3]);
            if (i != PackageManager.PERMISSION_GRANTED || j != PackageManager.PERMISSION_GRANTED || k != PackageManager.PERMISSION_GRANTED) {
                startRequestPermission();
            } else {
                toMapsMsg();
            }
        } else {//6.0以下不用动态权限
            toMapsMsg();
        }
    }

    /**
     * Post mode shows PostTypeDialog and cover mode shows CoverTypeDialog; both call back into
     * OnItemClick with the chosen position.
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

    /**
     * 请求权限，结果回调onRequestPermissionsResult()
     */
    private void startRequestPermission() {
        // 321 is the request code matched in onRequestPermissionsResult.
        requestPermissions(permissions, 321);
    }

    /**
     * 请求权限后回调的方法
     *
     * @param requestCode  是我们自己定义的权限请求码
     * @param permissions  是我们请求的权限名称数组
     * @param grantResults 是我们在弹出页面后是否允许权限的标识数组，数组的长度对应的是权限名称数组的长度，数组的数据0表示允许权限，-1表示我们点击了禁止权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            NLog.d("", "onRequestPermissionsResult" + requestCode);
            if (requestCode == 321) {
                int size = 0;
                // Only the length is checked, yet indices 0, 1 and 3 are read below; a shorter
                // result array throws, and the catch just prints the stack trace
                // without showing any dialog.
                if (grantResults.length >= 1) {
                    int writeResult = grantResults[1];//读写内存权限
                    //读写内存权限被用户禁止了
                    boolean writeGranted = writeResult == PackageManager.PERMISSION_GRANTED;
                    if (!writeGranted) {
                        size++;
                    }

                    int recordPermissionResult = grantResults[3];//录音权限
                    boolean recordPermissionGranted = recordPermissionResult == PackageManager.PERMISSION_GRANTED;
                    if (!recordPermissionGranted) {
                        size++;
                    }

                    int cameraPermissionResult = grantResults[0];//照相权限
                    //照相被用户禁止了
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
     * 提示用户手动去加权限
     */
    private void showDialogTipUserGoToAppSettting() {
        // The prompt cannot be dismissed by back or outside taps; the positive button opens the
        // app's settings, and the negative one just closes it.
        dialog = new AlertDialog.Builder(mContext)
                .setTitle("手机相册权限不可用")
                .setMessage("请在-应用设置-权限-中，允许访问相册功能")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到应用设置界面
                        goToAppSetting();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
    }

    /**
     * 跳转到当前应用的设置界面
     */
    private void goToAppSetting() {
        // Opens the system detail page for this package. Request code 123 matches no branch in
        // onActivityResult, so returning from settings does nothing until the user taps again.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

    // 上传图片
    public void uploadImage(final String domain, String imageToken, String imagePath) {
        if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(imageToken)
                && TextUtils.isEmpty(imagePath)) {
            throw new RuntimeException("upload parameter is null!");
        }
        final File imageFile = new File(imagePath);

        if (uploadManager == null) {
            Configuration config = new Configuration.Builder()
                    .zone(FixedZone.zone2)
                    .build();
            uploadManager = new UploadManager(config);
        }

        String user_id = PreferenceHelper.getUser_id();
        // Example: user "u1" uploading "IMG_a.jpg" gets the key "images/avatar/u1/<current
        // millis>/IMG_a.jpg"; the millis part keeps repeat uploads of one file name apart.
        String key = "images/avatar/" + user_id + "/" + System.currentTimeMillis() + "/" + imageFile.getName();

        uploadManager.put(imageFile, key, imageToken, new UpCompletionHandler() {

            @Override
            public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.isOK());
                Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.error);
                Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.toString());
                if (responseInfo.isOK()) {
                    try {
                        String key = (String) jsonObject.get("key");
                        // Example: host h and key k give the URL "h/k"; if reading the key throws,
                        // the error is printed and no cover request is sent.
                        imageUrl = domain + "/" + key;
                        Log.e("uploadImage", imageUrl);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            request(MODIFY_USER, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed upload only dismisses the loading dialog; the cover and imageUrl
                    // stay unchanged.
                    LoadDialog.dismiss(mContext);
                }
            }
        }, null);

    }
}
