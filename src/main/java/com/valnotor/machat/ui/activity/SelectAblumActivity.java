/*
 * Lets the user pick local images for a new post. It loads media folders through LocalMediaLoader,
 * shows one folder's items in a four-column grid, and switches folders through a full-screen popup
 * list. Taps toggle items in resultList, which starts from the "Select_Image_List" extra and is
 * marked again on the grid after every data change. resultList also sets the done label's state
 * and count. The images field mirrors the grid's data, so grid positions handed back by the
 * adapter index into it. Done sends the selection, a post type and any "Post_Content" text to
 * CreatePostActivity, then finishes.
 */
package com.valnotor.machat.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.model.imageselect.LocalMediaFolder;
import com.valnotor.machat.model.imageselect.LocalMediaLoader;
import com.valnotor.machat.server.broadcast.BroadcastManager;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.ui.adapter.FolderAdapter;
import com.valnotor.machat.ui.adapter.SelectAblumAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 选择朋友圈相册
 */
public class SelectAblumActivity extends BaseActivity implements SelectAblumAdapter.ItemClickListener {
    /**
     * Request code checked in onActivityResult before the "selectedMedias" list is read back.
     */
    private static final int CALLBACK_PICTURE_PREVIEW = 104;
    private static final String ALL_MEDIA = "all_media";
    /**
     * Passed to LocalMediaLoader so that only images are loaded.
     */
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_VIDEO = 2;
    private ImageView backBtn;
    private TextView doneTv, folderBtn;
    private GridView selectGridView;
    private RelativeLayout parentLayout;
    private ListView mImageListView;

    private SelectAblumAdapter mPictureAdapter;
    private View mFolderPopView;
    private FolderAdapter mFolderAdapter;
    private PopupWindow mFolderPopupWindow;
    /**
     * Current selection, shared by the grid marks, the done label and the intent sent onward;
     * onActivityResult may replace it with a new list.
     */
    private ArrayList<LocalMedia> resultList;
    private Calendar cal = Calendar.getInstance();
    //媒体资源加载
    private LocalMediaLoader mediaLoader;
    /**
     * Items of the folder now shown; ClickSelect and ClickImage index it by grid position, so it
     * must be reassigned whenever the grid's data changes.
     */
    private ArrayList<LocalMedia> images = new ArrayList<>();

    //在activity中设置展示的文件夹列表
    private List<LocalMediaFolder> foldersList = new ArrayList<>();

    /**
     * Text from the caller, passed on unchanged to CreatePostActivity when it is not empty.
     */
    private String mPostContent;
    private BroadcastReceiver mCloseReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setContentView(R.layout.activity_select_pic);

        initStatusBar(findViewById(R.id.status_bar));
        setHeadVisibility(View.GONE);

        // The extra may be absent, giving null; initViews replaces null with an empty list before
        // any click handler reads it.
        resultList = (ArrayList<LocalMedia>) getIntent().getSerializableExtra("Select_Image_List");
        mPostContent = getIntent().getStringExtra("Post_Content");
        initViews();
        setListeners();
        // The load callback uses mFolderAdapter and mPictureAdapter, so initViews must create them
        // before loading starts.
        readLocalMedia();
        // Any sender of the "close_activity" broadcast finishes this screen; onDestroy unregisters
        // it.
        BroadcastManager.getInstance(mContext).addAction("close_activity", mCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCloseReceiver);
        super.onDestroy();
    }

    private void initViews() {
        // Any exception is only logged, so a failure here can leave views or adapters null for the
        // code that runs later.
        try {
            parentLayout = (RelativeLayout) findViewById(R.id.parent);
            backBtn = (ImageView) findViewById(R.id.iv_back);
            folderBtn = (TextView) findViewById(R.id.folder_btn);
            selectGridView = (GridView) findViewById(R.id.image_select_grid);
            doneTv = (TextView) findViewById(R.id.done_tv);
            // Runs while resultList may still be null; setDoneTv treats null as an empty selection
            // and disables the label.
            setDoneTv();
            mPictureAdapter = new SelectAblumAdapter(mContext);
            mPictureAdapter.setItemClickListener(this);
            selectGridView.setAdapter(mPictureAdapter);
            mFolderAdapter = new FolderAdapter(mContext);
            if (resultList == null) {
                resultList = new ArrayList<>();
            }
            // The grid's width is known only after layout, so the item size is worked out in the
            // first layout pass. The listener then removes itself so later layouts don't redo it.
            selectGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    int width = selectGridView.getWidth();
                    int height = selectGridView.getHeight();
                    selectGridView.setNumColumns(4);
                    int imageSelectSpace = getResources().getDimensionPixelOffset(R.dimen.multi_image_select_space_size);
                    // Four columns share three gaps. With width 1080 and a spacing of 8, this
                    // gives (1080 - 24) / 4 = 264 px per item.
                    int itemWidth = (width - imageSelectSpace * 3) / 4;
                    mPictureAdapter.setItemSize(itemWidth);
                    // removeOnGlobalLayoutListener exists from JELLY_BEAN on; older systems only
                    // have the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        selectGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        selectGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // The popup is built once and reused every time folderBtn is tapped.
            if (mFolderPopupWindow == null) {
                createPopupFolder();
            }
        } catch (Exception e) {
            NLog.e(e.toString());
        }
    }

    /**
     * 初始化选择相册框
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createPopupFolder() {

        try {
            mFolderPopView = LayoutInflater.from(mContext).inflate(R.layout.ppw_select_image_folder, null);
            mImageListView = (ListView) mFolderPopView.findViewById(R.id.image_folder_list);
            // The focusable flag lets the list receive key events. The size set next makes the
            // popup fill the screen, which is why a touch on its content closes it.
            mFolderPopupWindow = new PopupWindow(mFolderPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mFolderPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mFolderPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mFolderPopupWindow.setOutsideTouchable(true);
            mImageListView.setAdapter(mFolderAdapter);
            mImageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 gets the all-photos label from resources rather than a folder name.
                    if (position == 0) {
                        folderBtn.setText(mContext.getResources().getString(R.string.all_photo));
                    } else {
                        // 更新选择的文件夹信息
                        LocalMediaFolder folder = (LocalMediaFolder) parent.getAdapter().getItem(position);
                        if (folder != null) {
                            //外部文件夹文字修改
                            folderBtn.setText(folder.getName());
                        }
                    }
                    if (mPictureAdapter != null) {
                        // Rows of mFolderAdapter line up with foldersList because loadComplete
                        // gives the adapter that same list.
                        mPictureAdapter.setData(foldersList.get(position).getImages());
                        if (resultList != null && resultList.size() > 0) {
                            // Selection marks are applied again, because setData gives the adapter
                            // a new list.
                            mPictureAdapter.setDefaultSelected(resultList);
                        }
                    }
                    // Keeps images in step with the grid so later click positions resolve to the
                    // right item.
                    images = foldersList.get(position).getImages();
                    mFolderAdapter.setSelectIndex(position);
                    mFolderPopupWindow.dismiss();
                    // Returns to the top, since the old scroll offset means nothing in the new
                    // folder.
                    selectGridView.smoothScrollToPosition(0);

                }
            });
            // Any key on the list closes the popup. Returning false leaves the event for other
            // handlers.
            mImageListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    mFolderPopupWindow.dismiss();
                    return false;
                }
            });
        } catch (Exception e) {
            NLog.e("createPopupFolder", "createPopupFolder" + e.toString());
        }
    }

    /**
     * 创建图片加载框架
     */
    private void readLocalMedia() {
        //此处调用LocalMediaLoader中的loadAllMedia()方法
        mediaLoader = new LocalMediaLoader(this, TYPE_IMAGE, false, 0, 100);
        // When loading completes, the first folder is marked checked and becomes the default grid
        // content. Any earlier selection is then marked on it.
        mediaLoader.loadAllMedia(new LocalMediaLoader.LocalMediaLoadListener() {
            @Override
            public void loadComplete(List<LocalMediaFolder> folders) {
                // An empty result keeps the old foldersList and images, but both are still pushed
                // to the adapters.
                if (folders.size() > 0) {
                    foldersList = folders;
                    LocalMediaFolder folder = folders.get(0);
                    folder.setChecked(true);
                    ArrayList<LocalMedia> localImg = folder.getImages();
                    // images is replaced only if the first folder has at least as many items. On
                    // the first load images is empty, so 0 >= 0 holds and even an empty folder is
                    // taken.
                    if (localImg.size() >= images.size()) {
                        images = localImg;
                    }
                }
                mFolderAdapter.setData(foldersList);
                if (images != null) {
                    mPictureAdapter.setData(images);
                    if (resultList != null && resultList.size() > 0) {
                        mPictureAdapter.setDefaultSelected(resultList);
                    }
                }
            }
        });
    }

    private void setListeners() {
        try {
            backBtn.setOnClickListener(new View.OnClickListener() {//取消
                @Override
                public void onClick(View view) {
                    // Only a confirmation (executeEvent) leaves the screen; the edit and password
                    // callbacks of the shared dialog do nothing here.
                    DialogWithYesOrNoUtils.getInstance().showDialog(mContext, getResources().getString(R.string.exit_edit), new DialogWithYesOrNoUtils.DialogCallBack() {
                        @Override
                        public void executeEvent() {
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
            doneTv.setOnClickListener(new View.OnClickListener() {//完成
                @Override
                public void onClick(View v) {
                    // Type 0 marks an image post, as startCreatePost documents.
                    startCreatePost(0);
                }
            });
            folderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The same button opens and closes the folder list.
                    if (mFolderPopupWindow.isShowing()) {
                        mFolderPopupWindow.dismiss();
                    } else {
                        mFolderPopupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
                        mFolderPopupWindow.setFocusable(true);
                        mFolderPopupWindow.update();
                        // A new listener is set on each show. Touches that the folder list doesn't
                        // consume fall through to the content view and close the popup.
                        mFolderPopupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                mFolderPopupWindow.setFocusable(false);
                                mFolderPopupWindow.dismiss();
                                return true;
                            }
                        });
                        // Scrolls the list to the folder now shown in the grid.
                        int index = mFolderAdapter.getSelectIndex();
                        mImageListView.setSelection(index);

                    }
                }
            });
        } catch (Exception e) {
            NLog.e(e.toString());
        }
    }

    /**
     * 设置顶部文本
     */
    private void setDoneTv() {
        // The limit of 9 appears only in the text; with three items picked the label reads
        // "完成(3/9)".
        if (resultList != null && resultList.size() > 0) {
            doneTv.setEnabled(true);
            doneTv.setTextColor(Color.parseColor("#ffffff"));
            doneTv.setText("完成(" + resultList.size() + "/" + 9 + ")");
        } else {
            doneTv.setEnabled(false);
            // Half-transparent white marks the disabled state.
            doneTv.setTextColor(Color.parseColor("#7fffffff"));
            doneTv.setText("完成");
        }
    }


    /**
     * @param type 动态类型，0 为图片
     */
    private void startCreatePost(int type) {
        Intent intent = new Intent(mContext, CreatePostActivity.class);
        intent.putExtra("Select_Image_List", resultList);
        intent.putExtra("Post_Type", type);
        // An empty or null text isn't forwarded, so CreatePostActivity gets no "Post_Content"
        // extra.
        if (!TextUtils.isEmpty(mPostContent)) {
            intent.putExtra("Post_Content", mPostContent);
        }
        mContext.startActivity(intent);
        // The picker finishes, so going back from the post screen skips it.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultList takes the returned list whenever data exists. The grid and label refresh only
        // for a non-empty list with RESULT_OK.
        if (requestCode == CALLBACK_PICTURE_PREVIEW && data != null) {
            resultList = data.getParcelableArrayListExtra("selectedMedias");
            if (resultList != null && resultList.size() > 0 && resultCode == Activity.RESULT_OK) {
                mPictureAdapter.setDefaultSelected(resultList);
                setDoneTv();
            }
        }
    }

    /**
     * 选择图像
     *
     * @param position
     */
    @Override
    public void ClickSelect(int position) {
        try {

            // A position outside images throws here; the catch below logs it and nothing changes.
            LocalMedia image = images.get(position);

            if (image != null) {
                // Whether an item counts as already chosen depends on LocalMedia equality. A match
                // is removed, anything else is added.
                if (resultList.contains(image)) {
                    resultList.remove(image);
                } else {
                    resultList.add(image);
                }
                mPictureAdapter.select(image);
                // The label's count and enabled state are updated after each toggle.
                setDoneTv();
            }
        } catch (Exception e) {
            NLog.e("ClickSelect", "ClickSelect" + e.toString());
        }
    }

    /**
     * 预览图片
     *
     * @param position
     */
    @Override
    public void ClickImage(int position) {
        // A positive duration marks a video. It previews only when nothing is selected, because
        // images and videos may not be mixed. It is sent as a one-item list opened at position 0.
        if (images.get(position).getDuration() > 0) {
            if (resultList.size() > 0) {
                NToast.shortToast(mContext, "不能同时选择视频和图片");
            } else {
                ArrayList<LocalMedia> intentData = new ArrayList<>();
                intentData.add(images.get(position));
                Intent intent = new Intent(mContext, ShowAblumActivity.class);
                intent.putExtra("position", 0);
                intent.putExtra("listAblum", intentData);
                mContext.startActivity(intent);
            }
        } else {
            // Photos are previewed by file path alone, and the selection is left as it is.
            Intent intent = new Intent(mContext, ShowPostPhotoActivity.class);
            intent.putExtra("show_photo", images.get(position).getPath());
            mContext.startActivity(intent);
        }
    }
}
