/*
 * Shows one user's posts as a paged list under a profile header, opened with the user's id, name,
 * avatar and cover as intent extras. Every server call goes through request(code): doInBackground
 * fetches the result for that code, and onSuccess or onFailure applies it. The paging cursor
 * last_id and the mIsRefresh flag are shared by the pull-to-refresh and load-more handlers, the
 * refresh broadcast and the list handler. When the viewed id matches the "loginid" in the "config"
 * preferences, the header also offers a cover change and new posts, both gated by
 * toCheckPermission. A new cover goes from camera or gallery through scaling, a Qiniu token
 * request, the upload and a MODIFY_USER call that stores the resulting URL.
 */
package com.valnotor.machat.ui.activity;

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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.valnotor.machat.model.base.BaseBean;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.model.post.PostListBean;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.broadcast.BroadcastManager;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.pinyin.CharacterParser;
import com.valnotor.machat.server.response.QiNiuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.server.widget.SelectableRoundedImageView;
import com.valnotor.machat.ui.adapter.ProfilePostAdapter;
import com.valnotor.machat.ui.fragment.DiscoverFragment;
import com.valnotor.machat.ui.widget.CoverTypeDialog;
import com.valnotor.machat.ui.widget.PostTypeDialog;
import com.valnotor.machat.ui.widget.ProfileDetailDialog;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfilePostActivity extends BaseActivity implements ProfilePostAdapter.ItemClickListener, CoverTypeDialog.ItemClickListener, PostTypeDialog.ItemClickListener {

    /**
     * Request code for fetching an upload token; its success handler starts uploadImage.
     */
    private static final int GET_QI_NIU_TOKEN = 17;
    /**
     * Like direction passed into LikeClick and sent to the server; onSuccess compares against
     * these to move the like count up or down.
     */
    private final int TYPE_LIKE = 0,TYPE_UNLIKE = 1;
    /**
     * NOTICE_ALL is the notice_type extra sent to NotificationActivity from the detail dialog.
     */
    private final int TYPE_IMAGE = 0,TYPE_TEXT = 1, TYPE_VIDEO = 2,NOTICE_ALL=0;
    /**
     * Request codes that doInBackground, onSuccess and onFailure all switch on, so each must stay
     * distinct from GET_QI_NIU_TOKEN and from the superclass's codes.
     */
    private final int PROFILE_POST_LIST = 19, ADD_PRAICE = 12, DELETE_POST = 35,MODIFY_USER=18;
    /**
     * Id of the last post loaded, sent as the paging cursor; the empty string asks for the first
     * page, and both refresh paths reset it to that.
     */
    private String last_id = "";
    /**
     * True when the next list result replaces the list (refresh), false when it is appended (load
     * more); set just before each initData call.
     */
    private boolean mIsRefresh = true;
    /**
     * Handed to the adapter at construction; this activity changes it in place and then notifies
     * the adapter, so positions from adapter callbacks index into it.
     */
    private List<PostListItemBean> mPostlist = new ArrayList<>();
    private RecyclerView rv;
    private XRefreshView xv;
    private View headerView;
    private ProfileDetailDialog profileDetailDialog;
    /**
     * Cover URL built after a successful upload; MODIFY_USER sends it and, on success, saves and
     * displays it.
     */
    private String imageUrl = "";

    /**
     * Checked by the delayed runnables in onSuccess; when true they return without touching the
     * refresh view.
     */
    protected boolean exit_mBase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent extras are read before initViews, which compares user_id with the stored
        // login id and hands the name and avatar to the header.
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setContentView(R.layout.activity_post_profile);
        initStatusBar(findViewById(R.id.status_bar));
        mContext = this;
        Intent mIntent = getIntent();
        user_id = mIntent.getStringExtra("user_id");
        user_avatar = mIntent.getStringExtra("user_avatar");
        user_name = mIntent.getStringExtra("user_name");
        user_cover =  mIntent.getStringExtra("user_cover");

        // initViews must run first: it builds the adapter and header that the first initData
        // result fills, and initListener's receiver reads mCoverIv set there.
        initViews();
        initData();
        initListener();
    }

    private String user_id;
    private String user_name;
    private String user_avatar;
    private String user_cover;

    private SharedPreferences sp;
    private TextView mTitleTv;
    private ImageView mBackIv;
    private ImageView mDetailIv;
    private ProfilePostAdapter profilePostAdapter;

    private void initViews() {
        try {
            setHeadVisibility(View.GONE);
            mTitleTv = findViewById(R.id.title);
            sp = getSharedPreferences("config", MODE_PRIVATE);
            mDetailIv = findViewById(R.id.tv_title_right);

            // Only the owner of the profile sees the detail entry; the same loginid comparison
            // recurs in the header, the receiver and the empty-state check.
            if(user_id.equals(sp.getString("loginid",""))) {
                //TODO 本人 显示详细信息入口
                mDetailIv.setVisibility(View.VISIBLE);
            } else {
                //TODO 不是本人 隐藏详细信息入口
                mDetailIv.setVisibility(View.GONE);
            }

            mBackIv = findViewById(R.id.iv_back);
            mBackIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            xv = findViewById(R.id.xrv);
            rv = findViewById(R.id.rv);
            rv.setHasFixedSize(true);
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rv.setLayoutManager(manager);

            profilePostAdapter = new ProfilePostAdapter(mContext, mPostlist);
            profilePostAdapter.setLikeListener(this);
            // The adapter inflates the header into the list; initHeaderView then finds the
            // header's child views inside it.
            headerView = profilePostAdapter.setHeaderView(R.layout.layout_profile_head, rv);
            initHeaderView(headerView);
            rv.setAdapter(profilePostAdapter);
            xv.setPinnedTime(1000);
            xv.setPullLoadEnable(true);
            xv.setMoveForHorizontal(true);

            XRefreshViewFooter xRefreshViewFooter = new XRefreshViewFooter(mContext);
            profilePostAdapter.setCustomLoadMoreView(xRefreshViewFooter);
            // Refresh clears the cursor so the first page is fetched again; load more keeps
            // last_id so the next page follows the last loaded post.
            xv.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
                @Override
                public void onRefresh() {
                    mIsRefresh = true;
                    last_id = "";
                    initData();
                }

                @Override
                public void onLoadMore(boolean isSilence) {
                    mIsRefresh = false;
                    initData();
                }
            });

            mDetailIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on each tap; its single action opens the notification
                    // list with NOTICE_ALL and closes the dialog.
                    profileDetailDialog = new ProfileDetailDialog(mContext, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, NotificationActivity.class);
                            intent.putExtra("notice_type", NOTICE_ALL);
                            startActivity(intent);
                            profileDetailDialog.dismiss();
                        }
                    });
                    profileDetailDialog.show();
                }
            });
        } catch (Exception e) {
            // Any exception here is only logged, so fields assigned after the failing step stay
            // null for later code.
            NLog.e("", "ProfilePostActivity initViews" + e.toString());
        }
    }

    /**
     * Loads one page chosen by last_id at call time; mIsRefresh must already be set because
     * onSuccess reads it when the result arrives. Exceptions from request are discarded.
     */
    private void initData() {
        try{
            request(PROFILE_POST_LIST);
        } catch (Exception e) {

        }
    }

    private void initListener() {
        try{
            // The "profile_list_refresh" broadcast reloads the first page like a pull-to-refresh
            // and, on one's own profile, redraws the cover from the saved preference, which
            // MODIFY_USER's success updates.
            BroadcastManager.getInstance(mContext).addAction("profile_list_refresh", mRefreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mIsRefresh = true;
                    last_id = "";
                    initData();
                    if(user_id.equals(sp.getString("loginid",""))) {
                        //TODO 本人
                        String post_cover = PreferenceHelper.getPostCover();
                        if(!TextUtils.isEmpty(post_cover)) {
                            ImageLoader.getInstance().displayImage(post_cover, mCoverIv, App.getOptions());
                        }
                    }

                }
            });
        } catch (Exception e) {
            NLog.e(e);
        }

    }

    private BroadcastReceiver mRefreshReceiver;

    @Override
    protected void onDestroy() {
        // Relies on mRefreshReceiver having been assigned in initListener.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mRefreshReceiver);
        super.onDestroy();
    }

    private ImageView mAvatarIv;
    private TextView tv_name;
    private ImageView mCoverIv;
    private TextView mPostEmpty;
    private RelativeLayout mCreatePostLayout;
    private SelectableRoundedImageView mCreateAvatarIv;
    private ImageView mCreateIv;
    /**
     * Fills avatar and name for everyone. On one's own profile it shows the saved cover, makes the
     * cover tap start a cover change and the create button start a new post, both via
     * toCheckPermission with mCurrentType set first; other profiles only show the cover URL passed
     * in the intent.
     */
    private void initHeaderView(View view) {
        try {
            mAvatarIv = view.findViewById(R.id.mine_header);
            ImageLoader.getInstance().displayImage(user_avatar, mAvatarIv, App.getOptions());

            tv_name = view.findViewById(R.id.tv_name);
            tv_name.setText(user_name);

            mCoverIv = view.findViewById(R.id.top_background_iv);
            mPostEmpty = view.findViewById(R.id.post_empty_tv);
            mCreatePostLayout = view.findViewById(R.id.create_post_layout);
            mCreateAvatarIv = view.findViewById(R.id.create_avatar_iv);
            mCreateIv = view.findViewById(R.id.create_iv);

            if(user_id.equals(sp.getString("loginid",""))) {
                //TODO 本人
                String post_cover = PreferenceHelper.getPostCover();
                if(!TextUtils.isEmpty(post_cover)) {
                    ImageLoader.getInstance().displayImage(post_cover, mCoverIv, App.getOptions());
                }
                mCoverIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mCurrentType must be set before the permission check because toMapsMsg,
                        // OnItemClick and onActivityResult all branch on it later.
                        mCurrentType = TYPE_POST_COVER;
                        toCheckPermission();
                    }
                });

                mCreatePostLayout.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(user_avatar, mCreateAvatarIv, App.getOptions());
                mCreateAvatarIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ShowPhotoActivity.class);
                        intent.putExtra("show_photo", user_avatar);
                        startActivity(intent);
                    }
                });
                mCreateIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCurrentType = TYPE_POST_OPE;
                        toCheckPermission();
                    }
                });
                // Long press skips the permission check and chooser and opens the post editor with
                // Post_Type 1; returning false leaves the press unconsumed, so on release the tap
                // listener above also runs.
                mCreateIv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent(mContext, CreatePostActivity.class);
                        intent.putExtra("Post_Type", 1);
                        mContext.startActivity(intent);
                        return false;
                    }
                });
            } else {
                // For another user only the cover from the intent is shown, and the cover tap and
                // create controls stay unwired.
                if(!TextUtils.isEmpty(user_cover)) {
                    ImageLoader.getInstance().displayImage(user_cover, mCoverIv, App.getOptions());
                }
            }
            mAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, UserDetailActivity.class);
                    // Uses the cached friend when there is one; otherwise builds a Friend from the
                    // intent's data, with a generated default avatar URL when none was passed.
                    Friend friend = SealUserInfoManager.getInstance().getFriendByID(user_id);
                    if (friend == null) {
                        UserInfo info = new UserInfo(user_id, user_name, Uri.parse(TextUtils.isEmpty(user_avatar)?RongGenerate.generateDefaultAvatar(user_name, user_id):user_avatar));
                        friend = CharacterParser.getInstance().generateFriendFromUserInfo(info);
                    }
                    intent.putExtra("friend", friend);
                    mContext.startActivity(intent);
                }
            });
        } catch (Exception e){
            NLog.e(e);
        }
    }

    /**
     * Pending like and delete targets, written by LikeClick and DeleteClick just before their
     * request and read again by doInBackground and onSuccess, so a second tap before the reply
     * replaces them.
     */
    private int add_position,delete_position;
    private String add_post_id;
    private int add_type;
    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case PROFILE_POST_LIST:
                PostListBean respons=null;
                try{
                    // Any failure here is logged and thrown on, so onFailure stops the spinner.
                    respons = new SealAction(mContext).getPostList(last_id,user_id);
                } catch (Exception e){
                    NLog.i("post_list", "error do");
                    throw e;
                }

                // A null result reaches onSuccess, which then leaves the list and spinners
                // untouched.
                return respons;
            case ADD_PRAICE:
                BaseBean praiseResponse=null;
                try{
                    praiseResponse = new SealAction(mContext).getAddPraise(add_post_id,add_type);
                } catch (Exception e){
                    NLog.i("post_list", "error do");
                    throw e;
                }

                return praiseResponse;
            case DELETE_POST:
                // The post id is read from the list at delete_position when the request runs, so
                // the list must not have shifted since DeleteClick.
                return action.deletePost(mPostlist.get(delete_position).get_id());
            case GET_QI_NIU_TOKEN:
                return action.getQiNiuToken();

            case MODIFY_USER:
                // Sends the uploaded image URL as the new post cover.
                return action.setPostCover(imageUrl);
        }
        return super.doInBackground(requestCode, id);
    }


    @Override
    public void onSuccess(int requestCode, Object result) {
        try{
            switch (requestCode) {
                case PROFILE_POST_LIST:
                    if(result!=null) {
                        PostListBean mPostListBean =(PostListBean) result;
                        if(mPostListBean.getCode() == 0) {
                            if(mIsRefresh) {
                                // A refresh clears the old posts before the new page is appended
                                // below.
                                mPostlist.clear();

                                // The refresh spinner stops after a one-second delay; the runnable
                                // first checks exit_mBase.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (exit_mBase) {
                                            return;
                                        }
                                        xv.stopRefresh();
                                    }
                                }, 1000);

                            } else  {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (exit_mBase) {
                                            return;
                                        }
                                        xv.stopLoadMore();
                                    }
                                }, 1000);
                            }



                            List<PostListItemBean> mPostlistTemp = mPostListBean.getData().getList();

                            // The cursor moves to the last item of the page; an empty page leaves
                            // it as is. Example: a page with ids a, b, c sets last_id to "c", and
                            // the next load more sends "c".
                            if(mPostlistTemp.size() > 0) {
                                last_id = mPostlistTemp.get(mPostlistTemp.size()-1).get_id();
                            }

                            mPostlist.addAll(mPostlistTemp);

                            // A refresh always redraws so a cleared list shows even when empty; a
                            // load more redraws only when it added posts.
                            if(mIsRefresh ||
                                    mPostlistTemp.size()!=0) {
                                profilePostAdapter.notifyDataSetChanged();
                            }


                            // An empty page marks loading as finished so the footer stops asking
                            // for more; a non-empty page re-enables it.
                            if(mPostlistTemp.size() == 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (exit_mBase) {
                                            return;
                                        }
                                        xv.setLoadComplete(true);
                                    }
                                }, 1000);

                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (exit_mBase) {
                                            return;
                                        }
                                        xv.setLoadComplete(false);
                                    }
                                }, 1000);
                            }

                            // The empty notice shows only after a refresh that found no posts on
                            // another user's profile; on one's own profile the create layout fills
                            // that space instead.
                            if(mIsRefresh && mPostlist.size() == 0 && !user_id.equals(sp.getString("loginid",""))) {
                                mPostEmpty.setVisibility(View.VISIBLE);
                            } else {
                                mPostEmpty.setVisibility(View.GONE);
                            }


                        }
                    }

                    break;

                case ADD_PRAICE:
                    if(result!=null) {
                        BaseBean respons_bean = (BaseBean) result;
                        if(respons_bean.getCode() == 0) {
                            // On success the flag and count are changed locally. Example: a count
                            // of 4 becomes 5 for TYPE_LIKE or 3 for TYPE_UNLIKE; any other type
                            // sets it to 0.
                            mPostlist.get(add_position).setPraise(add_type == TYPE_LIKE);

                            int likeCount = 0;
                            if(add_type == TYPE_LIKE) {
                                likeCount = mPostlist.get(add_position).getLike_count() + 1;
                            } else if(add_type == TYPE_UNLIKE){
                                likeCount = mPostlist.get(add_position).getLike_count() - 1;
                            }
                            mPostlist.get(add_position).setLike_count(likeCount);

                        } else {
                            // A non-zero code redraws the list from the unchanged data.
                            profilePostAdapter.notifyDataSetChanged();
                        }
                        // Other post lists are told to reload whenever a like reply arrives,
                        // whatever its code.
                        BroadcastManager.getInstance(mContext).sendBroadcast("post_list_refresh");
                    }
                    break;

                case DELETE_POST:
                    if(result!=null) {
                        BaseBean respons_bean = (BaseBean) result;
                        if(respons_bean.getCode() == 0) {
                            //TODO delete success
                            mPostlist.remove(delete_position);
                            profilePostAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case GET_QI_NIU_TOKEN:
                    // photoFilePath was set and scaled in onActivityResult before the token was
                    // requested, so the upload sends that file.
                    QiNiuTokenResponse qiNiuTokenResponse = (QiNiuTokenResponse) result;
                    if (qiNiuTokenResponse.code == 0) {
                        uploadImage(qiNiuTokenResponse.data.host, qiNiuTokenResponse.data.token, photoFilePath);
                    }
                    break;

                case MODIFY_USER:
                    // The saved cover is what initHeaderView and the refresh receiver show later;
                    // it is also displayed right away.
                    BaseBean bean = (BaseBean) result;
                    if(bean.getCode() == 0) {
                        BroadcastManager.getInstance(mContext).sendBroadcast("post_list_refresh");
                        PreferenceHelper.savePost_cover(imageUrl);
                        ImageLoader.getInstance().displayImage(imageUrl, mCoverIv, App.getOptions());
                    }
                    break;
            }
        } catch (Exception e) {
            NLog.d("", "ProfilePostActivity onSuccess" + e.toString());
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        if(result==null) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            NToast.shortToast(mContext, result.toString());
        }
        switch (requestCode) {
            case PROFILE_POST_LIST:
                if (mIsRefresh) {
                    xv.stopRefresh(false);
                } else {
                    xv.stopLoadMore();
                }
                break;
            case ADD_PRAICE:
                profilePostAdapter.notifyDataSetChanged();
                break;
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
    public void longClickComment(View showView, final String content) {
        final String[] items = {getString(R.string.rc_dialog_item_message_copy)};
        OptionsPopupDialog.newInstance(mContext, items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {

            @Override
            public void onOptionsItemClicked(int which) {
                switch (which) {
                    case 0:
                        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(content);
                        NToast.shortToast(mContext, "已复制");
                        break;

                }
            }
        }).show();
    }

    /**
     * Activity request codes: PHOTOHRAPH is the system camera for a cover, PHOTOZOOM the system
     * gallery for a cover, PHOTOCAMER the in-app camera for a post.
     */
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 图库
    public static final int PHOTOCAMER = 3; // 照相
    public static final String IMAGE_UNSPECIFIED = "image/*";
    private String photoFilePath;

    /**
     * Modes of the header action: a new post or a new cover. toMapsMsg, OnItemClick and
     * onActivityResult pick their path by which one is current.
     */
    private final int TYPE_POST_OPE = 33,TYPE_POST_COVER = 34;
    private int mCurrentType = TYPE_POST_OPE;
    private AlertDialog dialog;
    /**
     * Opens the chooser for the current mode; the choice comes back through OnItemClick on this
     * activity.
     */
    private void toMapsMsg(){
        if(mCurrentType == TYPE_POST_OPE) {
            PostTypeDialog postTypeDialog = new PostTypeDialog(mContext);
            postTypeDialog.setItemClickListener(this);
            postTypeDialog.show();
        } else if(mCurrentType == TYPE_POST_COVER) {
            CoverTypeDialog coverTypeDialog = new CoverTypeDialog(mContext);
            coverTypeDialog.setItemClickListener(this);
            coverTypeDialog.show();
        }
    }

    /**
     * Order matters: the checks and the results handler read index 0 (camera), 1 (storage) and 3
     * (audio); index 2 is requested too but never checked.
     */
    private String[] permissions= new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Shows the chooser directly when camera, storage and audio are all granted or the device runs
     * below Android M; otherwise asks for the permissions first.
     */
    public void toCheckPermission(){

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            int i= ContextCompat.checkSelfPermission(mContext,permissions[0]);
            //检查权限
            int j= ContextCompat.checkSelfPermission(mContext,permissions[1]);
            int k = ContextCompat.checkSelfPermission(mContext, permissions[3]);
            if(i!= PackageManager.PERMISSION_GRANTED
                    || j!= PackageManager.PERMISSION_GRANTED
                    || k!=PackageManager.PERMISSION_GRANTED
                    ){
                //被禁止,申请权限，兼容库
                startRequestPermission();
            }
            else{
                toMapsMsg();
            }
        }else{
            toMapsMsg();
        }
    }

    private void startRequestPermission(){
        // 321 is the code onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(ProfilePostActivity.this,permissions,321);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull  String[] permissions,  @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            NLog.d("", "onRequestPermissionsResult" + requestCode);

            // Any denial among camera, storage or audio leads to the settings dialog; if all are
            // granted, or no results came back, the chooser opens.
            if (requestCode == 321) {
                boolean hasPermissionDismiss = false;//有权限没有通过
                if (grantResults.length >= 1) {
                    if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                        //WRITE_EXTERNAL_STORAGE
                        hasPermissionDismiss = true;
                    }
                    if (grantResults[3] != PackageManager.PERMISSION_GRANTED) {
                        //RECORD_AUDIO
                        hasPermissionDismiss = true;
                    }
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        //CAMERA
                        hasPermissionDismiss = true;
                    }
                    if (!hasPermissionDismiss) {
                        toMapsMsg();
                    } else {
                        showDialogTipUserGoToAppSettting();
                    }

                } else {
                    toMapsMsg();
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Explains that album access is blocked; the positive button opens app settings, the negative
     * one does nothing, and the dialog can't be dismissed by back or outside tap.
     */
    private void showDialogTipUserGoToAppSettting() {

        dialog = new AlertDialog.Builder(mContext)
                .setTitle("手机相册权限不可用")
                .setMessage("请在-应用设置-权限-中，允许访问相册功能")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到应用设置界面
                        goToAppSetting();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
    }
    /**
     * Opens this app's details page in system settings; onActivityResult has no branch for code
     * 123, so after returning the user must tap again.
     */
    private void goToAppSetting() {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);

        startActivityForResult(intent, 123);
    }

    @Override
    public void OnItemClick(int position) {
        try {
            if (position == 0) {
                //进入拍照
                if(mCurrentType == TYPE_POST_OPE) {
                    fromCamer();
                } else if(mCurrentType == TYPE_POST_COVER) {
                    fromTP();
                }

            } else if (position == 1) {
                //进入图库
                if(mCurrentType == TYPE_POST_OPE) {
                    Intent intent = new Intent(mContext, SelectAblumActivity.class);
                    intent.putExtra("Post_Type", 0);
                    mContext.startActivity(intent);
                } else if(mCurrentType == TYPE_POST_COVER) {
                    fromPic();
                }
            }
        } catch (Exception e) {

        }
    }

    private File mOriginScaleFile;
    /**
     * Its result arrives as PHOTOCAMER with the file path in the "path" extra.
     */
    private void fromCamer() {
        Intent intent = new Intent(mContext, CameraActivity.class);
        startActivityForResult(intent, PHOTOCAMER);
    }

    /**
     * Creates the folder and an empty file first and passes its URI so the camera writes the full
     * image there; photoFilePath is kept for onActivityResult to read.
     */
    private void fromTP() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String fileFolderPath = SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH;
            photoFilePath = fileFolderPath + DiscoverFragment.getPhotoFileName();
            File pathFile = new File(fileFolderPath);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            File photoFile = new File(photoFilePath);
            photoFile.createNewFile();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoFilePath)));
            startActivityForResult(intent, PHOTOHRAPH);
        } catch (Exception e) {
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    //打开图库
    private void fromPic() {
        // Starts the picker only when some app can handle it; otherwise nothing happens.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_UNSPECIFIED);
            ComponentName componentName = intent.resolveActivity(getPackageManager());
            if (componentName != null) {
                startActivityForResult(intent, PHOTOZOOM);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wraps a single path in a LocalMedia list so the editor receives it like an album selection;
     * media_type is not read.
     */
    private void createPost(String url, int post_type, int media_type) {
        Intent intent = new Intent(mContext, CreatePostActivity.class);
        intent.putExtra("Post_Type", post_type);

        ArrayList<LocalMedia> selectImageList = new ArrayList<>();
        LocalMedia mMedia = new LocalMedia();
        mMedia.setPath(url);
        selectImageList.add(mMedia);

        intent.putExtra("Select_Image_List", selectImageList);
        mContext.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == PHOTOCAMER) {
                String path = data.getStringExtra("path");
                if (!TextUtils.isEmpty(path)) {
                    // The new file is scanned so it shows up in the media library.
                    PhotoUtils.ScanFileAsync(mContext, path);
                }
                if (resultCode == 101) { //图片
                    createPost(path, 0, 0);
                } else if (resultCode == 102) { //视频
                    createPost(path, 2, 1);
                }
            } else if (resultCode == Activity.RESULT_OK) {
                if (requestCode == PHOTOHRAPH) { //拍照
                    if (!TextUtils.isEmpty(photoFilePath)) {
                        PhotoUtils.ScanFileAsync(mContext, photoFilePath);
                    }
                    if(mCurrentType == TYPE_POST_OPE) {
                        Intent intent = new Intent(mContext, CreatePostActivity.class);
                        intent.putExtra("Post_Type", 0);

                        ArrayList<String> selectImageList = new ArrayList<>();
                        selectImageList.add(photoFilePath);
                        intent.putStringArrayListExtra("Select_Image_List", selectImageList);
                        mContext.startActivity(intent);
                    } else  if(mCurrentType == TYPE_POST_COVER) {
                        // The cover is scaled with 1024 as the size argument before upload, and
                        // photoFilePath is pointed at the scaled file so the token handler uploads
                        // that copy.
                        if(photoFilePath.length() > 0) {
                            mOriginScaleFile = PhotoUtils.scal(photoFilePath, 1024);
                            photoFilePath = mOriginScaleFile.getPath();
                        }
                        // The token reply in onSuccess starts the upload of photoFilePath.
                        request(GET_QI_NIU_TOKEN, true);
                    }
                } else if (requestCode == PHOTOZOOM) { //图库
                    Uri uri = data.getData();
                    // The content URI from the gallery is resolved to a file path, then turned
                    // back into a file URI to get a plain path.
                    String path = PhotoUtils.getImageAbsolutePath(mContext, uri);
                    File file = new File(path);
                    Uri imageUri_PHOTOZOOM = Uri.fromFile(file);
                    if(mCurrentType == TYPE_POST_OPE) {
                        Intent intent = new Intent(mContext, CreatePostActivity.class);
                        intent.putExtra("Post_Type", 0);
                        intent.putExtra("Post_Image_Path", imageUri_PHOTOZOOM.getPath());
                        mContext.startActivity(intent);
                    } else if(mCurrentType == TYPE_POST_COVER) {
                        photoFilePath = imageUri_PHOTOZOOM.getPath();
                        if(photoFilePath.length() > 0) {
                            mOriginScaleFile = PhotoUtils.scal(photoFilePath, 1024);
                            photoFilePath = mOriginScaleFile.getPath();
                        }
                        request(GET_QI_NIU_TOKEN, true);
                    }

                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 七牛上传图片
     */

    private UploadManager uploadManager;

    public void uploadImage(final String domain, String imageToken, String imagePath) {
        if (!(TextUtils.isEmpty(domain) && TextUtils.isEmpty(imageToken) && TextUtils.isEmpty(imagePath))) {
            final File imageFile = new File(imagePath);
            if (uploadManager == null) {
                // The upload manager is created once with a fixed zone and reused for later
                // uploads.
                Configuration config = new Configuration.Builder()
                        .zone(FixedZone.zone2)
                        .build();
                uploadManager = new UploadManager(config);
            }

            // This local user id from preferences hides the field holding the viewed profile's id.
            String user_id = PreferenceHelper.getUser_id();
            String post_key = "images/avatar/" + user_id + "/" + System.currentTimeMillis() + "/" + imageFile.getName();

            uploadManager.put(imageFile, post_key, imageToken,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                            Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.isOK());
                            Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.error);
                            Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.toString());
                            // On success the key returned by the server forms imageUrl, and
                            // MODIFY_USER saves it as the cover; on failure only the loading
                            // dialog is dismissed.
                            if (responseInfo.isOK()) {
                                try {
                                    String key = (String) jsonObject.get("key");
                                    imageUrl = domain + "/" + key;
                                    Log.e("uploadImage", imageUrl);
                                    // 设置封面
                                    if(!TextUtils.isEmpty(imageUrl))
                                        request(MODIFY_USER);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                LoadDialog.dismiss(mContext);
                            }
                        }
                    }, null);
        } else {
            throw new RuntimeException("upload parameter is null!");
        }
    }

}
