package com.valnotor.machat.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.SealConst;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.ui.widget.PhotoSaveDialog;
import com.valnotor.machat.utils.QrcodeUtils;

import io.rong.imageloader.core.ImageLoader;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络图片大图浏览：extra "show_photo" 单张地址，或 "list_show_photo"（地址列表）+ "position"。
 * 点击关闭，长按保存到相册；图中有二维码时可识别并打开它指向的页面。
 */
public class ShowPhotoActivity extends BaseActivity {

    private ViewPager mViewPager;
    private List<String> mPhotos;
    private Handler mHandler = new Handler();
    private ImageSaveListener imageSaveListener;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeadVisibility(View.GONE);

        String photo = getIntent().getStringExtra("show_photo");
        int position = 0;
        if (photo != null) {
            mPhotos = new ArrayList<>();
            mPhotos.add(photo);
        } else {
            mPhotos = (List<String>) getIntent().getSerializableExtra("list_show_photo");
            if (mPhotos == null) {
                mPhotos = new ArrayList<>();
            }
            position = getIntent().getIntExtra("position", 0);
        }

        imageSaveListener = new ImageSaveListener() {
            @Override
            public void ImageSave(String path) {
                LoadDialog.dismiss(mContext);
                if (path != null) {
                    NToast.shortToast(mContext, getString(R.string.save_success) + path);
                } else {
                    NToast.shortToast(mContext, "保存失败");
                }
            }
        };

        mViewPager = new ViewPager(this);
        mViewPager.setBackgroundColor(Color.BLACK);
        // 全屏浏览，不要标题栏
        setContentView(mViewPager);
        mViewPager.setAdapter(new PhotoPagerAdapter());
        mViewPager.setCurrentItem(position);
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final PhotoView photoView = new PhotoView(container.getContext());
            ImageLoader.getInstance().displayImage(mPhotos.get(position), photoView, App.getOptions());
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    finish();
                }
            });
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showSaveDialog(photoView);
                    return true;
                }
            });
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private PhotoSaveDialog mSaveDialog;

    private void showSaveDialog(final PhotoView photoView) {
        final String qrcode = decodeQrcode(photoView.getDrawable());
        mSaveDialog = new PhotoSaveDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSaveDialog.dismiss();
                if (v.getId() == R.id.qrtv) {
                    startActivity(new QrcodeUtils(mContext, qrcode).getIntent());
                    return;
                }
                Drawable drawable = photoView.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    LoadDialog.show(mContext);
                    new SaveImageTask(((BitmapDrawable) drawable).getBitmap(), imageSaveListener).execute();
                } else {
                    imageSaveListener.ImageSave(null);
                }
            }
        });
        mSaveDialog.setMessageQrcode(qrcode != null, "识别图中二维码");
        mSaveDialog.show();
    }

    /**
     * 识别图中的二维码，没有时返回 null
     */
    private static String decodeQrcode(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * 保存结果回调，在主线程调用；path 为 null 表示失败
     */
    public interface ImageSaveListener {
        void ImageSave(String path);
    }

    /**
     * 把图片写入相册目录，扫描完成后回调
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {
        private Bitmap mBitmap;
        private ImageSaveListener mListener;

        SaveImageTask(Bitmap bitmap, ImageSaveListener listener) {
            mBitmap = bitmap;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File file = new File(SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH, System.currentTimeMillis() + ".jpg");
            try {
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            MediaScannerConnection.scanFile(mContext, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(final String path, Uri uri) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.ImageSave(path);
                                }
                            });
                        }
                    });
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (!ok) {
                mListener.ImageSave(null);
            }
        }
    }
}
