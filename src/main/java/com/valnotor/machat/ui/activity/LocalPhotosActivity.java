/*
 * Shows the device's media grouped by folder in a four-column grid, lets the user toggle items
 * into a selection, and hands that selection on when done. onCreate reads intent extras, builds
 * the views and the folder popup, then asks LocalMediaLoader for all media; its completion
 * callback fills the folder list and shows the first folder. The grid adapter reports taps by
 * position through ClickImage and ClickSelect, which index into images, so images must always
 * mirror what the grid shows, while resultList keeps the selection across folder switches.
 * Finishing either opens DemoActivity with the selection or returns it as this activity's result,
 * chosen by mediaTypeJump.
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

import com.valnotor.machat.R;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.model.imageselect.LocalMediaFolder;
import com.valnotor.machat.model.imageselect.LocalMediaLoader;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.ui.adapter.FolderAdapter;
import com.valnotor.machat.ui.adapter.SelectAblumAdapter;
import com.valnotor.machat.ui.widget.CheckButton;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the grid adapter's item click listener, so preview and select taps on grid cells
 * arrive in ClickImage and ClickSelect.
 */
public class LocalPhotosActivity extends BaseActivity implements SelectAblumAdapter.ItemClickListener {

    private TextView doneTv;
    private ImageView backBtn;
    private TextView mTitle;
    private TextView folderBtn;
    private SelectAblumAdapter mPictureAdapter;  //Gridview显示图片列表
    /**
     * Always set to true in onCreate before initViews passes it to the grid adapter's constructor.
     */
    private boolean isTypeAll;
    private GridView selectGridView;
    private PopupWindow mFolderPopupWindow;
    private View mFolderPopView;
    private ListView mImageListView;
    private FolderAdapter mFolderAdapter;
    /**
     * Media of the folder currently shown in the grid; adapter positions index this list, so it is
     * replaced every time the grid data changes.
     */
    private ArrayList<LocalMedia> images = new ArrayList<>();
    private Conversation.ConversationType conversationType;
    private RelativeLayout parentLayout;
    private CheckButton mUseOrigin;
    private final static int CALLBACK_PICTURE_PREVIEW = 104;
    /**
     * The user's current selection, kept while switching folders; created in initViews and
     * replaced wholesale by onActivityResult.
     */
    private ArrayList<LocalMedia> resultList;
    private int mMediaType;
    /**
     * When 1, callBackResult opens DemoActivity instead of returning a result.
     */
    private int mMediaTypeJump;
    private LocalMediaLoader mediaLoader;
    /**
     * Folders from the last load; a popup row position is used directly as an index here, so the
     * folder adapter must list folders in this same order.
     */
    private List<LocalMediaFolder> foldersList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setContentView(R.layout.activity_select_pic);
        initStatusBar(findViewById(R.id.status_bar));
        setHeadVisibility(View.GONE);
        // Falls back to value 1 when the extra is missing; the type is echoed back in the result
        // intent.
        conversationType = Conversation.ConversationType.setValue(getIntent().getIntExtra("conversationType",1));
        mMediaType = getIntent().getIntExtra("mediaType", 0);
        mMediaTypeJump = getIntent().getIntExtra("mediaTypeJump", 0);
        isTypeAll = true;
        // initViews must run first: it creates the adapters and popup that the listeners and the
        // load callback use.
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
            mTitle = (TextView) findViewById(R.id.title);

            if (mMediaType == 1) {
                mTitle.setText("图片");
            }

            // resultList is still null on first creation, so this takes the disabled branch.
            setDoneTv();
            // 图片列表的adapter
            mPictureAdapter = new SelectAblumAdapter(mContext, isTypeAll);
            //设置此标识，adapter里会执行按钮选选择事件的回调
            mPictureAdapter.setItemClickListener(this);
            selectGridView.setAdapter(mPictureAdapter);
            mFolderAdapter = new FolderAdapter(mContext);

            if (resultList == null) {
                resultList = new ArrayList<>();
            }

            //监听布局完成后调整GridView参数
            selectGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {
                    // Runs once after layout, when the grid has a real width.
                    int width = selectGridView.getWidth();
                    int height = selectGridView.getHeight();
                    int desireSize = 4;
                    selectGridView.setNumColumns(desireSize);
                    int columnSpace = getResources().getDimensionPixelOffset(R.dimen.multi_image_select_space_size);
                    //GridView的格子是正方形
                    int columnWidth = (width - columnSpace * (desireSize- 1)) / desireSize;
                    mPictureAdapter.setItemSize(columnWidth);
                    // Removing the listener stops the size from being recomputed on every layout
                    // pass; the non-deprecated removal call exists only from API 16.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        selectGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        selectGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });

            //相册List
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
                    // Asks for confirmation before leaving; only the confirm callback finishes,
                    // and the other two callbacks do nothing.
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
            doneTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBackResult();
                }
            });

            folderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The folder button toggles the popup.
                    if (mFolderPopupWindow.isShowing()) {
                        mFolderPopupWindow.dismiss();
                    } else {
                        mFolderPopupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
                        mFolderPopupWindow.setFocusable(true);
                        mFolderPopupWindow.update();
                        // Touches that reach the popup's content view, rather than being handled
                        // by the list rows, dismiss the popup.
                        mFolderPopupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                mFolderPopupWindow.setFocusable(false);

                                mFolderPopupWindow.dismiss();

                                return true;
                            }
                        });
                        // Scrolls the folder list so the currently chosen folder is visible.
                        int index = mFolderAdapter.getSelectIndex();
                        mImageListView.setSelection(index);
                    }
                }
            });


        } catch (Exception e) {
            NLog.e(e.toString());
        }

    }

    private void readLocalMedia() {
        // mMediaType decides which media the loader collects.
        mediaLoader = new LocalMediaLoader(this, mMediaType, false, 0, 100);
        mediaLoader.loadAllMedia(new LocalMediaLoader.LocalMediaLoadListener() {

            @Override
            public void loadComplete(List<LocalMediaFolder> folders) {

                // With no folders, foldersList and images keep their previous contents and only
                // the adapters are refreshed.
                if (folders.size() > 0) {
                    foldersList = folders;
                    LocalMediaFolder folder = folders.get(0);
                    folder.setChecked(true);
                    ArrayList<LocalMedia> localImg = folder.getImages();
                    // images starts empty, so the first load always shows the first folder; a
                    // later load replaces it only if it is not smaller.
                    if (localImg.size() >= images.size()) {

                        images = localImg;
                    }
                }
                mFolderAdapter.setData(foldersList);

                if (images != null) {
                    mPictureAdapter.setData(images);

                    // Re-marks items that were already selected, since setData gives the adapter a
                    // fresh list.
                    if (resultList != null && resultList.size() > 0) {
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
        try {
            mFolderPopView = LayoutInflater.from(mContext).inflate(R.layout.ppw_select_image_folder, null);
            mImageListView = (ListView) mFolderPopView.findViewById(R.id.image_folder_list);
            // A focusable popup receives key events, which lets the list's key listener below
            // dismiss it.
            mFolderPopupWindow = new PopupWindow(mFolderPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mFolderPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mFolderPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mFolderPopupWindow.setOutsideTouchable(true);
            mImageListView.setAdapter(mFolderAdapter);
            mImageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Row 0 is the all-media entry, labelled from a string resource; other rows
                    // use the folder's own name.
                    if(i == 0) {
                        folderBtn.setText(mContext.getResources().getString(R.string.all_photo));
                    }
                    else{
                        LocalMediaFolder folder = (LocalMediaFolder) adapterView.getAdapter().getItem(i);
                        if (null != folder) {
                            folderBtn.setText(folder.getName());
                        }
                    }

                    if (mPictureAdapter != null) {
                        // Assumes row i of the folder adapter is element i of foldersList.
                        mPictureAdapter.setData(foldersList.get(i).getImages());

                        if (resultList != null && resultList.size() > 0) {
                            mPictureAdapter.setDefaultSelected(resultList);
                            setDoneTv();
                        }
                    }
                    // Must follow the grid update so later position callbacks index the newly
                    // shown folder.
                    images = foldersList.get(i).getImages();
                    mFolderAdapter.setSelectIndex(i);
                    mFolderPopupWindow.dismiss();
                    // A new folder starts from its top.
                    selectGridView.smoothScrollToPosition(0);
                }
            });
            mImageListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Any key dismisses the popup; returning false lets the event continue to
                    // normal handling.
                    mFolderPopupWindow.dismiss();
                    return false;
                }
            });


        } catch (Exception e) {
            NLog.e("createPopupFolder","createPopupFolder"+e.toString());
        }
    }

    private void setDoneTv() {
        // With three items selected the label ends in "(3/9)"; with none the button is disabled,
        // so callBackResult cannot be reached through it with an empty selection.
        if(resultList!=null && resultList.size()>0) {
            doneTv.setEnabled(true);
            doneTv.setTextColor(Color.parseColor("#ffffff"));
            doneTv.setText("完成"+"("+resultList.size()+"/9)");
        }else{
            doneTv.setEnabled(false);
            doneTv.setTextColor(Color.parseColor("#7fffffff"));
            doneTv.setText("完成");
        }

    }

    private void callBackResult() {
        // Either path ends in finish; only the else branch sets a result for the caller.
        if (mMediaTypeJump == 1) {
            Intent intentMain = new Intent(LocalPhotosActivity.this, DemoActivity.class);
            intentMain.putExtra("SELECTED_PHOTOS", resultList);
            startActivity(intentMain);
        } else {
            Intent intent = new Intent();
            intent.putExtra("conversationType", conversationType.getValue());
            // The selection goes back under this key together with the conversation type value.
            intent.putExtra("chat_video_and_picture", resultList);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void ClickImage(int position) {
        //进入大图预览
        String imagePath = images.get(position).getPath();

        Intent intent = new Intent(mContext, ShowPostPhotoActivity.class);
        intent.putExtra("show_photo", imagePath);
        startActivity(intent);

    }

    @Override
    public void ClickSelect(int position) {
        try {
            // Tapping select on the same item twice adds and then removes it; contains and remove
            // use LocalMedia's equals.
            LocalMedia image = images.get(position);
            if (image != null) {
                if (resultList.contains(image)) {
                    resultList.remove(image);
                } else {
                    resultList.add(image);
                }
                // The adapter keeps its own selection marks, so it is updated in step with
                // resultList.
                mPictureAdapter.select(image);
                setDoneTv();
            }
        } catch (Exception e) {
            NLog.e("ClickSelect", "ClickSelect" + e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the preview screen's reply; it replaces the selection with the list it returns.
        if (requestCode == CALLBACK_PICTURE_PREVIEW && data != null) {
            boolean isUseOrigin = data.getBooleanExtra("sendOrigin", false);

            // getParcelableArrayListExtra yields null when the extra is absent, so resultList can
            // become null here.
            resultList = data.getParcelableArrayListExtra("selectedMedias");

            if (resultList != null && resultList.size()>0) {
                // RESULT_OK refreshes the grid marks and the done label; a result code of -2
                // finishes at once with the returned selection.
                if (resultCode == Activity.RESULT_OK) {
                    mPictureAdapter.setDefaultSelected(resultList);
                    setDoneTv();
                } else if(resultCode == -2){
                    callBackResult();
                }
            }
        }
    }

}
