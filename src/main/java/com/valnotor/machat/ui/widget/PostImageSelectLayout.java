/*
 * Grid of the media picked for a post: each item gets a square cell with its thumbnail, a remove
 * button and, when it has a duration, a play icon, and an add cell follows the items. initItemView
 * rebuilds every child from the list, onMeasure sizes the grid from the child count and onLayout
 * places cells left to right, wrapping rows. Removal asks for confirmation, deletes from the
 * shared list, tells the PostLayoutClickListener and rebuilds. Call setCurrentPostType before
 * initItemView, because the add cell's visibility is decided during the build.
 */
package com.valnotor.machat.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.andview.refreshview.utils.Utils;
import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.utils.DensityUtils;

import io.rong.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 发帖相册选择
 */
public class PostImageSelectLayout extends RelativeLayout implements View.OnClickListener {
    private final int TYPE_IMAGE = 0;
    private final int TYPE_TEXT = 1;
    private final int TYPE_VIDEO = 2;
    /**
     * Starts as TYPE_TEXT, for which showAddButton returns false, so the add cell stays hidden
     * until the type is set to TYPE_IMAGE (0).
     */
    private int mCurrentPostType = TYPE_TEXT;

    private Context mContext;
    private int column = 4;//列数
    private int viewWidth;//每张图片的宽度
    private int viewHeight;//每张图片的高
    private int itemViewHeight = 150;//条目View (无向内缩放)
    private int screenWidth;//屏幕的宽

    /**
     * 照片列表
     */
    private List<LocalMedia> mSelectList;

    private ImageView addIv;

    private PostLayoutClickListener mPostLayoutClickListener;

    public PostImageSelectLayout(Context context) {
        super(context);
        initView(context);
    }

    public PostImageSelectLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PostImageSelectLayout(Context context, @Nullable AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setPostLayoutClickListener(PostLayoutClickListener postLayoutClickListener) {
        mPostLayoutClickListener = postLayoutClickListener;
    }

    public void setCurrentPostType(int postType) {
        mCurrentPostType = postType;
    }

    private void initView(Context context) {
        mContext = context;
        screenWidth = Utils.getScreenWidth(mContext);
        // Integer division gives square cells a quarter of the screen wide: a 1080 px screen
        // yields 270 x 270.
        viewWidth = screenWidth / column;
        viewHeight = viewWidth;
        mSelectList = new ArrayList<>();
    }

    /**
     * 初始化ListItem以及ImageView
     *
     * @param selectList 当前图片列表
     */
    public void initItemView(List<LocalMedia> selectList) {
        try {
            // The grid is rebuilt from scratch on every call, which also renumbers the index tags
            // after a removal.
            removeAllViews();
            // The caller's list is held by reference, not copied, so removals below also shrink
            // the caller's list.
            mSelectList = selectList;
            // One LayoutParams instance is shared by every cell, the add cell included.
            LayoutParams layoutparams = new LayoutParams(viewWidth, viewHeight);
            for (int i = 0; i < mSelectList.size(); i++) {
                String selectPicture = mSelectList.get(i).getPath();

                View typeItemView = LayoutInflater.from(mContext).inflate(R.layout.item_post_image_select, this, false);

                final ImageView typeIv = (ImageView) typeItemView.findViewById(R.id.select_iv);

                // An item with an empty path gets no thumbnail and no preview click, but its
                // remove button still works.
                if (!TextUtils.isEmpty(selectPicture)) {
                    ImageLoader.getInstance().displayImage("file://" + selectPicture, typeIv, App.getOptions());
                    //添加图片点击事件
                    typeIv.setTag(i);
                    typeIv.setOnClickListener(new ImageShowListener());
                }
                typeItemView.setLayoutParams(layoutparams);
                typeItemView.setPadding(DensityUtils.dp2px(mContext, 2),
                        DensityUtils.dp2px(mContext, 2),
                        DensityUtils.dp2px(mContext, 2),
                        DensityUtils.dp2px(mContext, 2));
                ImageView removeIv = (ImageView) typeItemView.findViewById(R.id.cancel_iv);
                // Same index tag, read by this layout's onClick when removal is confirmed.
                removeIv.setTag(i);
                removeIv.setOnClickListener(this);

                //播放器按钮
                ImageView playerIV = (ImageView) typeItemView.findViewById(R.id.player);
                // A positive duration marks the item as a video, so the play icon shows; zero or
                // less hides it.
                if (mSelectList.get(i).getDuration() > 0) {
                    playerIV.setVisibility(VISIBLE);
                } else {
                    playerIV.setVisibility(GONE);
                }
                addView(typeItemView);
            }

            // The add cell is always the last child, even when hidden, so it counts among the
            // children onMeasure and onLayout work through.
            addIv = new ImageView(mContext);
            addIv.setImageResource(R.drawable.photo_add);
            addIv.setLayoutParams(layoutparams);
            addIv.setPadding(DensityUtils.dp2px(mContext, 2),
                    DensityUtils.dp2px(mContext, 2),
                    DensityUtils.dp2px(mContext, 2),
                    DensityUtils.dp2px(mContext, 2));
            addView(addIv);
            addIv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPostLayoutClickListener != null) {
                        mPostLayoutClickListener.AddImageClick();
                    }
                }
            });
            if (showAddButton()) {
                addIv.setVisibility(VISIBLE);
            } else {
                addIv.setVisibility(GONE);
            }
        } catch (Exception ex) {
            // Any exception is only logged; the grid keeps whatever children were added before it.
            NLog.e(ex.toString());
        }
    }

    private boolean showAddButton(){
       if (mCurrentPostType == TYPE_VIDEO) {
            return false;
        }
        if (mCurrentPostType != TYPE_IMAGE) {
            return false;
        }

        // Only image posts with fewer than 9 items show the add cell: 8 items shows it, 9 hides
        // it.
        return mSelectList != null && mSelectList.size() < 9;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //计算出所有的childView的宽和高
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        //计算自定义的ViewGroup中所有子控件的行数
        int rowCount;
        // This rounds up: 5 items plus the add cell give 6 children, and 6 / 4 = 1 remainder 2,
        // giving 2 rows.
        if (getChildCount() % column == 0) {
            rowCount = getChildCount() / column;
        } else {
            rowCount = getChildCount() / column + 1;
        }

        // Height is rows times the cell height plus 20 dp of extra space; 2 rows of 270 px give
        // 540 px plus 20 dp.
        int layouthight = viewHeight * rowCount + DensityUtils.dp2px(mContext, 20);


        // Width is always the screen width, whatever the parent's measure spec asks for.
        setMeasuredDimension(screenWidth, layouthight);
    }

    /**
     * 复写设置子控件的位置
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        int currentline_w = 0; //当前行已占用的宽度
        int currentline_h = 0; //当前行的顶部位置
        int lastline_h = 0; //当前行中最高子控件的高度

        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            int child_measureWidth = childView.getMeasuredWidth();
            int child_measureheight = childView.getMeasuredHeight();

            int child_l;
            int child_r;
            int child_b;

            // A cell starts a new row only once the used width has reached the view's width: with
            // 270 px cells on 1080 px, the fifth cell finds 1080 used and wraps.
            if (currentline_w < this.getWidth()) {
                child_l = currentline_w;
                child_r = child_l + child_measureWidth;
                child_b = currentline_h + child_measureheight;

            } else {
                currentline_w = 0;
                // The next row's top is the old top plus the tallest cell of the finished row.
                currentline_h = currentline_h + lastline_h;
                lastline_h = 0;

                child_l = currentline_w;
                child_r = child_l + child_measureWidth;
                child_b = currentline_h + child_measureheight;

            }
            currentline_w = currentline_w + child_measureWidth;

            if (child_measureheight > lastline_h)
                lastline_h = child_measureheight;

            // Cells are placed at the current row's top, sized by their measured width and height.
            childView.layout(child_l, currentline_h, child_r, child_b);
        }
    }

    @Override
    public void onClick(final View v) {
        // Only remove buttons route here, registered in initItemView; nothing is removed unless
        // the yes/no dialog confirms.
        DialogWithYesOrNoUtils.getInstance().showDialog(mContext, getResources().getString(R.string.delete_photo), new DialogWithYesOrNoUtils.DialogCallBack() {
            @Override
            public void executeEvent() {
                int position = (int) v.getTag();
                // The tag is unboxed to int, so List.remove(int) deletes by index rather than
                // searching for an Integer object.
                mSelectList.remove(position);

                if (mPostLayoutClickListener != null) {
                    // The listener receives the index after the item is already gone from the
                    // list.
                    mPostLayoutClickListener.RemoveImageClick(position);
                }
                //重新加载
                initItemView(mSelectList);

            }

            @Override
            public void executeEditEvent(String editText) {
            }

            @Override
            public void updatePassword(String oldPassword, String newPassword) {
            }
        });
    }

    /**
     * Thumbnail clicks pass the tagged index to ShowImageClick; no dialog or list change happens.
     */
    class ImageShowListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (mPostLayoutClickListener != null) {
                mPostLayoutClickListener.ShowImageClick(position);
            }
        }
    }

    public interface PostLayoutClickListener {
        void AddImageClick();

        void RemoveImageClick(int position);

        void ShowImageClick(int position);
    }
}
