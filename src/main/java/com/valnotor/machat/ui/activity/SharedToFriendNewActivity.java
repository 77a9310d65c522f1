/*
 * Turns images or a video shared into the app by another app into a post, then uploads the files
 * and creates the post. onCreate turns each shared URI into a file path, drops files under the
 * app's own data directory, and fills resultList. It also enforces the 30-second video limit and
 * the nine-image limit. Pressing post runs a chain in which GetQiniuToken prepares one file in
 * mPickImagePath, onSuccess passes the returned token to UploadImage, and each finished upload
 * adds its URL to mUploadUrlList and either prepares the next file or sends UP_LOAD_POST. A video
 * is first split into a JPEG first frame at index 0 and the video at index 1, and is shrunk on a
 * background thread when it is large. A global layout listener and two flags decide where the
 * emoji bar sits relative to the soft keyboard.
 */
package com.valnotor.machat.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.valnotor.machat.R;
import com.valnotor.machat.SealConst;
import com.valnotor.machat.model.LocationInfo;
import com.valnotor.machat.model.MusicData;
import com.valnotor.machat.model.imageselect.ImageUpload;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.model.imageselect.VideoUpload;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.broadcast.BroadcastManager;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.CreatePostResponse;
import com.valnotor.machat.server.response.QiNiuTokenResponse;
import com.valnotor.machat.server.utils.CommonUtils;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.server.widget.LoadPercentDialog;
import com.valnotor.machat.ui.fragment.DiscoverFragment;
import com.valnotor.machat.ui.widget.EmojiBoard;
import com.valnotor.machat.ui.widget.PostImageSelectLayout;
import com.valnotor.machat.ui.widget.PostTypeDialog;
import com.valnotor.machat.utils.ContentUriUtil;
import com.valnotor.machat.utils.PhotoUtils;
import com.hw.videoprocessor.VideoProcessor;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 将分享进来的图片或视频发表为动态
 *
 */

public class SharedToFriendNewActivity extends BaseActivity implements PostTypeDialog.ItemClickListener, PostImageSelectLayout.PostLayoutClickListener {
    /**
     * Request code for the system camera capture started by fromTP; its result adds photoFilePath
     * to the list.
     */
    public static final int PHOTOHRAPH = 0x01;
    /**
     * Request code whose reply carries the upload host and token for the file in mPickImagePath.
     */
    private static final int GET_QI_NIU_TOKEN = 17;
    /**
     * Request code for creating the post once every file in resultList has an uploaded URL.
     */
    private static final int UP_LOAD_POST = 18;
    /**
     * Request code for the visibility picker; onActivityResult reads the chosen value only when
     * the result code is 272.
     */
    public static final int GET_ISPUBLIC = 0x30;
    /**
     * Request code for the location picker; its result replaces or clears mLocationInfo.
     */
    public static final int GET_LOCATION = 0x31;

    /**
     * The post kinds held in current_type. The shown code assigns only TYPE_IMAGE and TYPE_VIDEO,
     * while TYPE_TEXT and TYPE_LINK select the text-only and link branches.
     */
    private final int TYPE_IMAGE = 0;
    private final int TYPE_TEXT = 1;
    private final int TYPE_VIDEO = 2;
    private final int TYPE_LINK = 3;
    /**
     * A video is compressed only when its width is above WIDTH and its height is above HEIGHT.
     */
    private final int WIDTH = 540;
    private final int HEIGHT = 960;
    /**
     * Request code for the photo preview opened by ShowImageClick; an OK result removes the
     * returned path from resultList.
     */
    private final int INTENT_DELETE_IMAGE = 0x115;

    private TextView mPostTv;
    private TextView mCancelTv;
    private EditText mContentEt;
    private LoadPercentDialog loadPDialog;
    /**
     * mPickImagePath starts as the Post_Image_Path extra, but GetQiniuToken overwrites it with the
     * file that the next token is for.
     */
    private String photoFilePath, mPickImagePath = "", imageUrl = "";
    /**
     * imageWidth and imageHeight come from the first prepared file only, which is the first image
     * or the video's frame. mUploadCount is both the index of the file being uploaded and the
     * count of finished uploads.
     */
    private int imageWidth, imageHeight, mUploadCount, current_type;
    private LinearLayout mLinkView;
    private TextView mLinkText;
    private ImageView mLinkImage;
    private Context mContext;
    private PostListItemBean.LinkBean mLinkBean;
    private String mPostContent;
    /**
     * Uploaded URLs in resultList order. For a video, index 0 is the frame and index 1 is the
     * video, and doInBackground relies on that order.
     */
    private List<String> mUploadUrlList = new ArrayList<>();
    /**
     * The file actually uploaded for the current index, which is a scaled copy for images and
     * frames and the video file itself. It is deleted after upload unless it is the video.
     */
    private File mOriginScaleFile;
    /**
     * mVideoSecode is the video length in whole seconds. isPublic is 0 by default, 1 for a shared
     * video, and whatever the visibility picker returns.
     */
    private int mVideoSecode, isPublic = 0;
    private PostImageSelectLayout mPostImageSelectLayout;
    /**
     * Media chosen for the post, built in onCreate and changed by the camera, preview and album
     * results.
     */
    private ArrayList<LocalMedia> resultList;
    /**
     * Created on first upload and reused for every later file.
     */
    private UploadManager uploadManager;
    private String user_id;
    private SharedPreferences sp;
    private TextView mAddressTV, mIsPublicTV;
    private RelativeLayout mRelayoutPublic, mLocationLayout;
    private LocationInfo mLocationInfo;

    private RelativeLayout mParentLayout;
    private RelativeLayout mEmojiLayout;
    private ImageView mEmojiBtn;
    private EmojiBoard emojiBoard;
    /**
     * flag is true while the emoji board should stay shown in place of the keyboard. It is set by
     * the emoji button and read when the keyboard closes.
     */
    private boolean flag;
    private LinearLayout mLLEmojiLayout;
    /**
     * Set by the close view so the whole emoji bar is hidden on the next layout pass without a
     * keyboard. Any press of the emoji button clears it again.
     */
    private boolean closeFlag;
    private View mCloseView;
    private MusicData mSongInfo;
    /**
     * Runs on every layout change of the parent and uses the height of the hidden bottom strip to
     * tell whether the soft keyboard is open.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            // getWindowVisibleDisplayFrame fills r with the part of the window that the keyboard
            // does not cover.
            Rect r = new Rect();
            // r will be populated with the coordinates of your view that area
            // still visible.
            mParentLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = CommonUtils.getScreenHeight(mContext);
            // Example: with a screen height of 1920 and r.bottom at 1100, softHeight is 820, so
            // the keyboard counts as open and the emoji bar is lifted 820 pixels.
            int softHeight = screenHeight - r.bottom;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mEmojiLayout.getLayoutParams();

            // A gap of 200 pixels or less is not treated as a keyboard, for instance a navigation
            // bar.
            if (softHeight > 200) {
                mLLEmojiLayout.setVisibility(View.VISIBLE);
                emojiBoard.setVisibility(View.GONE);
                mEmojiBtn.setVisibility(View.VISIBLE);
                mEmojiBtn.setSelected(false);
                layoutParams.setMargins(0, 0, 0, softHeight);
                mEmojiLayout.setLayoutParams(layoutParams);
            } else {
                // With the keyboard closed, the board shows only if the emoji button asked for it
                // through flag.
                if (!flag) {
                    emojiBoard.setVisibility(View.GONE);
                    mEmojiBtn.setSelected(false);
                }

                if (flag) {
                    mEmojiBtn.setSelected(true);
                    emojiBoard.setVisibility(View.VISIBLE);
                }

                // The close view overrides flag and hides the bar, the button and the board
                // together.
                if (closeFlag) {
                    mLLEmojiLayout.setVisibility(View.GONE);
                    mEmojiBtn.setVisibility(View.GONE);
                    emojiBoard.setVisibility(View.GONE);
                }

                // With no keyboard the bar returns to the bottom edge.
                layoutParams.setMargins(0, 0, 0, 0);
                mEmojiLayout.setLayoutParams(layoutParams);
            }
        }
    };

    /**
     * Returns the duration in milliseconds as reported by MediaPlayer. A file that cannot be
     * prepared gives 0, which passes the 30-second check in onCreate.
     */
    public static int getLocalVideoDuration(String videoPath) {

        int duration = 0;
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both status bar calls come before the content view and its status bar view are used.
        setStatusBarTranslucent();
        setContentView(R.layout.activity_create_post);
        initStatusBar(findViewById(R.id.status_bar));
        // mContext must be set before toCheckPermission, which passes it to ContextCompat.
        mContext = this;
        toCheckPermission();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // One progress dialog serves token, upload, compression and post creation, and every
        // failure path dismisses it.
        loadPDialog = new LoadPercentDialog(mContext, true, "请稍后...");
        // Paths from content URIs under "/external_files" are rebuilt relative to this external
        // storage root.
        final String local_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        resultList = new ArrayList<>();
        // Defaults to an image post. Only a single shared video switches it to video.
        current_type = TYPE_IMAGE;
        // A single shared item is read from EXTRA_STREAM and turned into a plain file path before
        // its MIME type is checked.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri link_uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            Uri final_uri;
            if (link_uri.toString().contains("content://")) {
                if (link_uri.getPath().contains("/external_files")) {
                    final_uri = Uri.parse("file://" + local_path + link_uri.getPath().replace("/external_files", ""));
                } else {
                    String conpath = ContentUriUtil.getPath(this, link_uri);
                    final_uri = Uri.parse("file://" + conpath);
                }

            } else {
                final_uri = Uri.parse("file://" + link_uri.getPath());
            }
            // A single share that points into this app's data directory ends the screen without
            // posting.
            if (isInAppDataDir(final_uri.getPath())) {
                finish();
                return;
            }
            // Any other MIME type adds nothing, which leaves resultList empty.
            if (type.startsWith("image/")) {
                LocalMedia bean = new LocalMedia();
                bean.setPath(final_uri.getPath());
                resultList.add(bean);
            } else if (type.startsWith("video/")) {
                current_type = TYPE_VIDEO;
                int v_duration = getLocalVideoDuration(final_uri.getPath());
                // Videos longer than 30000 ms, or 30 seconds, are refused with a toast and the
                // screen closes.
                if (v_duration > 30000) {
                    NToast.shortToast(mContext, "暂不支持分享超过30秒的视频");
                    finish();
                    return;
                }
                LocalMedia bean = new LocalMedia();
                bean.setPath(final_uri.getPath());
                // The duration stored here in milliseconds is replaced with the metadata duration
                // when posting.
                bean.setDuration(v_duration);
                resultList.add(bean);
            }


        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

            // A multiple share of more than nine items is refused as a whole. Only an image/ type
            // is read, and each URI is mapped the same way as a single share.
            ArrayList<Uri> arrayListUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (arrayListUri.size() > 9) {
                NToast.shortToast(mContext, "暂不支持分享超过九张图片到朋友圈");
                finish();
                return;
            }

            if (type.startsWith("image/")) {
                for (Uri suri : arrayListUri) {
                    Uri fin_uri;
                    if (suri.toString().contains("content://")) {
                        if (suri.getPath().contains("/external_files")) {
                            fin_uri = Uri.parse("file://" + local_path + suri.getPath().replace("/external_files", ""));
                        } else {
                            String path_suri = ContentUriUtil.getPath(this, suri);
                            fin_uri = Uri.parse("file://" + path_suri);
                        }
                    } else {
                        fin_uri = Uri.parse("file://" + suri.getPath());
                    }
                    // Unlike a single share, an item inside the app's data directory is skipped
                    // and the others are kept.
                    if (isInAppDataDir(fin_uri.getPath())) {
                        continue;
                    }
                    Log.e("fin_uri", "fin_uri = " + fin_uri);
                    LocalMedia bean = new LocalMedia();
                    bean.setPath(fin_uri.getPath());
                    resultList.add(bean);
                }
            }
        }
        // The total shown as "n/total" in the image upload progress text. It is not recounted when
        // resultList changes later.
        total_get_num = resultList.size();

        // These extras are read even from a system share intent and stay null when absent.
        mPickImagePath = getIntent().getStringExtra("Post_Image_Path");
        mPostContent = getIntent().getStringExtra("Post_Content");
        mLinkBean = (PostListItemBean.LinkBean) getIntent().getSerializableExtra("link");
        mSongInfo = (MusicData) getIntent().getSerializableExtra("video_sound");
        // The logged-in user id goes into the post and the upload key, and it is empty when not
        // stored.
        sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        mVideoSecode = 0;
        // A shared video starts with isPublic set to 1, and the label in initViews reflects that.
        if (current_type == TYPE_VIDEO) {
            isPublic = 1;
        }
        initViews();
        initListeners();
    }

    /**
     * Returns true when the canonical path equals the app data directory or lies beneath it.
     * Canonical paths resolve ".." and symbolic links first. An IOException counts as inside, so
     * such a file is refused.
     */
    private boolean isInAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // The separator suffix keeps a sibling such as "<dataDir>2/x" from matching the
            // prefix.
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // An unresolvable path is treated as inside the data directory.
            return true;
        }
    }

    /**
     * Finds the views and fills them from the state set in onCreate, so it must run after
     * current_type, resultList, mPostContent and isPublic are ready. Any exception is only logged.
     */
    private void initViews() {
        try {
            setHeadVisibility(View.GONE);

            mContentEt = (EditText) findViewById(R.id.post_content_et);
            // The caret goes to the end of restored text.
            if (!TextUtils.isEmpty(mPostContent)) {
                mContentEt.setText(mPostContent);
                mContentEt.setSelection(mPostContent.length());
            }
            mPostTv = (TextView) findViewById(R.id.tv_title_right);
            // A text post starts with a dimmed, disabled post button, which the text watcher
            // enables later. An image post starts enabled.
            if (current_type == TYPE_TEXT) {
                mPostTv.setTextColor(Color.parseColor("#7fffffff"));
                mPostTv.setEnabled(false);
            } else if (current_type == TYPE_IMAGE) {
                mPostTv.setTextColor(Color.parseColor("#ffffff"));
                mPostTv.setEnabled(true);
            }
            mCancelTv = (TextView) findViewById(R.id.tv_title_left);
            mPostImageSelectLayout = (PostImageSelectLayout) findViewById(R.id.img_select_layout);
            mPostImageSelectLayout.setCurrentPostType(current_type);
            mPostImageSelectLayout.setPostLayoutClickListener(this);
            // The selector shows resultList and reports add, remove and show clicks back to this
            // activity.
            mPostImageSelectLayout.initItemView(resultList);

            mParentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
            mEmojiLayout = (RelativeLayout) findViewById(R.id.emji_layout);
            mEmojiBtn = (ImageView) findViewById(R.id.input_emoji_btn);
            emojiBoard = (EmojiBoard) findViewById(R.id.input_emoji_board);

            mLLEmojiLayout = (LinearLayout) findViewById(R.id.ll_emoji_layout);
            mCloseView = findViewById(R.id.close_view);

            mRelayoutPublic = (RelativeLayout) findViewById(R.id.relayout_public);
            mLocationLayout = (RelativeLayout) findViewById(R.id.location_layout);
            mAddressTV = (TextView) findViewById(R.id.address_textview);
            mIsPublicTV = (TextView) findViewById(R.id.is_public);
            // Only values 1 and other are labelled here. onActivityResult also labels 2.
            mIsPublicTV.setText(isPublic == 1 ? getString(R.string.is_public) : getString(R.string.is_friend));
            mLinkView = (LinearLayout) findViewById(R.id.post_link);
            mLinkImage = (ImageView) findViewById(R.id.link_image);
            mLinkText = (TextView) findViewById(R.id.link_title);

            // A link post shows mLinkBean's title and image, with a default drawable if the image
            // fails to load.
            if (current_type == TYPE_LINK) {
                mLinkView.setVisibility(View.VISIBLE);
                mLinkText.setText(mLinkBean.getTitle());
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.error(R.drawable.rc_ic_def_rich_content);
                Glide.with(mContext).load(mLinkBean.getImg()).apply(requestOptions).into(mLinkImage);
            }

        } catch (Exception e) {
            NLog.d("", e.toString());
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        // Runs off the main thread through request(); the returned object reaches onSuccess with
        // the same request code.
        switch (requestCode) {
            case GET_QI_NIU_TOKEN:
                return action.getQiNiuToken();
            case UP_LOAD_POST:
                try {
                    String firstImageUrl = "";
                    String images = "";
                    VideoUpload videoUpload = new VideoUpload();
                    int post_type = 0;
                    // The first uploaded URL is the cover, which is the first image or, for a
                    // video, the frame.
                    if (mUploadUrlList != null && mUploadUrlList.size() > 0) {
                        firstImageUrl = mUploadUrlList.get(0);
                    }
                    // post_type sent to the server is 2 for a link, 1 for a video and 0 otherwise.
                    if (current_type == TYPE_LINK) {
                        post_type = 2;
                    } else if (current_type == TYPE_VIDEO) {
                        post_type = 1;
                        // The frame uses the size GetQiniuToken read when mUploadCount was 0.
                        ImageUpload first_frame = new ImageUpload(firstImageUrl, imageWidth, imageHeight);
                        // Index 1 is the video URL because the frame is uploaded first.
                        videoUpload.setUrl(mUploadUrlList.get(1));
                        videoUpload.setSecond(mVideoSecode);
                        videoUpload.setFirst_frame(first_frame);
                    } else {
                        // Every image gets the same width and height, which are the first image's.
                        // The list is sent as a JSON string.
                        List<ImageUpload> uploadList = new ArrayList<>();
                        Gson gson = new Gson();
                        for (int i = 0; i < mUploadUrlList.size(); i++) {
                            ImageUpload imgUpload = new ImageUpload(mUploadUrlList.get(i), imageWidth, imageHeight);
                            uploadList.add(imgUpload);
                        }
                        images = gson.toJson(uploadList);
                    }
                    // The text is read here from the EditText and trimmed.
                    return action.createPost2(user_id, imageWidth, imageHeight, mContentEt.getText().toString().trim(),
                            firstImageUrl, images, videoUpload, post_type, isPublic, mLinkBean, mSongInfo, mLocationInfo);
                } catch (RuntimeException e) {
                    // A RuntimeException while building the post is logged, and the call falls
                    // through to super.
                    NLog.e(e.toString());
                }
        }
        // Any other request code, and UP_LOAD_POST after a RuntimeException, is handled by the
        // base class.
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // A null result is ignored and leaves the dialog showing.
        if (result != null) {
            switch (requestCode) {
                case GET_QI_NIU_TOKEN:
                    try {
                        QiNiuTokenResponse response = ((QiNiuTokenResponse) result);
                        // A token reply with code 0 starts the upload of whichever file
                        // GetQiniuToken last prepared in mPickImagePath. Any other code closes the
                        // dialog and enables posting again.
                        if (response.code == 0) {
                            UploadImage(response.data.host, response.data.token, mPickImagePath);
                        } else {
                            mPostTv.setEnabled(true);
                            loadPDialog.dismiss();
                        }
                    } catch (Exception e) {
                        NLog.e("onSuccess", "onSuccess" + e.toString());
                    }
                    break;
                case UP_LOAD_POST:
                    try {
                        CreatePostResponse createResponse = ((CreatePostResponse) result);
                        // The dialog closes before the code is checked, so it closes on both
                        // outcomes.
                        loadPDialog.dismiss();
                        // On success, the other screens are told to refresh their lists and close,
                        // and then this screen finishes. On a non-zero code the dialog is
                        // dismissed, the screen stays open and posting is enabled again.
                        if (createResponse.getCode() == 0) {
                            NToast.shortToast(mContext, mContext.getResources().getString(R.string.post_success));
                            BroadcastManager.getInstance(mContext).sendBroadcast("post_list_refresh");
                            BroadcastManager.getInstance(mContext).sendBroadcast("profile_list_refresh");
                            BroadcastManager.getInstance(mContext).sendBroadcast("delete_resource");
                            BroadcastManager.getInstance(mContext).sendBroadcast("close_activity");
                            finish();
                        } else {
                            NToast.shortToast(mContext, "发送失败，错误代码：" + createResponse.getCode());
                            mPostTv.setEnabled(true);
                        }
                    } catch (Exception e) {
                        NLog.e("onSuccess", "onSuccess" + e.toString());
                    }
                    break;
            }
        }
    }

    /**
     * Halves both dimensions and cuts the bitrate to a third at 30 fps. Example: a 1080x1920 video
     * at 6000000 bps becomes 540x960 at 2000000 bps. Work runs on a new thread, and success
     * continues the upload chain from that thread.
     */
    private void compress(final int originWidth, final int originHeight, final int bitrate) {

        // getVideoPath returns null when the DCIM folder cannot be made, and new File(null) then
        // throws before the thread starts.
        final File dest = new File(getVideoPath());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Index 1 is the video because the click handler inserted the frame at index 0
                    // first. The output is cut at the duration stored from metadata.
                    VideoProcessor.processor(getApplicationContext())
                            .input(resultList.get(1).getPath())
                            .output(dest.getAbsolutePath())
                            .outWidth(originWidth / 2)
                            .outHeight(originHeight / 2)
                            .startTimeMs(0)
                            .endTimeMs((int) resultList.get(1).getDuration())
                            .bitrate(bitrate / 3)
                            .frameRate(30)
                            .process();

                    // The compressed file replaces the original path, so GetQiniuToken uploads it
                    // as index 1.
                    resultList.get(1).setPath(dest.getAbsolutePath());

                    // mUploadCount is still 0 here, so the chain starts with the frame.
                    GetQiniuToken();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Toasts and the dialog must be touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NToast.shortToast(mContext, "压缩失败");
                            loadPDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds a unique .mp4 path inside a maChat folder under public DCIM, creating the folder if
     * needed. Returns null if mkdirs fails.
     */
    private String getVideoPath() {
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "maChat");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // The millisecond timestamp keeps repeated compressions from overwriting each other.
        String videoFileName = "video_" + System.currentTimeMillis() + ".mp4";
        return mediaStorageDir + File.separator + videoFileName;
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Both the token request and post creation recover the same way, by re-enabling the post
        // button and showing the failure text.
        switch (requestCode) {
            case GET_QI_NIU_TOKEN:
            case UP_LOAD_POST:
                try {
                    mPostTv.setEnabled(true);
                    loadPDialog.dismiss();
                    NToast.shortToast(mContext, result.toString());
                } catch (Exception e) {
                    NLog.e("onFailure", "onFailure" + e.toString());
                }
                break;
        }
    }

    private void initListeners() {
        try {

            // The cancel button asks for confirmation, then broadcasts close_activity before
            // finishing.
            mCancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogWithYesOrNoUtils.getInstance().showDialog(mContext, getResources().getString(R.string.exit_edit), new DialogWithYesOrNoUtils.DialogCallBack() {
                        @Override
                        public void executeEvent() {
                            BroadcastManager.getInstance(mContext).sendBroadcast("close_activity");
                            finish();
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

            mContentEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only text posts gate the button on content. Image and video posts are
                    // checked when pressed.
                    if (current_type == TYPE_TEXT) {
                        // Needs at least two characters, so a single character keeps posting
                        // disabled.
                        if (mContentEt.getText().toString().length() > 1) {
                            mPostTv.setTextColor(Color.parseColor("#ffffff"));
                            mPostTv.setEnabled(true);
                        } else {
                            mPostTv.setTextColor(Color.parseColor("#7fffffff"));
                            mPostTv.setEnabled(false);
                        }
                    }
                }
            });
            mPostTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The dialog is shown before any branch, and the branches that return
                        // early only toast, so the exception handler and callbacks are what
                        // dismiss it.
                        loadPDialog.show();
                        hideInput();
                        // Each press uploads the files anew, so the URLs of an earlier failed try go.
                        mUploadUrlList.clear();
                        // A video post needs metadata, a frame image and possibly compression
                        // before the upload chain starts.
                        if (current_type == TYPE_VIDEO) {
                            if (resultList != null && resultList.size() > 0) {
                                mPostTv.setEnabled(false);
                                // After a failed try the frame image it inserted is still at index 0.
                                if (resultList.size() > 1) {
                                    resultList.remove(0);
                                }
                                // After the stale frame is removed, index 0 is the video again.
                                String filePath = resultList.get(0).getPath();

                                File file = new File(filePath);
                                if (file.exists()) {
                                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                    retriever.setDataSource(resultList.get(0).getPath());

                                    // These parseInt calls throw when a metadata key is missing,
                                    // which is caught below and dismisses the dialog.
                                    int originWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                    int originHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                    int bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    // Whole seconds are sent with the post. For example, 12480 ms
                                    // gives 12.
                                    mVideoSecode = Integer.valueOf(time) / 1000;
                                    // compress cuts the output at the item's duration.
                                    resultList.get(0).setDuration(Long.valueOf(time));
                                    // Writes the first frame to a fixed temp.jpg and returns its
                                    // path.
                                    String picPath = getVideoFrame(retriever);

                                    LocalMedia bean = new LocalMedia();
                                    bean.setPath(picPath);
                                    bean.setMimeType(0);
                                    // The frame goes first, so resultList becomes [frame, video]
                                    // and the uploads follow that order.
                                    resultList.add(0, bean);
                                    // Resetting the count restarts the chain at index 0 on every
                                    // press.
                                    mUploadCount = 0;
                                    // Both sides must exceed the limits. A 1080x1920 video is
                                    // compressed, but 720x900 is sent unchanged because 900 is not
                                    // above 960.
                                    if (originWidth > WIDTH && originHeight > HEIGHT) {
                                        loadPDialog.setTipMsg("视频压缩中...");
                                        compress(originWidth, originHeight, bitrate);


                                    } else {
                                        GetQiniuToken();
                                    }
                                } else {
                                    Toast.makeText(SharedToFriendNewActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                NToast.shortToast(mContext, mContext.getResources().getString(R.string.post_least_one_picture));
                            }

                        } else if (current_type == TYPE_IMAGE) {
                            // Images start the chain at index 0 without any extra preparation.
                            if (resultList != null && resultList.size() > 0) {
                                mPostTv.setEnabled(false);
                                mUploadCount = 0;
                                GetQiniuToken();
                            } else {
                                NToast.shortToast(mContext, mContext.getResources().getString(R.string.post_least_one_picture));
                            }
                        } else {
                            // Text and link posts skip uploading and need more than one character
                            // after trimming.
                            if (mContentEt.getText().toString().trim().length() > 1) {
                                mPostTv.setEnabled(false);
                                request(UP_LOAD_POST);
                            } else {
                                NToast.shortToast(mContext, mContext.getResources().getString(R.string.post_least_text));
                            }
                        }
                    } catch (Exception e) {
                        // A failure anywhere in the branches above leaves the button in whatever
                        // state it reached. Only the dialog is closed.
                        NLog.d("exception", e.getMessage());
                        loadPDialog.dismiss();
                    }

                }


            });

            // Registered once here, and it keeps firing for the life of the view.
            mParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

            mEmojiBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any press on the emoji button undoes an earlier close.
                    closeFlag = false;
                    // A selected button means the board is showing, so a press switches back to
                    // the keyboard.
                    if (mEmojiBtn.isSelected()) {
                        flag = false;
                        emojiBoard.setVisibility(View.GONE);
                        showInput();
                    } else {
                        // Setting flag before the keyboard hides lets the layout listener keep the
                        // board visible when the keyboard closes.
                        flag = true;
                        emojiBoard.setVisibility(View.VISIBLE);
                        hideEmojiInput();
                    }

                    // The selected state toggles last so the check above reads the state from
                    // before the press.
                    mEmojiBtn.setSelected(!mEmojiBtn.isSelected());

                }
            });

            emojiBoard.setItemClickListener(new EmojiBoard.OnEmojiItemClickListener() {
                @Override
                public void onClick(String code) {

                    // "/DEL" acts as backspace by sending a delete key event to the field. Any
                    // other code is inserted at the cursor.
                    if (code.equals("/DEL")) {
                        mContentEt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    } else {
                        mContentEt.getText().insert(mContentEt.getSelectionStart(), code);
                    }

                }
            });

            mCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag must be set before the keyboard hides so the following layout pass
                    // hides the whole bar.
                    closeFlag = true;
                    hideEmojiInput();
                    mLLEmojiLayout.setVisibility(View.GONE);
                }
            });

            mRelayoutPublic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipToPublic();
                }
            });

            mLocationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipLocation();
                }
            });

        } catch (Exception e) {

        }

    }

    /**
     * Opens the visibility picker with the current value, and the answer returns under
     * GET_ISPUBLIC.
     */
    private void skipToPublic() {
        Intent intent = new Intent(this, ActivityPublic.class);
        intent.putExtra("isPublic", isPublic);
        startActivityForResult(intent, GET_ISPUBLIC);
    }

    /**
     * Opens the location picker with the current choice, which may be null.
     */
    private void skipLocation() {
        Intent intent = new Intent(this, ActivityLocation.class);
        intent.putExtra("CURRENT_LOCATION", mLocationInfo);
        startActivityForResult(intent, GET_LOCATION);
    }

    /**
     * Set in onCreate to the number of shared items.
     */
    private int total_get_num = 0;
    /**
     * Passed to the preview as show_type, and its value matches TYPE_TEXT.
     */
    private final int TYPE_EDIT = 1;

    /**
     * Prepares resultList at index mUploadCount and asks for an upload token. It is called at the
     * start of the chain and again after each successful upload until the count reaches the list
     * size. Exceptions are only logged, which leaves the dialog showing.
     */
    private void GetQiniuToken() {
        try {
            // The video itself, at index 1, is uploaded as is. The other files are first scaled by
            // PhotoUtils.scal with the argument 240.
            if (current_type == TYPE_VIDEO && mUploadCount == 1) {
                mOriginScaleFile = new File(resultList.get(mUploadCount).getPath());
            } else {
                mOriginScaleFile = PhotoUtils.scal(resultList.get(mUploadCount).getPath(), 240);
            }

            // Only the first file's size is kept, and doInBackground uses it for every image and
            // for the video frame.
            if (mUploadCount == 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                BitmapFactory.decodeFile(mOriginScaleFile.getPath(), options);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
            }

            // Passed indirectly: onSuccess reads this field when the token reply arrives.
            mPickImagePath = mOriginScaleFile.getPath();
            request(GET_QI_NIU_TOKEN);
        } catch (Exception e) {
            NLog.e("GetQiniuToken", "GetQiniuToken" + e.toString());
        }

    }

    /**
     * Uploads one file under a key made from the user id, the current milliseconds and the file
     * name. On success it stores host plus key and moves the chain forward. On failure it
     * re-enables posting and closes the dialog.
     */
    public void UploadImage(final String domain, String imageToken, String imagePath) {

        if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(imageToken) && TextUtils.isEmpty(imagePath)) {
            throw new RuntimeException("upload parameter is null!");
        }

        File imageFile = new File(imagePath);

        // The client is built once with FixedZone.zone2 and reused for later files.
        if (uploadManager == null) {
            Configuration config = new Configuration.Builder().zone(FixedZone.zone2).build();
            uploadManager = new UploadManager(config);

        }
        // Example: user 42 uploading a.jpg at 1700000000000 ms gets
        // images/avatar/42/1700000000000/a.jpg.
        String key = "images/avatar/" + user_id + "/" + System.currentTimeMillis() + "/" + imageFile.getName();
        uploadManager.put(imageFile, key, imageToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {

                        Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.isOK());
                        Log.e("uploadImage", "---responseInfo.error---" + responseInfo.error);
                        Log.e("uploadImage", "---responseInfo.toString---" + responseInfo.toString());
                        // The completion handler runs for each file, and it is the only place
                        // mUploadCount advances.
                        if (responseInfo.isOK()) {
                            try {
                                mUploadCount++;
                                if (current_type == TYPE_IMAGE) {
                                    // For images the progress reads as done/total, for example
                                    // "2/3" after the second of three.
                                    loadPDialog.setTipMsg("图片上传 " + mUploadCount + "/" + total_get_num);
                                }
                                // The public URL is the host from the token reply followed by the
                                // key the server returns.
                                String key = (String) jsonObject.get("key");
                                imageUrl = domain + key;
                                Log.e("uploadImage", imageUrl);
                                mUploadUrlList.add(imageUrl);

                                // After the increment, a count of 1 means index 0 just finished.
                                // For a video that is the frame, so the video file at index 1 is
                                // never deleted here.
                                if ((current_type != TYPE_VIDEO || mUploadCount == 1) && mOriginScaleFile.exists()) {
                                    mOriginScaleFile.delete();
                                    PhotoUtils.ScanFileAsync(mContext, mOriginScaleFile.getPath());
                                }

                                // Example with three images: counts 1 and 2 fetch the next token,
                                // and count 3 equals the size and creates the post.
                                if (mUploadCount == resultList.size()) {
                                    request(UP_LOAD_POST);
                                } else {
                                    GetQiniuToken();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A zero-size file gets a specific toast. Every failure ends the
                            // chain, so the next press starts over.
                            if (responseInfo.statusCode == ResponseInfo.ZeroSizeFile) {
                                NToast.shortToast(mContext, mContext.getResources().getString(R.string.share_delete));
                            }
                            mPostTv.setEnabled(true);
                            loadPDialog.dismiss();
                        }
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler() {

                            @Override
                            public void progress(String key, double percent) {
                                // percent runs from 0 to 1, so 0.42 shows as 42.
                                int per_num = (int) (percent * 100);
                                // The extension is taken from the first dot in the whole key. For
                                // example, ".../video_1.mp4" gives ".mp4" and so shows a
                                // percentage, while image keys update nothing.
                                String type_name = key.substring(key.indexOf(".")).toLowerCase();
                                String[] share_video = {".mp4", ".3gp", ".wma", ".avi", ".rmvb", ".rm", ".flash", ".mid"};
                                List<String> list_video = Arrays.asList(share_video);
                                if (list_video.contains(type_name)) {
                                    loadPDialog.setTipMsg("上传中 " + per_num + "%");
                                }
                            }
                        }, null));
    }

    /**
     * Handles the camera screen (request 3), the system camera, the photo preview, visibility and
     * location. Any exception is swallowed so that a bad result leaves the screen as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Request 3 comes from CameraActivity, which returns a path and signals the media kind
            // through the result code.
            if (requestCode == 3) {
                String url = data.getStringExtra("path");
                if (!TextUtils.isEmpty(url)) {
                    PhotoUtils.ScanFileAsync(mContext, url);
                }
                // Result 101 appends a photo and makes this an image post.
                if (resultCode == 101) {
                    current_type = TYPE_IMAGE;
                    LocalMedia mediaBean = new LocalMedia();
                    mediaBean.setMimeType(0);
                    mediaBean.setPath(url);
                    resultList.add(mediaBean);
                    mPostImageSelectLayout.initItemView(resultList);
                } else if (resultCode == 102) {
                    // Result 102 replaces everything with the one video, since a video post holds
                    // a single item.
                    current_type = TYPE_VIDEO;
                    LocalMedia mediaBean = new LocalMedia();
                    mediaBean.setMimeType(1);
                    mediaBean.setPath(url);
                    resultList.clear();
                    resultList.add(mediaBean);

                    mPostImageSelectLayout.initItemView(resultList);
                }
            } else {
                if (resultCode == Activity.RESULT_OK) {
                    // The capture wrote into photoFilePath, which was created in fromTP, so the
                    // path is added without reading data.
                    if (requestCode == PHOTOHRAPH) {
                        if (!TextUtils.isEmpty(photoFilePath)) {
                            PhotoUtils.ScanFileAsync(mContext, photoFilePath);
                        }
                        LocalMedia mediaBean = new LocalMedia();
                        mediaBean.setMimeType(0);
                        mediaBean.setPath(photoFilePath);
                        resultList.add(mediaBean);
                        mPostImageSelectLayout.initItemView(resultList);
                    } else if (requestCode == INTENT_DELETE_IMAGE) {
                        // Only the first entry whose path matches is removed, so a duplicate path
                        // stays in the list.
                        String imagePath = data.getStringExtra("delete_image_path");
                        if (!TextUtils.isEmpty(imagePath)) {
                            // resultList holds LocalMedia, so match the entry by its path
                            for (int i = 0; i < resultList.size(); i++) {
                                if (imagePath.equals(resultList.get(i).getPath())) {
                                    resultList.remove(i);
                                    break;
                                }
                            }
                            mPostImageSelectLayout.initItemView(resultList);
                        }
                    }
                } else if (requestCode == GET_ISPUBLIC) {
                    // A missing extra defaults to 1. The value 2 gets its own label and any other
                    // value gets the friend label.
                    if (resultCode == 272) {
                        isPublic = data.getIntExtra("isPublic", 1);
                        String str = getString(R.string.is_friend);
                        if (isPublic == 1) {
                            str = getString(R.string.is_public);
                        } else if (isPublic == 2) {
                            str = getString(R.string.is_fast);
                        }
                        mIsPublicTV.setText(str);
                    }
                } else if (requestCode == GET_LOCATION) {
                    // A returned location of type 0 with latitude 0 clears the choice and the
                    // address text.
                    if (data != null) {
                        mLocationInfo = (LocationInfo) data.getSerializableExtra("LOCATION");
                        if (mLocationInfo.getType() == 0 && mLocationInfo.getLatitude() == 0) {
                            mAddressTV.setText("");
                            mLocationInfo = null;
                        } else {
                            mAddressTV.setText(mLocationInfo.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 返回视频第一帧，同时获取视频的秒数
     */
    private String getVideoFrame(MediaMetadataRetriever retriever) {
        // Every video press overwrites the same temp.jpg in the external storage root.
        String picPath = Environment.getExternalStorageDirectory() + File.separator + "temp.jpg";

        // Sets mVideoSecode from the duration as well, with the same result as the click handler.
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        mVideoSecode = Integer.valueOf(time) / 1000;

        // Takes the sync frame nearest time 0. If no bitmap comes back, compress throws, which is
        // caught, and the path is still returned.
        Bitmap bitmap = retriever.getFrameAtTime(0,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        try {
            FileOutputStream fos = new FileOutputStream(picPath);
            // Written as JPEG at quality 80 before being scaled and uploaded as the first file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);

            fos.close();

        } catch (Exception e) {
            e.printStackTrace();

        }
        // Returns the path even when writing failed, and a missing file then fails later in
        // scaling or upload.
        return picPath;
    }

    /**
     * SHOW_FORCED opens the keyboard even without a touch on the field.
     */
    private void showInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mContentEt, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hides the keyboard from whichever view has focus, and does nothing when none has focus.
     */
    private void hideInput() {
        View focusView = getCurrentFocus();
        if (focusView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Hides the keyboard through the content field's window. The layout listener then decides
     * whether the emoji board takes its place.
     */
    private void hideEmojiInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
    }

    /**
     * A touch release outside any child that handles it closes both the emoji bar and the
     * keyboard. It returns whether the keyboard was actually hidden.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (getCurrentFocus() != null && event.getAction() == MotionEvent.ACTION_UP) {
            mLLEmojiLayout.setVisibility(View.GONE);
            InputMethodManager mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            handled = mInputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * The keyboard is hidden before leaving so it does not stay up over the next screen.
     */
    @Override
    protected void onPause() {
        hideInput();
        super.onPause();
    }


    /**
     * Choice from PostTypeDialog: 0 opens the in-app camera for a result, and 1 moves to the album
     * screen.
     */
    @Override
    public void OnItemClick(int position) {
        try {
            if (position == 0) {
                fromCamer();
            } else if (position == 1) {
                Intent intent = new Intent(mContext, SelectAblumActivity.class);
                intent.putExtra("Select_Image_List", resultList);
                intent.putExtra("Post_Type", current_type);
                intent.putExtra("Post_Content", mContentEt.getText().toString());
                // Hands the current list, type and text to the album screen and closes this one,
                // so that screen carries on with the post.
                mContext.startActivity(intent);
                finish();
            }

        } catch (Exception e) {

        }

    }

    /**
     * The camera screen's result comes back under request code 3.
     */
    private void fromCamer() {
        Intent intent = new Intent(mContext, CameraActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Creates the picture folder and an empty target file, then asks the system camera to write
     * into it. The result comes back under PHOTOHRAPH, and any exception is shown as a toast.
     */
    private void fromTP() {
        Intent intent;
        try {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            String filePath = SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH;

            photoFilePath = filePath + DiscoverFragment.getPhotoFileName();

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
     * The add tile in the selector opens the camera-or-album choice, which answers through
     * OnItemClick.
     */
    @Override
    public void AddImageClick() {
        PostTypeDialog postTypeDialog = new PostTypeDialog(mContext);
        postTypeDialog.setItemClickListener(this);
        postTypeDialog.show();
    }

    /**
     * Removal is done through the preview result instead of this callback.
     */
    @Override
    public void RemoveImageClick(int position) {

    }

    /**
     * Opens the preview in edit mode. If the user deletes there, the path comes back under
     * INTENT_DELETE_IMAGE.
     */
    @Override
    public void ShowImageClick(int position) {
        try {
            String imagePath = resultList.get(position).getPath();
            Intent intent = new Intent(mContext, ShowPostPhotoActivity.class);
            intent.putExtra("show_photo", imagePath);
            intent.putExtra("show_type", TYPE_EDIT);
            startActivityForResult(intent, INTENT_DELETE_IMAGE);
        } catch (Exception e) {
            NLog.e("ShowImageClick", "ShowImageClick" + e.toString());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The exit confirmation is shown and the event is not passed to super, so only the dialog
        // finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogWithYesOrNoUtils.getInstance().showDialog(mContext, getResources().getString(R.string.exit_edit), new DialogWithYesOrNoUtils.DialogCallBack() {
                @Override
                public void executeEvent() {
                    // Unlike the cancel button, leaving by back sends no close_activity broadcast.
                    finish();
                }

                @Override
                public void executeEditEvent(String editText) {

                }

                @Override
                public void updatePassword(String oldPassword, String newPassword) {

                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On API 23 and up, asks for both storage permissions when either is missing. Earlier versions
     * grant them at install.
     */
    public void toCheckPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = ContextCompat.checkSelfPermission(mContext, permissions[0]);
            int readPermission = ContextCompat.checkSelfPermission(mContext, permissions[1]);
            if (writePermission != PackageManager.PERMISSION_GRANTED ||
                    readPermission != PackageManager.PERMISSION_GRANTED) {
                startRequestPermission();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startRequestPermission() {
        // Request code 666 is matched in onRequestPermissionsResult.
        requestPermissions(permissions, 666);
    }

    /**
     * The order matters: index 0 is write and index 1 is read, as toCheckPermission reads them.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Exceptions from reading the results are caught and printed, and the activity carries on
     * either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            NLog.d("", "onRequestPermissionsResult" + requestCode);
            if (requestCode == 666) {
                if (grantResults.length >= 1) {
                    int writeResult = grantResults[1];
                    //读写内存权限
                    boolean writeGranted = writeResult == PackageManager.PERMISSION_GRANTED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
