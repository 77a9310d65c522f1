/*
 * Turns text shared from another app into a link post and publishes it. onCreate reads the
 * ACTION_SEND extras, splits the text into a title and a link, and may start a TextCrawler preview
 * whose callback later fills in the image and title. initView wires the clicks and the
 * emoji/keyboard panel, and initData loads the login id and shows the preview. The visibility and
 * location choices open other activities, and their results return through onActivityResult by
 * request code. Publishing hands UP_LOAD_POST to the inherited request mechanism: doInBackground
 * builds the post, and onSuccess or onFailure handle the outcome under the same code.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valnotor.machat.R;
import com.valnotor.machat.model.LocationInfo;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.broadcast.BroadcastManager;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.CreatePostResponse;
import com.valnotor.machat.server.utils.CommonUtils;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.ui.widget.EmojiBoard;
import com.valnotor.machat.ui.widget.linkpreview.LinkPreviewCallback;
import com.valnotor.machat.ui.widget.linkpreview.SourceContent;
import com.valnotor.machat.ui.widget.linkpreview.TextCrawler;

public class SharedToFriendActivity extends BaseActivity {
    /**
     * Visibility sent with the post and passed to ActivityPublic: 0 (default) and any unlisted
     * value show the friend label, 1 the public label, 2 the is_fast label.
     */
    private int isPublic = 0;

    /**
     * Request code for ActivityPublic, matched in onActivityResult.
     */
    private static final int GET_ISPUBLIC = 48;
    /**
     * Request code for ActivityLocation, matched in onActivityResult.
     */
    public static final int GET_LOCATION = 49;

    /**
     * Request code for publishing; request, doInBackground, onSuccess and onFailure all switch on
     * this value.
     */
    private static final int UP_LOAD_POST = 18;

    private TextView mIsPublicTV;
    private RelativeLayout mRelayoutPublic;
    private ImageView mLinkImage;
    private TextView mLinkTitle;
    private EditText mContentEt;
    private LocationInfo mLocationInfo;
    private TextView mAddressTV;
    private ImageView mEmojiBtn;
    private EmojiBoard emojiBoard;
    /**
     * True while the emoji board is chosen instead of the keyboard; the layout listener reads it
     * when the keyboard closes to decide whether the board stays visible.
     */
    private boolean flag;
    /**
     * Set by the close view so the next keyboard-closed layout pass hides the whole emoji bar; the
     * emoji button clears it again.
     */
    private boolean closeFlag;
    private RelativeLayout mParentLayout;
    private RelativeLayout mEmojiLayout;
    private View mCloseView;
    private RelativeLayout mLocationLayout;
    private LinearLayout mLLEmojiLayout;

    /**
     * These three strings are the only link data sent, packed into a LinkBean in doInBackground.
     */
    private String mImageUrl;//网页展示图标
    private String mShareTtitle;//网页标题
    private String mLinkUrl;//链接Url



    /**
     * Login id from the "config" preferences, or an empty string if none is stored.
     */
    private String user_id;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_create_post);

        Intent intent = getIntent();
        String action = intent.getAction();// 动作
        String type = intent.getType();// 数据类型
        // Only a typed ACTION_SEND intent fills the link fields; any other launch leaves them
        // null, so the preview is empty.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            mLinkUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
            mImageUrl = intent.getStringExtra("IMAGE_URL");
            mShareTtitle = intent.getStringExtra("TITLE");
            // Shared text is split at its first "http": anything before it becomes the title and
            // the rest is the link. A text without "http", or no EXTRA_TEXT, is kept as it is.
            int start = mLinkUrl == null ? -1 : mLinkUrl.indexOf("http");
            if (start==0&&mShareTtitle==null){
                crawlerHtml();
            }else if (start>0){
                mShareTtitle = mLinkUrl.substring(0,start);
                mLinkUrl = mLinkUrl.substring(start,mLinkUrl.length());
                crawlerHtml();
            }

        }

        // initView must run before initData, because initData writes to the views it finds.
        initView();
        initData();
    }

    private void initView() {
        mContentEt = (EditText) findViewById(R.id.post_content_et);
        mLinkImage = (ImageView) findViewById(R.id.link_image);
        mLinkTitle = (TextView) findViewById(R.id.link_title);
        mRelayoutPublic = (RelativeLayout) findViewById(R.id.relayout_public);
        mIsPublicTV = (TextView) findViewById(R.id.is_public);
        mParentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
        mEmojiLayout = (RelativeLayout) findViewById(R.id.emji_layout);
        mEmojiBtn = (ImageView) findViewById(R.id.input_emoji_btn);
        emojiBoard = (EmojiBoard) findViewById(R.id.input_emoji_board);
        mLLEmojiLayout = (LinearLayout)findViewById(R.id.ll_emoji_layout);
        mCloseView = findViewById(R.id.close_view);
        mLocationLayout = (RelativeLayout)findViewById(R.id.location_layout);
        mAddressTV = (TextView)findViewById(R.id.address_textview);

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

        mHeadRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPost();
            }
        });

        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        // Keyboard open and close are detected from layout changes of the root, since no direct
        // keyboard callback is used.
        mParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        mEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFlag = false;
                // A selected button means the board is showing, so a click swaps back to the
                // keyboard; otherwise the board is shown and the keyboard hidden. The selected
                // state is then set to match flag.
                if(mEmojiBtn.isSelected()) {
                    flag = false;
                    emojiBoard.setVisibility(View.GONE);
                    showInput();
                } else {
                    flag = true;
                    emojiBoard.setVisibility(View.VISIBLE);
                    hideEmojiInput();
                }

                mEmojiBtn.setSelected(flag);
            }
        });

        emojiBoard.setItemClickListener(new EmojiBoard.OnEmojiItemClickListener() {
            @Override
            public void onClick(String code) {
                // "/DEL" from the board is turned into a backspace key event so the EditText
                // deletes as if typed. Any other code is inserted at the selection start without
                // replacing a selected range.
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
                // closeFlag is set before the keyboard is hidden so the layout pass caused by the
                // keyboard closing already sees it.
                closeFlag = true;
                hideEmojiInput();
                mLLEmojiLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 取得视频文件时长
     * @param videoPath 视频文件路径
     * @return 时长（单位：秒）
     */
    public static int getLocalVideoDuration(String videoPath) {
        // Returns 0 when the path cannot be set or prepared. Milliseconds are cut to whole seconds
        // by integer division, e.g. 2999 ms gives 2.
        int duration = 0;
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    /**
     * 显示输入法
     * */
    private void showInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even though it was not opened by the user touching the
        // field.
        imm.showSoftInput(mContentEt, InputMethodManager.SHOW_FORCED);
    }
    /**
     * 键盘消失
     */
    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the focused view's window token, so it needs a view with focus.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * 隐藏
     * */
    private void hideEmojiInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the EditText's own window token, so it works whichever view holds focus.
        imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
    }

    private void initData() {
        sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid","");

        setTitle(R.string.app_name);
        mHeadRightText.setText("发表");
        mHeadRightText.setVisibility(View.VISIBLE);
        // isPublic is still 0 here, so the friend label is shown until ActivityPublic returns a
        // choice.
        mIsPublicTV.setText(isPublic == 1 ? getString(R.string.is_public) : getString(R.string.is_friend));

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.error(R.drawable.rc_ic_def_rich_content);
        // The error drawable is shown when the image cannot be loaded.
        Glide.with(mContext).load(mImageUrl).apply(requestOptions).into(mLinkImage);
        mLinkTitle.setText(mShareTtitle);

    }
    /**
     * 抓取链接网页的预览（标题和图片）
     */
    private void crawlerHtml() {
        TextCrawler textCrawler = new TextCrawler();
        textCrawler.makePreview(callback, mLinkUrl);
    }
    /**
     * onPre shows the loading dialog before crawling, and onPos fills in the result. The image is
     * replaced only if the page offers at least one, so an IMAGE_URL extra survives otherwise, but
     * the title is always replaced by the page title. The dialog is dismissed inside the non-null
     * branch.
     */
    private LinkPreviewCallback callback = new LinkPreviewCallback() {
        @Override
        public void onPre() {
            NLog.e("share","onPre");
            LoadDialog.show(mContext);
        }

        @Override
        public void onPos(SourceContent sourceContent, boolean isNull) {
            if (sourceContent != null){
                if (sourceContent.getImages().size()>0){
                    mImageUrl = sourceContent.getImages().get(0);
                }
                mShareTtitle = sourceContent.getTitle();
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.error(R.drawable.rc_ic_def_rich_content);
                Glide.with(mContext).load(mImageUrl).apply(requestOptions).into(mLinkImage);
                mLinkTitle.setText(mShareTtitle);
                LoadDialog.dismiss(mContext);
            }
        }
    };

    private void createPost() {
        // The dialog opened here is dismissed in onSuccess or onFailure.
        LoadDialog.show(mContext);
        request(UP_LOAD_POST, true);
    }

    private void skipToPublic() {
        Intent intentPublic = new Intent(this, ActivityPublic.class);
        // The current value is passed so ActivityPublic can start from it.
        intentPublic.putExtra("isPublic", isPublic);
        startActivityForResult(intentPublic, GET_ISPUBLIC);
    }

    private void skipLocation() {
        Intent intentLocation = new Intent(this, ActivityLocation.class);
        // Null when no location is set or the last choice was cleared.
        intentLocation.putExtra("CURRENT_LOCATION", mLocationInfo);
        startActivityForResult(intentLocation, GET_LOCATION);
    }

    private void exit() {
        // Only confirming (executeEvent) closes the screen; the other two callback methods do
        // nothing here.
        DialogWithYesOrNoUtils.getInstance().showDialog(mContext, getResources().getString(R.string.exit_edit), new DialogWithYesOrNoUtils.DialogCallBack() {
            @Override
            public void executeEvent() {
                finish();
            }

            @Override
            public void updatePassword(String oldPassword, String newPassword) {

            }

            @Override
            public void executeEditEvent(String editText) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always opens the exit dialog, and the key is not passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (requestCode == GET_ISPUBLIC) {
                // Only result code 272 is accepted; any other result leaves the current choice. A
                // missing extra reads as 1, the public label.
                if (resultCode == 272) {
                    isPublic = data.getIntExtra("isPublic", 1);
                    String publicStr = getString(R.string.is_friend);
                    if (isPublic == 1) {
                        publicStr = getString(R.string.is_public);
                    } else if (isPublic == 2) {
                        publicStr = getString(R.string.is_fast);
                    }
                    mIsPublicTV.setText(publicStr);
                }
            } else if (requestCode == GET_LOCATION) {
                if (data != null) {
                    mLocationInfo = (LocationInfo) data.getSerializableExtra("LOCATION");
                    // Type 0 with latitude 0 is treated as "no location": the label is cleared and
                    // the field is nulled, so the next skipLocation passes null. Any exception in
                    // this method is caught and ignored.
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

    /**
     * 监听Activity的根布局的变化
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        //当activity的根布局发生改变的时候，重写此方法
        @Override
        public void onGlobalLayout() {
            // Keyboard height is the screen height minus the bottom of the visible frame. Example:
            // screen 1920, bottom 1200 gives 720, so the bar is lifted by a 720 bottom margin. A
            // bottom of 1800 gives 120, under the 200 threshold, so the keyboard counts as closed.
            Rect r = new Rect();

            //获取activity根布局的可视区域
            mParentLayout.getWindowVisibleDisplayFrame(r);

            //获取屏幕高度
            int screenHeight = CommonUtils.getScreenHeight(mContext);

            //求出软键盘的高度
            int softHeight = screenHeight - r.bottom;

            // The cast requires mEmojiLayout to sit inside a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mEmojiLayout.getLayoutParams();
            if (softHeight > 200) {
                // With the keyboard open, the bar and button are shown and the board hidden,
                // whatever flag says.
                mLLEmojiLayout.setVisibility(View.VISIBLE);
                emojiBoard.setVisibility(View.GONE);
                mEmojiBtn.setVisibility(View.VISIBLE);
                mEmojiBtn.setSelected(false);
                layoutParams.setMargins(0, 0, 0, softHeight);
                mEmojiLayout.setLayoutParams(layoutParams);
            } else {
                // With the keyboard closed, flag picks whether the board takes its place;
                // closeFlag, checked last, overrides both and hides everything.
                if(!flag) {
                    emojiBoard.setVisibility(View.GONE);
                    mEmojiBtn.setSelected(false);
                }
                if(flag) {
                    mEmojiBtn.setSelected(true);
                    emojiBoard.setVisibility(View.VISIBLE);
                }
                if(closeFlag) {
                    mLLEmojiLayout.setVisibility(View.GONE);
                    mEmojiBtn.setVisibility(View.GONE);
                    emojiBoard.setVisibility(View.GONE);
                }
                layoutParams.setMargins(0, 0, 0, 0);
                mEmojiLayout.setLayoutParams(layoutParams);
            }
        }
    };

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case UP_LOAD_POST:
                // 2: 链接类型的动态
                int post_type = 2;
                try {
                    // The LinkBean is built when the post is sent, so crawler results that arrived
                    // before tapping are included. The text is trimmed before sending.
                    PostListItemBean.LinkBean mLinkBean = new PostListItemBean.LinkBean(mShareTtitle,mImageUrl,mLinkUrl);
                    return action.createPost2(user_id, 0, 0, mContentEt.getText().toString().trim(),
                            null, null, null, post_type, isPublic, mLinkBean,null,null);
                } catch (RuntimeException e) {
                    // On a RuntimeException the method falls through to the superclass result.
                    NLog.e(e.toString());
                }
                break;
        }
        return super.doInBackground(requestCode, id);
    }
    @Override
    public void onSuccess(int requestCode, Object result) {
        // A null result skips all handling.
        if (result != null) {
            switch (requestCode) {
                case UP_LOAD_POST:
                    try {
                        LoadDialog.dismiss(mContext);
                        CreatePostResponse createResponse = (CreatePostResponse) result;

                        // Code 0 is success: a toast, two broadcasts to refresh the post and
                        // profile lists, then finish. Any other code shows it in a toast and keeps
                        // the screen open for another try.
                        if (createResponse.getCode() == 0) {
                            NToast.shortToast(mContext, mContext.getResources().getString(R.string.post_success));
                            BroadcastManager.getInstance(mContext).sendBroadcast("post_list_refresh");
                            BroadcastManager.getInstance(mContext).sendBroadcast("profile_list_refresh");
                            finish();
                        } else {
                            NToast.shortToast(mContext, "发送失败，错误代码：" + createResponse.getCode());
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
        // Only UP_LOAD_POST failures are handled; other codes are ignored.
        switch (requestCode) {
            case UP_LOAD_POST:
                try {
                    // The dialog is closed first: a null result (no network) makes toString throw.
                    LoadDialog.dismiss(mContext);
                    NToast.shortToast(mContext, result.toString());
                } catch (Exception e) {
                    NLog.e("onFailure", "onFailure" + e.toString());
                }
                break;
        }
    }

}
