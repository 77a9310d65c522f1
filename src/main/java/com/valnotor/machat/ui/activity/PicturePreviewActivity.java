/*
 * Shows the media list held by FastVideoManager in a swipeable pager, starting at the "position"
 * extra, and lets the user tick items into the "selectedMedias" list passed in by the caller.
 * Swiping updates mCurrentPosition, and resetData then syncs the title, check box and play icon to
 * that item. Ticking the box runs updateToolbar, whose count step adds or removes the current item
 * so the list matches the box. The back button and back key return -1, and send returns -2; both
 * carry the list and the "sendOrigin" flag. Tapping any page toggles full screen for the whole
 * activity.
 */
package com.valnotor.machat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotor.machat.App;
import com.valnotor.machat.FastVideoManager;
import com.valnotor.machat.R;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.ui.widget.CheckButton;
import com.valnotor.machat.ui.widget.HackyViewPager;

import io.rong.imageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PicturePreviewActivity extends BaseActivity {

    private ImageView mBackIV;
    private Button mBtnSend;
    private ViewPager viewPager;
    private TextView mTitleTV;
    private CheckButton mSelectBox;
    private CheckButton mUseOrigin;
    private ImageView mPlayerIV;
    /**当前预览的图片索引**/
    private int mCurrentPosition;
    /**
     * Selection shared with the caller; membership tests rely on LocalMedia equality through
     * ArrayList.contains and remove.
     */
    private ArrayList<LocalMedia> selectedMedias;
    /**
     * The same list instance is handed to the pager adapter, so positions here and in the pager
     * match.
     */
    private ArrayList<LocalMedia> mMedia;
    /**
     * One flag for the activity, so a tap on any page flips the state left by a tap on another
     * page.
     */
    private boolean mFullScreen;
    private View mToolbarTop;
    private View mToolbarBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_show);
        initStatusBar(findViewById(R.id.status_bar));
        setHeadVisibility(View.GONE);
        mCurrentPosition  = getIntent().getIntExtra("position", 0);
        selectedMedias = getIntent().getParcelableArrayListExtra("selectedMedias");
        mMedia = FastVideoManager.getInstance().getLocalMedia();
        // Null lists become empty ones so the later contains, size and add calls need no null
        // checks.
        if (mMedia == null) mMedia = new ArrayList<>();
        if (selectedMedias == null) selectedMedias = new ArrayList<>();
        initViews();
        initListener();
        // Called directly because the initial setCurrentItem runs before the page listener exists,
        // so onPageSelected never fires for the first page.
        resetData();
        // On first run the box already matches the list, so this only sets the send button's label
        // and state.
        updateToolbar();

        mUseOrigin.setChecked(getIntent().getBooleanExtra("sendOrigin", false));
    }

    private void initViews() {
        mTitleTV = (TextView) findViewById(R.id.index_total);
        mBackIV = (ImageView) findViewById(R.id.iv_back);
        mPlayerIV = (ImageView) findViewById(R.id.player);
        viewPager = (HackyViewPager) findViewById(R.id.vp);
        viewPager.setAdapter(new MyViewPager(this, mMedia));
        // Runs before the page change listener is added.
        viewPager.setCurrentItem(mCurrentPosition);

        mUseOrigin = new CheckButton(findViewById(R.id.origin_check),
                R.drawable.rc_origin_check_nor, R.drawable.rc_origin_check_sel);
        mUseOrigin.setText(R.string.rc_picprev_origin);
        mSelectBox = new CheckButton(findViewById(R.id.select_check),
                R.drawable.rc_select_check_nor, R.drawable.rc_select_check_sel);
        mSelectBox.setText(R.string.rc_picprev_select);
        mSelectBox.setChecked(checkSelect());
        mBtnSend = (Button)findViewById(R.id.send);
        mToolbarTop = findViewById(R.id.toolbar_top);
        mToolbarBottom = findViewById(R.id.toolbar_bottom);
    }

    private void initListener() {
        mBackIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // -1 is the value of Activity.RESULT_OK, so the caller can tell leaving the
                // preview apart from sending (-2).
                callBackResult(-1);
            }
        });
        mBtnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callBackResult(-2);
            }
        });
        mUseOrigin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mUseOrigin.setChecked(!mUseOrigin.getChecked());
            }
        });
        mSelectBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unticking is always allowed, but ticking is blocked once 9 items are chosen. For
                // example, with 9 selected and the current item unticked, only the toast appears.
                if (mSelectBox.getChecked() || selectedMedias.size() != 9) {
                    mSelectBox.setChecked(!mSelectBox.getChecked());
                    // Flipping the box alone does not change selectedMedias; this call writes the
                    // change into the list.
                    updateToolbar();
                }else {
                    Toast.makeText(PicturePreviewActivity.this, R.string.rc_picsel_selected_max, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mPlayerIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The play icon is visible only for items with a positive duration, so this opens
                // the current file in an external video player.
                Uri uri = Uri.fromFile(new File(mMedia.get(mCurrentPosition).getPath()));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");

                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(PicturePreviewActivity.this, "没有默认播放器", Toast.LENGTH_SHORT).show();
                }

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                resetData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void callBackResult(int resultCode) {
        Intent result = new Intent();
        result.putExtra("sendOrigin", mUseOrigin.getChecked());
        result.putExtra("selectedMedias", selectedMedias);
        setResult(resultCode, result);
        finish();
    }

    private boolean checkSelect() {
        // True when the item shown now is already in the selection.
        return selectedMedias.contains(mMedia.get(mCurrentPosition));
    }

    private void resetData() { // 重置标题
        // The title is 1-based, so position 2 of 5 items reads "3/5".
        String title = (mCurrentPosition + 1) + "/" + mMedia.size();
        mTitleTV.setText(title);

        mSelectBox.setChecked(checkSelect());

        LocalMedia localMedia = mMedia.get(mCurrentPosition);
        // A positive duration marks the item as a video and shows the play overlay.
        if (localMedia.getDuration() > 0) {
            mPlayerIV.setVisibility(View.VISIBLE);
        }else {
            mPlayerIV.setVisibility(View.GONE);
        }
    }

    private void updateToolbar() {
        int selNum = getTotalSelectedNum();
        if (selNum == 0) {
            mBtnSend.setText(R.string.rc_picsel_toolbar_send);
            mBtnSend.setEnabled(false);
            mBtnSend.setTextColor(getResources().getColor(R.color.rc_picsel_toolbar_send_text_disable));
        } else if (selNum <= 9) {
            mBtnSend.setEnabled(true);
            mBtnSend.setTextColor(getResources().getColor(R.color.rc_picsel_toolbar_send_text_normal));
            mBtnSend.setText(String.format(getResources().getString(R.string.rc_picsel_toolbar_send_num), selNum));
        }
    }

    /**
     * Not a pure getter: it first makes the list agree with the check box. For example, with the
     * box ticked, the item not listed and 3 selected, the item is added and 4 is returned.
     */
    private int getTotalSelectedNum() {
        boolean mSelect = mSelectBox.getChecked();
        if (mSelect) {
            if (!checkSelect()) {
                selectedMedias.add(mMedia.get(mCurrentPosition));
            }
        } else {
            if (checkSelect()) {
                selectedMedias.remove(mMedia.get(mCurrentPosition));
            }
        }
        return selectedMedias.size();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // callBackResult already calls finish, and the event still goes on to the default
            // handling.
            callBackResult(-1);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a new PhotoView for each page and removes it when the pager discards the page; views
     * are not reused.
     */
    class MyViewPager extends PagerAdapter {
        private Context context;
        private List<LocalMedia> urls;

        MyViewPager(Context context, List<LocalMedia> urls) {
            this.context = context;
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls == null ? 0 : urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is a direct
            // comparison.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(context);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

                @Override
                public void onViewTap(View view, float v, float v1) {
                    mFullScreen = !mFullScreen;
                    if (mFullScreen) {
                        // Below Jelly Bean the window fullscreen flag is used; from Jelly Bean on
                        // the decor view's system UI flags hide the status bar.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else {
                            View decorView = getWindow().getDecorView();
                            int flag = View.SYSTEM_UI_FLAG_FULLSCREEN;
                            decorView.setSystemUiVisibility(flag);
                        }
                        // INVISIBLE keeps the toolbars' layout space, so the pager is not resized
                        // when they hide.
                        mToolbarTop.setVisibility(View.INVISIBLE);
                        mToolbarBottom.setVisibility(View.INVISIBLE);
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            getWindow().clearFlags(
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else {
                            View decorView = getWindow().getDecorView();
                            int flag = View.SYSTEM_UI_FLAG_VISIBLE;
                            decorView.setSystemUiVisibility(flag);
                        }
                        mToolbarTop.setVisibility(View.VISIBLE);
                        mToolbarBottom.setVisibility(View.VISIBLE);
                    }
                }
            });

            ImageLoader.getInstance()
                    .displayImage("file://" + urls.get(position).getPath(),
                            photoView, App.getOptions());
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }
    }
}
