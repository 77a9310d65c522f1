/*
 * Lets the user browse local media grouped by folder, pick items into a selection, preview them
 * and hand the selection on. onCreate reads the conversation type, media type and jump mode,
 * builds the grid, folder popup and original-size toggle, then loads media asynchronously and
 * shows the first folder. Tapping an item's select control toggles it in resultList. Tapping the
 * image opens PicturePreviewActivity, whose returned list replaces resultList. Done either starts
 * DemoActivity with the selection or returns it as this activity's result.
 */
package com.valnotor.machat.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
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

import com.valnotor.machat.FastVideoManager;
import com.valnotor.machat.R;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.model.imageselect.LocalMediaFolder;
import com.valnotor.machat.model.imageselect.LocalMediaLoader;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.adapter.FolderAdapter;
import com.valnotor.machat.ui.adapter.SelectAblumAdapter;
import com.valnotor.machat.ui.widget.CheckButton;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Function:自定义图片加载页面
 */
public class LocalMediaActivity extends BaseActivity implements SelectAblumAdapter.ItemClickListener {

    /**
     * Request code for the preview screen; onActivityResult acts only on this code.
     */
    private final static int CALLBACK_PICTURE_PREVIEW = 104;

    private ImageView backBtn;
    private TextView folderBtn;
    private GridView selectGridView;
    private TextView doneTv;
    /**
     * Media of the folder currently shown; positions from the adapter callbacks index into this
     * list, so it must stay in step with the grid's data.
     */
    private ArrayList<LocalMedia> images = new ArrayList<LocalMedia>();
    /**
     * Popup positions index straight into this list, and position 0 is labelled as all photos.
     */
    private List<LocalMediaFolder> foldersList = new ArrayList<LocalMediaFolder>();
    private Conversation.ConversationType conversationType;

    private SelectAblumAdapter mPictureAdapter;// 图片列表适配器
    private FolderAdapter mFolderAdapter;// 图片列表所在文件夹列表适配器
    private PopupWindow mFolderPopupWindow;
    private View mFolderPopView;
    private ListView mImageListView;
    private RelativeLayout parentLayout;
    private CheckButton mUseOrigin;
    private LocalMediaLoader mediaLoader;
    private int mMediaType;
    private int mMediaTypeJump;//1表示跳转到DemoActivity，否则返回结果
    /**
     * Set true in onCreate and never changed here; it is passed to the grid adapter and checked in
     * ClickImage.
     */
    private boolean isTypeAll;
    /**
     * Current selection in the order items were picked, shared by the grid marks, the Done label,
     * the preview and the result; the preview can replace it.
     */
    private ArrayList<LocalMedia> resultList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setContentView(R.layout.activity_select_pic);
        initStatusBar(findViewById(R.id.status_bar));
        setHeadVisibility(View.GONE);

        // When the extra is absent, the value 1 is used.
        conversationType = Conversation.ConversationType.setValue(getIntent().getIntExtra("conversationType", 1));
        mMediaType = getIntent().getIntExtra("mediaType",0);
        mMediaTypeJump = getIntent().getIntExtra("mediaTypeJump",0);
        // Must be set before initViews, because the grid adapter is built with it.
        isTypeAll = true;

        initViews();
        setListeners();
        readLocalMedia();
    }

    private void initViews() {
        try {
            parentLayout = (RelativeLayout) findViewById(R.id.parent);
            backBtn = (ImageView) findViewById(R.id.iv_back);
            folderBtn = (TextView) findViewById(R.id.folder_btn);
            selectGridView = (GridView) findViewById(R.id.image_select_grid);
            doneTv = (TextView) findViewById(R.id.done_tv);
            // resultList is still null at this point, so this shows the disabled plain label.
            setDoneTv();
            mPictureAdapter = new SelectAblumAdapter(mContext,isTypeAll);
            mPictureAdapter.setItemClickListener(this);
            selectGridView.setAdapter(mPictureAdapter);
            mFolderAdapter = new FolderAdapter(mContext);
            if (resultList == null) {
                resultList = new ArrayList<LocalMedia>();
            }

            // Starts checked, so unless the user turns it off, sendOrigin is returned as true.
            mUseOrigin = new CheckButton(findViewById(R.id.origin_check), R.drawable.rc_origin_check_nor, R.drawable.rc_origin_check_sel);
            mUseOrigin.setText(R.string.rc_picprev_origin);
            mUseOrigin.setChecked(true);

            // The grid has no width until it is laid out, so item sizing waits for the first
            // layout pass.
            selectGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onGlobalLayout() {
                            int width = selectGridView.getWidth();
                            int height = selectGridView.getHeight();

                            selectGridView.setNumColumns(4);
                            int imageWidth = getResources().getDimensionPixelOffset(
                                    R.dimen.multi_image_select_space_size);
                            // With a width of 1080 px and a spacing dimension of 12 px, this gives
                            // (1080 − 36) / 4 = 261 px per item.
                            int columnSpace = (width - imageWidth * 3) / 4;
                            mPictureAdapter.setItemSize(columnSpace);


                            // Removing the listener makes the sizing run once; API levels below 16
                            // only have the older removal method.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                selectGridView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                selectGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
            // The folder popup is built once and reused each time the folder button is pressed.
            if (mFolderPopupWindow == null) {
                createPopupFolder();
            }
        } catch (Exception e) {
            NLog.e(e.toString());
        }
    }

    private void setListeners() {
        try {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            doneTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBackResult();
                }
            });
            folderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The folder button toggles the popup: it closes an open popup and otherwise
                    // shows it centred over the page.
                    if (mFolderPopupWindow.isShowing()) {
                        mFolderPopupWindow.dismiss();
                    } else {
                        mFolderPopupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
                        mFolderPopupWindow.setFocusable(true);
                        mFolderPopupWindow.update();
                        // A touch that reaches the popup's root view closes it and consumes the
                        // event.
                        mFolderPopupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                mFolderPopupWindow.setFocusable(false);
                                mFolderPopupWindow.dismiss();
                                return true;
                            }
                        });

                        // Scrolls the folder list to the folder that is currently selected.
                        int index = mFolderAdapter.getSelectIndex();
                        mImageListView.setSelection(index);
                    }
                }
            });

        } catch (Exception e) {
            NLog.e(e.toString());
        }
        mUseOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the original-size flag that callBackResult and the preview read.
                mUseOrigin.setChecked(!mUseOrigin.getChecked());
            }
        });
    }

    // 获取本地照片
    private void readLocalMedia() {
        mediaLoader = new LocalMediaLoader(this,mMediaType,false,0,100);
        // Runs once the loader has grouped media into folders; the first folder is marked checked
        // and its media fill the grid.
        mediaLoader.loadAllMedia(new LocalMediaLoader.LocalMediaLoadListener() {

            @Override
            public void loadComplete(List<LocalMediaFolder> folders) {
                if (folders.size() > 0) {
                    foldersList = folders;
                    LocalMediaFolder folder = folders.get(0);
                    folder.setChecked(true);
                    ArrayList<LocalMedia> localImg = folder.getImages();
                    // images is empty on the first load, so any folder size passes; later it is
                    // replaced only by a list at least as long.
                    if (localImg.size() >= images.size()) {
                        images = localImg;
                    }
                }

                // The folder adapter gets the list even when no folders were found, which keeps
                // the previous empty list.
                mFolderAdapter.setData(foldersList);
                if (images != null) {
                    mPictureAdapter.setData(images);
                    // Re-marks items already selected, such as a selection that came back from the
                    // preview.
                    if(resultList != null && resultList.size() > 0){
                        mPictureAdapter.setDefaultSelected(resultList);
                        setDoneTv();
                    }
                }
            }
        });
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createPopupFolder() {
        try{
            mFolderPopView = LayoutInflater.from(mContext).inflate(R.layout.ppw_select_image_folder, null);
            mImageListView = (ListView) mFolderPopView.findViewById(R.id.image_folder_list);
            // The popup is created focusable; the height set just below overrides the WRAP_CONTENT
            // passed here.
            mFolderPopupWindow = new PopupWindow(mFolderPopView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mFolderPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mFolderPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mFolderPopupWindow.setOutsideTouchable(true);
            mImageListView.setAdapter(mFolderAdapter);

            mImageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position 0 gets the all-photos label instead of a folder name, but its media
                    // still come from foldersList.get(0).
                    if (i == 0) {
                        folderBtn.setText(mContext.getResources().getString(R.string.all_photo));
                    } else {
                        LocalMediaFolder folder = (LocalMediaFolder) adapterView.getAdapter().getItem(i);
                        if (null != folder) {
                            folderBtn.setText(folder.getName());
                        }
                    }
                    if (null != mPictureAdapter) {
                        //为适配器绑定图片资源
                        mPictureAdapter.setData(foldersList.get(i).getImages());

                        if(resultList != null && resultList.size() > 0){
                            mPictureAdapter.setDefaultSelected(resultList);
                            setDoneTv();
                        }
                    }
                    images = foldersList.get(i).getImages();
                    // 因为切换了集合，所以要重置焦点位置
                    mFolderAdapter.setSelectIndex(i);
                    mFolderPopupWindow.dismiss();

                    // 因为切换了数据源，需要重置滚动位置
                    selectGridView.smoothScrollToPosition(0);
                }
            });

            // Any key closes the popup; returning false lets the key still be handled elsewhere.
            mImageListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    mFolderPopupWindow.dismiss();
                    return false;
                }
            });
        }catch (Exception e){
            NLog.e("createPopupFolder","createPopupFolder"+e.toString());
        }


    }

    /**
     * The label shows the selection size; with 3 items picked it reads 完成(3/9), and with none it
     * is disabled and semi-transparent white.
     */
    private void setDoneTv(){
        if (resultList!= null && resultList.size()>0){
            doneTv.setEnabled(true);
            doneTv.setTextColor(Color.parseColor("#ffffff"));
            doneTv.setText("完成(" + resultList.size() + "/" +9+ ")");
        }else{
            doneTv.setEnabled(false);
            doneTv.setTextColor(Color.parseColor("#7fffffff"));
            doneTv.setText("完成");
        }
    }

    private void callBackResult() {
        // Jump mode 1 starts DemoActivity with the selection and sets no result; any other value
        // returns RESULT_OK with the origin flag, the conversation type as an int and the list.
        // The screen closes in both cases.
        if(mMediaTypeJump == 1){
            Intent intent = new Intent(this, DemoActivity.class);
            intent.putExtra("SELECTED_PHOTOS",resultList);
            startActivity(intent);
        }else{
            Intent intent = new Intent();
            intent.putExtra("sendOrigin", mUseOrigin.getChecked());
            intent.putExtra("conversationType", conversationType.getValue());
            intent.putExtra("chat_video_and_picture", resultList);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }


    @Override
    public void ClickSelect(int position) {
        try{
            LocalMedia image = images.get(position);
            if (image != null) {
                if (resultList.contains(image)) {
                    resultList.remove(image);
                }else{
                    resultList.add(image);
                }
                mPictureAdapter.select(image);
                setDoneTv();
            }
        }catch (Exception e){
            NLog.e("ClickSelect","ClickSelect"+e.toString());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CALLBACK_PICTURE_PREVIEW && data != null){
            boolean mSendOrigin = data.getBooleanExtra("sendOrigin", false);
            mUseOrigin.setChecked(mSendOrigin);

            resultList = data.getParcelableArrayListExtra("selectedMedias");
            if(resultList != null){
                // RESULT_OK redraws the grid marks and the label, while result code -2 finishes at
                // once through callBackResult with the returned list.
                if(resultCode==Activity.RESULT_OK){
                    mPictureAdapter.setDefaultSelected(resultList);
                    setDoneTv();
                }else{
                    if(resultCode==-2){
                        callBackResult();
                    }
                }
            }
        }
    }

    @Override
    public void ClickImage(int position) {
        // The current folder's full list goes to FastVideoManager so the preview can page through
        // it starting at this position, together with the current selection and origin flag.
        if(images.get(position).getDuration() > 0 && resultList.size() > 0 && !isTypeAll){
            NToast.shortToast(mContext, "不能同时选择视频和图片");
        }else{
            FastVideoManager.getInstance().setLocalMedia(images);
            Intent intent = new Intent(mContext,PicturePreviewActivity.class);
            intent.putExtra("sendOrigin", mUseOrigin.getChecked());
            intent.putExtra("position", position);
            intent.putExtra("selectedMedias", resultList);
            startActivityForResult(intent,CALLBACK_PICTURE_PREVIEW);
        }
    }
}
