/*
 * Composes and publishes a post of text, images, a video or a link, taking the post kind and any
 * preselected media, text, link and sound from the launching intent. Pressing post starts a chain.
 * For media, each file in resultList is uploaded in index order with the Qiniu SDK, and each file
 * first gets a fresh token through request(GET_QI_NIU_TOKEN). When the count of finished uploads
 * equals the list size, the UP_LOAD_POST request sends the collected URLs together with the text,
 * visibility, link, sound and location. For video, a cover frame is inserted at index 0 ahead of
 * the video, and a large video is first re-encoded on a worker thread. The rest of the code keeps
 * the emoji bar above the soft keyboard, picks visibility and location in other screens, and adds
 * or removes media.
 */
package com.valnotor.machat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.ui.fragment.DiscoverFragment;
import com.valnotor.machat.ui.widget.EmojiBoard;
import com.valnotor.machat.ui.widget.PostImageSelectLayout;
import com.valnotor.machat.ui.widget.PostTypeDialog;
import com.valnotor.machat.utils.PhotoUtils;
import com.hw.videoprocessor.VideoProcessor;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * It answers PostTypeDialog's item callback to choose between camera and album, and the select
 * layout's callbacks to add or preview media.
 */
public class CreatePostActivity extends BaseActivity implements PostTypeDialog.ItemClickListener, PostImageSelectLayout.PostLayoutClickListener {

    /**
     * Request code for the system camera started by fromTP; its RESULT_OK reply adds photoFilePath
     * to resultList as an image.
     */
    public static final int PHOTOHRAPH = 1;
    private Context mContext;
    private EditText mContentEt;
    private RelativeLayout mParentLayout;
    private RelativeLayout mEmojiLayout;
    private RelativeLayout mRelayoutPublic;
    private ImageView mEmojiBtn;
    private LinearLayout mLLEmojiLayout;
    private EmojiBoard emojiBoard;
    /**
     * Set by the close view so that the next layout pass with the keyboard down hides the whole
     * emoji bar; each tap on the emoji button clears it again.
     */
    private boolean closeFlag;
    private TextView mIsPublicTV;
    /**
     * True while the emoji board, rather than the keyboard, is the chosen input, so the layout
     * listener keeps the board shown after the keyboard drops.
     */
    private boolean flag;
    private TextView mCancelTv;
    private TextView mPostTv;
    private SharedPreferences sp;
    private String user_id;
    /**
     * Post kinds as read from the Post_Type extra; the server's post_type uses other numbers,
     * which doInBackground maps.
     */
    private final int TYPE_IMAGE = 0;
    private final int TYPE_TEXT = 1;
    private final int TYPE_VIDEO = 2;
    private final int TYPE_LINK = 3;
    private int current_type;
    /**
     * A video is re-encoded only when its width is above WIDTH and its height is above HEIGHT,
     * both in pixels.
     */
    private final int WIDTH = 540;
    private final int HEIGHT = 960;
    private final int INTENT_DELETE_IMAGE = 277;
    private PostImageSelectLayout mPostImageSelectLayout;
    /**
     * Media to post, uploaded in index order. For video, once post is pressed, index 0 holds the
     * cover frame and index 1 holds the video.
     */
    private ArrayList<LocalMedia> resultList;
    /**
     * Path of the file that the next token reply uploads; GetQiniuToken sets it before every token
     * request.
     */
    private String mPickImagePath = "";
    private String imageUrl = "";
    private UploadManager uploadManager;
    private String photoFilePath;
    /**
     * Decoded size of the first uploaded file, sent for every image and for the video's cover.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * File of the upload in progress; after a successful upload it is deleted unless it is the
     * video itself.
     */
    private File mOriginScaleFile;
    private static final int GET_QI_NIU_TOKEN = 17;
    private static final int UP_LOAD_POST = 18;
    /**
     * URLs of the finished uploads in upload order; for video, index 0 is the cover and index 1 is
     * the video.
     */
    private List<String> mUploadUrlList = new ArrayList<>();
    /**
     * Index of the next file to upload, which equals the number already uploaded; reaching
     * resultList.size() sends the post.
     */
    private int mUploadCount;
    private View mCloseView;
    private RelativeLayout mLocationLayout;
    private TextView mAddressTV;
    /**
     * Visibility sent with the post: 1 shows is_public, 2 shows is_fast, and any other value shows
     * is_friend. It starts at 0, or at 1 for video.
     */
    private int isPublic = 0;
    private LinearLayout mLinkView;
    private ImageView mLinkImage;
    private TextView mLinkText;
    private String mPostContent;
    private PostListItemBean.LinkBean mLinkBean;
    /**
     * Video length in whole seconds, the duration in milliseconds divided by 1000 with integer
     * division.
     */
    private int mVideoSecode;
    /**
     * Null means no location; onActivityResult clears it when the picker returns an empty
     * location.
     */
    private LocationInfo mLocationInfo;
    public final static int GET_ISPUBLIC = 48;
    public final static int GET_LOCATION = 49;
    private MusicData mSongInfo;
    /**
     * Passed as show_type to the photo preview, whose reply comes back under INTENT_DELETE_IMAGE.
     */
    private final int TYPE_EDIT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setContentView(R.layout.activity_create_post);
        initStatusBar(findViewById(R.id.status_bar));
        mContext = this;
        // A missing Post_Type extra gives 0, so the screen opens as an image post.
        current_type = getIntent().getIntExtra("Post_Type", 0);
        mPickImagePath = getIntent().getStringExtra("Post_Image_Path");
        resultList = (ArrayList<LocalMedia>) getIntent().getSerializableExtra("Select_Image_List");
        mPostContent = getIntent().getStringExtra("Post_Content");
        mLinkBean = (PostListItemBean.LinkBean) getIntent().getSerializableExtra("link");
        mSongInfo = (MusicData) getIntent().getSerializableExtra("video_sound");
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        mVideoSecode = 0;
        // Video posts start as public; every other kind starts at 0 and shows the friend label.
        if (current_type == TYPE_VIDEO) {
            isPublic = 1;
        }
        initViews();
        initListeners();
    }

    private void initViews() {
        try {
            setHeadVisibility(View.GONE);
            mContentEt = (EditText) findViewById(R.id.post_content_et);
            if (!TextUtils.isEmpty(mPostContent)) {
                mContentEt.setText(mPostContent);
                mContentEt.setSelection(mPostContent.length());
            }
            mPostTv = (TextView) findViewById(R.id.tv_title_right);
            // Text posts start with a dimmed, disabled post button, and afterTextChanged enables
            // it. Video and link posts keep the button as it was inflated.
            if (current_type == TYPE_TEXT) {
                mPostTv.setTextColor(Color.parseColor("#7fffffff"));
                mPostTv.setEnabled(false);
            } else if (current_type == TYPE_IMAGE) {
                mPostTv.setTextColor(Color.parseColor("#ffffff"));
                mPostTv.setEnabled(true);
            }
            mCancelTv = (TextView) findViewById(R.id.tv_title_left);
            mPostImageSelectLayout = (PostImageSelectLayout) findViewById(R.id.img_select_layout);
            // The layout is told the kind before initItemView so it can draw resultList for that
            // kind.
            mPostImageSelectLayout.setCurrentPostType(current_type);
            mPostImageSelectLayout.setPostLayoutClickListener(this);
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
            mIsPublicTV.setText(isPublic == 1 ? getString(R.string.is_public) : getString(R.string.is_friend));
            mLinkView = (LinearLayout) findViewById(R.id.post_link);
            mLinkImage = (ImageView) findViewById(R.id.link_image);
            mLinkText = (TextView) findViewById(R.id.link_title);
            // Only link posts show the link card; its image falls back to the error drawable when
            // loading fails.
            if (current_type == TYPE_LINK) {
                mLinkView.setVisibility(View.VISIBLE);
                mLinkText.setText(mLinkBean.getTitle());
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.rc_ic_def_rich_content);
                Glide.with(mContext).load(mLinkBean.getImg()).apply(options).into(mLinkImage);
            }
        } catch (Exception e) {
            NLog.d("", e.toString());
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        // Builds the blocking call for each request code; any code other than these two goes to
        // the base class.
        switch (requestCode) {
            case GET_QI_NIU_TOKEN:
                return action.getQiNiuToken();
            case UP_LOAD_POST:
                try {
                    String  imageUrl = "";
                    String imgs = "";
                    VideoUpload videoUpload = new VideoUpload();
                    int post_type = 0;
                    // The first URL is the first uploaded file: the cover frame for video or the
                    // first image. Text and link posts upload nothing, so it stays empty.
                    if (mUploadUrlList != null && mUploadUrlList.size() > 0) {
                        imageUrl = mUploadUrlList.get(0);
                    }
                    // Maps the screen's kinds to the server's post_type: link 2, video 1, and
                    // image or text 0.
                    if (current_type == TYPE_LINK) {
                        post_type = 2;
                    } else if (current_type == TYPE_VIDEO) {
                        //视频
                        post_type = 1;
                        ImageUpload first_frame = new ImageUpload(imageUrl, imageWidth, imageHeight);
                        // Index 1 holds the video URL because the cover frame is always uploaded
                        // first.
                        videoUpload.setUrl(mUploadUrlList.get(1));
                        videoUpload.setSecond(mVideoSecode);
                        videoUpload.setFirst_frame(first_frame);
                    } else {
                        List<ImageUpload> uploadList = new ArrayList<>();
                        Gson gson = new Gson();
                        // Every image carries the first file's width and height. Two uploaded
                        // URLs, for example, become a JSON array of two entries; with no uploads
                        // the array is empty.
                        for (int i = 0; i < mUploadUrlList.size(); i++) {
                            ImageUpload imgUpload = new ImageUpload(mUploadUrlList.get(i), imageWidth, imageHeight);
                            uploadList.add(imgUpload);
                        }

                        imgs = gson.toJson(uploadList);
                    }
                    // The text is trimmed before it is sent. The VideoUpload is sent even when it
                    // was left empty for non-video posts.
                    return action.createPost2(user_id, imageWidth, imageHeight, mContentEt.getText().toString().trim(), imageUrl, imgs,videoUpload ,post_type, isPublic, mLinkBean,mSongInfo,mLocationInfo);
                } catch (RuntimeException e) {
                    NLog.e(e.toString());
                }
                // If building the request throws, the call falls through to the base class. A failed
                // request goes on to onFailure.
                break;
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        if (result != null) {
            switch (requestCode) {
                case UP_LOAD_POST:
                    try {
                        CreatePostResponse createResponse = (CreatePostResponse) result;
                        // The dialog closes before the reply code is checked, so it closes on both
                        // outcomes.
                        LoadDialog.dismiss(mContext);
                        if (createResponse.getCode() == 0) {
                            NToast.shortToast(mContext, mContext.getResources().getString(R.string.post_success));
                            // After a successful post, the list and profile screens are told to
                            // refresh, the posted resources to be deleted, and the related screens
                            // to close, before this one finishes.
                            BroadcastManager.getInstance(mContext).sendBroadcast("post_list_refresh");
                            BroadcastManager.getInstance(mContext).sendBroadcast("profile_list_refresh");
                            BroadcastManager.getInstance(mContext).sendBroadcast("delete_resource");
                            BroadcastManager.getInstance(mContext).sendBroadcast("close_activity");
                            finish();
                        } else {
                            // Any non-zero code keeps the screen open and enables the button
                            // again, so the same content can be sent once more.
                            NToast.shortToast(mContext, "发送失败，错误代码：" + createResponse.getCode());
                            mPostTv.setEnabled(true);
                        }
                    } catch (Exception e) {
                        NLog.e("onSuccess", "onSuccess" + e.toString());
                    }
                    break;
                case GET_QI_NIU_TOKEN:
                    try {
                        QiNiuTokenResponse response = (QiNiuTokenResponse) result;
                        // A token is used only when the reply code is 0. Any other code closes the
                        // loading dialog and enables the post button again, so the user can retry.
                        if (response.code == 0) {
                            // The token host becomes the URL prefix of the uploaded file, and
                            // mPickImagePath was set by the GetQiniuToken call that sent this
                            // request.
                            UploadImage(response.data.host, response.data.token, mPickImagePath);
                        } else {
                            mPostTv.setEnabled(true);
                            LoadDialog.dismiss(mContext);
                        }
                    } catch (Exception e) {
                        NLog.e("onSuccess", "onSuccess" + e.toString());
                    }
                    break;
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        switch (requestCode) {
            case GET_QI_NIU_TOKEN:
            case UP_LOAD_POST:
                try {
                    mPostTv.setEnabled(true);
                    LoadDialog.dismiss(mContext);
                    NToast.shortToast(mContext, result.toString());
                } catch (Exception e) {
                    NLog.e("onFailure", "onFailure" + e.toString());
                }
                break;
        }
    }

    /**
     * Listeners are set in one try block, so an exception stops the remaining listeners from being
     * set.
     */
    private void initListeners() {
        try {
            mCancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming the exit dialog sends close_activity before finishing, so the
                    // other screens of the posting flow can close as well.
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
                    // Only text posts gate the button on length, and the check counts untrimmed
                    // characters. For example, "ab" enables the button and "a" disables it.
                    if (current_type == TYPE_TEXT) {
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
                        // The loading dialog is shown before any branch, and the token, upload and
                        // post callbacks close it.
                        LoadDialog.show(mContext);
                        hideInput();
                        // Each press uploads the files anew, so the URLs of an earlier failed try go.
                        mUploadUrlList.clear();
                        if (current_type == TYPE_VIDEO) {
                            if (resultList != null && resultList.size() > 0) {
                                // Disabling the button stops a second press from starting another
                                // upload chain while this one runs.
                                mPostTv.setEnabled(false);
                                // After a failed try the cover frame it inserted is still at index 0.
                                if (resultList.size() > 1) {
                                    resultList.remove(0);
                                }
                                // The video sits at index 0 here because the list has just been
                                // cut back to the video alone.
                                File file = new File(resultList.get(0).getPath());
                                if (file.exists()) {
                                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                    retriever.setDataSource(resultList.get(0).getPath());
                                    // Width, height and bitrate come back from the retriever as
                                    // strings and are parsed to ints for the size check and for
                                    // compress.
                                    int originWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                    int originHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                    int bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    // For example, a duration string of "15600" ms gives 15
                                    // seconds.
                                    mVideoSecode = Integer.valueOf(time) / 1000;
                                    // compress cuts the output at the item's duration.
                                    resultList.get(0).setDuration(Long.valueOf(time));
                                    // getVideoFrame saves the frame at time 0 as a JPEG and
                                    // returns its path.
                                    String picPath = getVideoFrame(retriever);
                                    LocalMedia bean = new LocalMedia();
                                    bean.setPath(picPath);
                                    bean.setMimeType(0);
                                    // Inserting at index 0 makes the frame upload first, so it
                                    // supplies imageWidth and imageHeight and takes URL index 0.
                                    resultList.add(0, bean);
                                    mUploadCount = 0;
                                    // A 1080x1920 video at 9,000,000 bps is above both limits and
                                    // is re-encoded to 540x960 at 3,000,000 bps. A 1280x720 video
                                    // fails the height test and uploads unchanged.
                                    if (originWidth > WIDTH && originHeight > HEIGHT) {
                                        compress(originWidth, originHeight, bitrate);
                                    } else {
                                        // Small videos skip re-encoding and start uploading at
                                        // once, with the frame first.
                                        GetQiniuToken();
                                    }
                                } else {
                                    Toast.makeText(CreatePostActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                NToast.shortToast(mContext, mContext.getResources().getString(R.string.post_least_one_picture));
                            }
                        } else if (current_type == TYPE_IMAGE) {
                            // Image posts need at least one item; every item in resultList is
                            // uploaded in turn.
                            if (resultList != null && resultList.size() > 0) {
                                mPostTv.setEnabled(false);
                                mUploadCount = 0;
                                GetQiniuToken();
                            } else {
                                NToast.shortToast(mContext, mContext.getResources().getString(R.string.post_least_one_picture));
                            }
                        } else {
                            // Text and link posts upload no files and send the post directly, but
                            // they need at least two characters after trimming. For example, " a "
                            // trims to "a" and is refused.
                            if (mContentEt.getText().toString().trim().length() > 1) {
                                mPostTv.setEnabled(false);
                                request(UP_LOAD_POST);
                            } else {
                                NToast.shortToast(mContext, mContext.getResources().getString(R.string.post_least_text));
                            }
                        }

                    } catch (Exception e) {
                        NLog.d("exception", e.getMessage());
                        LoadDialog.dismiss(mContext);
                    }

                }
            });

            // The listener runs on every layout pass of the root, which is how keyboard show and
            // hide are detected.
            mParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

            mEmojiBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The selected state of the button means the emoji board is shown. Choosing
                    // the board hides the keyboard, and flag keeps the board up when the layout
                    // reacts.
                    closeFlag = false;
                    if (mEmojiBtn.isSelected()) {
                        flag = false;
                        emojiBoard.setVisibility(View.GONE);
                        showInput();
                    } else {
                        flag = true;
                        emojiBoard.setVisibility(View.VISIBLE);
                        hideEmojiInput();
                    }

                    // The selected state is flipped only after the branch above has read the old
                    // value.
                    mEmojiBtn.setSelected(mEmojiBtn.isSelected() ? false : true);
                }
            });

            emojiBoard.setItemClickListener(new EmojiBoard.OnEmojiItemClickListener() {
                @Override
                public void onClick(String emojiCode) {
                    // "/DEL" sends a delete key-down to the text field, so one character before
                    // the cursor is removed as the keyboard would do it.
                    if (emojiCode.equals("/DEL")) {
                        mContentEt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    } else {
                        // The emoji text goes in at the cursor, or replaces nothing when a range
                        // is selected, because only the start of the selection is used.
                        mContentEt.getText().insert(mContentEt.getSelectionStart(), emojiCode);
                    }
                }
            });

            mCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // closeFlag makes the layout listener hide the button and board as well once
                    // the keyboard has gone.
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

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The keyboard height is taken as the screen height minus the bottom of the visible
            // frame.
            Rect r = new Rect();
            mParentLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = CommonUtils.getScreenHeight(mContext);
            int softHeight = screenHeight - r.bottom;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mEmojiLayout.getLayoutParams();
            // More than 200 px is treated as the keyboard being up, and the emoji bar is lifted by
            // that amount. For example, a screen of 1920 with a visible bottom of 1100 gives a
            // margin of 820.
            if (softHeight > 200) {
                mLLEmojiLayout.setVisibility(View.VISIBLE);
                emojiBoard.setVisibility(View.GONE);
                mEmojiBtn.setVisibility(View.VISIBLE);
                mEmojiBtn.setSelected(false);
                layoutParams.setMargins(0, 0, 0, softHeight);
                mEmojiLayout.setLayoutParams(layoutParams);
            } else {
                // With the keyboard down, the board stays visible only if the user chose it with
                // the emoji button.
                if (!flag) {
                    emojiBoard.setVisibility(View.GONE);
                    mEmojiBtn.setSelected(false);
                }
                if (flag) {
                    mEmojiBtn.setSelected(true);
                    emojiBoard.setVisibility(View.VISIBLE);
                }
                // The close view wins over the flag and hides the whole bar until the emoji button
                // is used again.
                if (closeFlag) {
                    mLLEmojiLayout.setVisibility(View.GONE);
                    mEmojiBtn.setVisibility(View.GONE);
                    emojiBoard.setVisibility(View.GONE);
                }
                // The margin goes back to 0 so the bar sits at the bottom of the screen.
                layoutParams.setMargins(0, 0, 0, 0);
                mEmojiLayout.setLayoutParams(layoutParams);
            }
        }
    };

    private void compress(final int originWidth, final int originHeight, final int bitrate) {
        // The output path is taken before the thread starts and names a new file in the DCIM
        // maChat folder.
        final File dest = new File(getVideoPath());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Index 1 is the video, because the cover frame was inserted at 0. Width and
                    // height are halved, the bitrate is cut to a third, the frame rate is set to
                    // 30, and the output is cut at the duration stored by the click handler.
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
                    // The list entry now points at the smaller file, so GetQiniuToken uploads it
                    // after the frame. GetQiniuToken is called from this worker thread.
                    resultList.get(1).setPath(dest.getAbsolutePath());
                    GetQiniuToken();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure is reported on the UI thread, since toasts and the dialog need it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NToast.shortToast(mContext, "压缩失败");
                            LoadDialog.dismiss(mContext);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * 视频文件存储路径
     */
    private String getVideoPath() {
        // The folder is maChat under the public DCIM directory; null is returned when it cannot be
        // created.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "maChat");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // The millisecond timestamp keeps the name of each output file distinct.
        String videoName = "video_" + System.currentTimeMillis() + ".mp4";
        return mediaStorageDir + File.separator + videoName;
    }

    private void skipToPublic() {
        // The current value is passed along, and the choice returns under GET_ISPUBLIC.
        Intent intent = new Intent(this, ActivityPublic.class);
        intent.putExtra("isPublic", isPublic);
        startActivityForResult(intent, GET_ISPUBLIC);
    }

    private void skipLocation() {
        Intent intent = new Intent(this, ActivityLocation.class);
        // The current location, or null, is passed so the picker can start from it.
        intent.putExtra("CURRENT_LOCATION", mLocationInfo);
        startActivityForResult(intent, GET_LOCATION);
    }

    /**
     * Prepares the file at index mUploadCount and asks for a token. The token reply in onSuccess
     * uploads the file, and a successful upload calls back here for the next index.
     */
    private void GetQiniuToken() {
        try {
            // Only the video itself, at index 1 of a video post, is sent as it is; every other
            // file goes through PhotoUtils.scal with 240, and the file it returns is uploaded.
            if (current_type == TYPE_VIDEO && mUploadCount == 1) {
                mOriginScaleFile = new File(resultList.get(mUploadCount).getPath());
            } else {
                mOriginScaleFile = PhotoUtils.scal(resultList.get(mUploadCount).getPath(), 240);
            }
            // Only the first file sets the reported size, from outWidth and outHeight after
            // decoding.
            if (mUploadCount == 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                BitmapFactory.decodeFile(mOriginScaleFile.getPath(), options);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
            }
            // The path is stored because the token reply, not this method, starts the upload.
            mPickImagePath = mOriginScaleFile.getPath();
            request(GET_QI_NIU_TOKEN);
        } catch (Exception e) {
            NLog.e("GetQiniuToken", "GetQiniuToken" + e.toString());
        }
    }

    /**
     * 七牛上传图片
     */
    public void UploadImage(final String domain, String token, final String imagePath) {
        if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(token) && TextUtils.isEmpty(imagePath)) {
            throw new RuntimeException("upload parameter is null!");
        }
        File imageFile = new File(imagePath);

        // The upload manager is created once with a fixed zone and reused for each file in the
        // chain.
        if (uploadManager == null) {
            Configuration config = new Configuration.Builder()
                    .zone(FixedZone.zone2)
                    .build();
            uploadManager = new UploadManager(config);
        }
//组装key
        final String key = "images/avatar/" + user_id + "/" + System.currentTimeMillis() + "/" + imageFile.getName();

        uploadManager.put(imageFile, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo responseInfo, JSONObject jsonObject) {
                Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.isOK());
                Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.error);
                Log.e("uploadImage", "---responseInfo.isOK---" + responseInfo.toString());

                if (responseInfo.isOK()) {
                    try {
                        mUploadCount++;
                        // The public URL is the token host followed by the key from the upload
                        // reply.
                        String url = (String) jsonObject.get("key");
                        imageUrl = domain + url;
                        Log.e("uploadImage", imageUrl);
                        mUploadUrlList.add(imageUrl);
                        // Temporary files are deleted and rescanned: every image, and the cover
                        // frame of a video (count 1). The video (count 2) is kept.
                        if (current_type != TYPE_VIDEO || mUploadCount == 1) {
                            if (mOriginScaleFile.exists()) {
                                mOriginScaleFile.delete();
                                PhotoUtils.ScanFileAsync(mContext, mOriginScaleFile.getPath());
                            }
                        }
                        // Three images, for example, fetch the next token after counts 1 and 2 and
                        // send the post at 3; a video post sends at 2.
                        if (mUploadCount == resultList.size()) {
                            request(UP_LOAD_POST);
                        } else {
                            GetQiniuToken();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A zero-size file also shows the share_delete message before the chain stops.
                    if (responseInfo.statusCode == ResponseInfo.ZeroSizeFile) {
                        NToast.shortToast(mContext, mContext.getResources().getString(R.string.share_delete));
                    }
                    // When an upload fails, the button is enabled again and the dialog closed, so
                    // the user can retry. The chain stops here; the URLs already collected stay
                    // in mUploadUrlList until the next press clears them.
                    mPostTv.setEnabled(true);
                    LoadDialog.dismiss(mContext);
                }
            }
        }, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The whole reply is handled in one try block, so a reply with null data is dropped
        // quietly.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Code 3 is the reply from CameraActivity, started by fromCamer; its path is scanned
            // into the media store whatever the result code.
            if (requestCode == 3) {
                String url = data.getStringExtra("path");
                if (!TextUtils.isEmpty(url)) {
                    PhotoUtils.ScanFileAsync(mContext, url);
                }
                // Result 101 adds a photo and makes this an image post. Result 102 replaces the
                // list with a single video and makes this a video post.
                if (resultCode == 101) {
                    current_type = TYPE_IMAGE;
                    LocalMedia mediaBean = new LocalMedia();
                    mediaBean.setMimeType(0);
                    mediaBean.setPath(url);
                    resultList.add(mediaBean);
                    mPostImageSelectLayout.initItemView(resultList);
                } else if (resultCode == 102) {
                    current_type = TYPE_VIDEO;
                    LocalMedia mediaBean = new LocalMedia();
                    mediaBean.setMimeType(1);
                    mediaBean.setPath(url);
                    resultList.clear();
                    resultList.add(mediaBean);
                    mPostImageSelectLayout.initItemView(resultList);
                }
            } else if (resultCode == RESULT_OK) {
                // The system camera wrote into photoFilePath, which fromTP set before launching
                // it.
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
                    String imagePath = data.getStringExtra("delete_image_path");
                    if (!TextUtils.isEmpty(imagePath)) {
                        // the list holds LocalMedia, so match the entry by its path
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
                if (resultCode == 272) {
                    // A reply without the extra counts as public, 1. The label logic matches the
                    // one in initViews, plus value 2.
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
                if (data != null) {
                    mLocationInfo = (LocationInfo) data.getSerializableExtra("LOCATION");
                    // A returned location with type 0 and latitude 0 clears the address and sends
                    // no location.
                    if (mLocationInfo.getType() == 0 && mLocationInfo.getLatitude() == 0) {
                        mAddressTV.setText("");
                        mLocationInfo = null;
                    } else {
                        mAddressTV.setText(mLocationInfo.getName());
                    }
                }
            }
        } catch (Exception e) {

        }

    }

    private String getVideoFrame(MediaMetadataRetriever retriever) {
        // The frame always goes to the same temp.jpg, so each press overwrites the previous cover.
        String picPath = Environment.getExternalStorageDirectory() + File.separator + "temp.jpg";
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        mVideoSecode = Integer.valueOf(time) / 1000;
        // The frame nearest time 0 on a sync frame is taken, then written as a JPEG at quality 80.
        Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        try {
            FileOutputStream fos = new FileOutputStream(picPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return picPath;
    }

    private void showInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though the field did not ask for it, which is needed
        // when switching back from the emoji board.
        imm.showSoftInput(mContentEt, InputMethodManager.SHOW_FORCED);
    }

    private void hideInput() {
        // With no focused view there is no window token to hide from, so it returns.
        View focus = getCurrentFocus();
        if (focus == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void hideEmojiInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // It hides by the text field's token and works even when another view has the focus.
        imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger lifted outside any child closes the emoji bar and the keyboard and returns
        // whether the keyboard was hidden.
        if (getCurrentFocus() != null && event.getAction() == MotionEvent.ACTION_UP) {
            mLLEmojiLayout.setVisibility(View.GONE);
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden before pausing, so it does not stay over the next screen.
        hideInput();
        super.onPause();
    }

    @Override
    public void OnItemClick(int which) {
        try {
            // Item 0 opens the in-app camera. Item 1 opens the album with the current media, kind
            // and text, then finishes, so this screen's state moves along in those extras.
            if (which == 0) {
                fromCamer();
            } else if (which == 1) {
                Intent intent = new Intent(mContext, SelectAblumActivity.class);
                intent.putExtra("Select_Image_List", resultList);
                intent.putExtra("Post_Type", current_type);
                intent.putExtra("Post_Content", mContentEt.getText().toString());
                mContext.startActivity(intent);
                finish();
            }
        } catch (Exception e) {
        }
    }

    private void fromCamer() {
        // Request code 3 matches the first arm of onActivityResult.
        Intent intent = new Intent(mContext, CameraActivity.class);
        startActivityForResult(intent, 3);
    }

    private void fromTP() {
        try {
            // An empty file is created at photoFilePath first, and its file Uri is given to the
            // system camera as the output.
            Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            String filePath = SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH;
            photoFilePath = filePath + DiscoverFragment.getPhotoFileName();
            File pathFile = new File(filePath);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            File file = new File(photoFilePath);
            file.createNewFile();
            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoFilePath)));
            startActivityForResult(takeIntent, PHOTOHRAPH);
        } catch (Exception e) {
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void AddImageClick() {
        // Each tap builds a new type dialog, and this activity receives the choice in OnItemClick.
        PostTypeDialog postTypeDialog = new PostTypeDialog(mContext);
        postTypeDialog.setItemClickListener(this);
        postTypeDialog.show();
    }

    @Override
    public void RemoveImageClick(int position) {
    }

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
        // The back key shows the exit dialog and is not passed on, so only the dialog finishes.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            DialogWithYesOrNoUtils.getInstance().showDialog(mContext, getResources().getString(R.string.exit_edit), new DialogWithYesOrNoUtils.DialogCallBack() {
                @Override
                public void executeEvent() {
                    // Back finishes without the close_activity broadcast that the cancel button
                    // sends.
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
}
