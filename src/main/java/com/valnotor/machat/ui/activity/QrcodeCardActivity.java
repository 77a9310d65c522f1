/*
 * Shows a personal or group QR card built from intent extras. onCreate reads the extras and
 * creates the save callback, initView wires the back button and the more-menu, and initData fills
 * in the avatar, name, bottom text and QR bitmap. The QR text is Config.QRCODEPREFIX plus "u" or
 * "g" and the id; groups also get an "/iu/" segment holding the logged-in id from the "config"
 * preferences. Choosing save in MoreDialog runs SaveImageTask, which writes the shown QR bitmap as
 * a JPEG into the picture folder and asks the media scanner to index it. The scanned path is then
 * posted through mHandler to imageSaveListener on the main thread.
 */
package com.valnotor.machat.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnotor.machat.App;
import com.valnotor.machat.Config;
import com.valnotor.machat.R;
import com.valnotor.machat.SealConst;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.ui.widget.MoreDialog;
import com.valnotor.machat.ui.zxing.encoding.EncodingHandler;

import io.rong.imageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class QrcodeCardActivity extends BaseActivity implements MoreDialog.DetailDialogClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 状态栏透明
		setStatusBarTranslucent();
		setContentView(R.layout.activity_card);

		initStatusBar(findViewById(R.id.status_bar));
		setHeadVisibility(View.GONE);

		// A missing "mType" extra gives 0, so the card is treated as personal.
		mType = getIntent().getIntExtra("mType", 0);
		mTitle = getIntent().getStringExtra("mTitle");
		mId = getIntent().getStringExtra("mId");
		mName = getIntent().getStringExtra("mName");
		mHeadImage = getIntent().getStringExtra("mHeadImage");
		mBottomText = getIntent().getStringExtra("mBottomText");

		// savePath is the path reported by the media scanner after a save; the null branch shows
		// the failure toast.
		imageSaveListener = new ImageSaveListener() {

			@Override
			public void ImageSave(String savePath) {

				LoadDialog.dismiss(mContext);

				if (savePath != null) {
					NToast.shortToast(mContext, getString(R.string.save_success) + savePath);
				} else {
					NToast.shortToast(mContext, "保存失败");
				}

			}
		};

		initView();
		initData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		mHeadImg = (ImageView) findViewById(R.id.head_img);
		mNickName = (TextView) findViewById(R.id.nick_name);
		mBottomTextView = (TextView) findViewById(R.id.bottom_text);
		mMyCard = (ImageView) findViewById(R.id.my_card);

		TextView mTitleTv = (TextView) findViewById(R.id.title);
		mTitleTv.setText(mTitle);
		ImageView mDetailIv = (ImageView) findViewById(R.id.tv_title_right);
		mDetailIv.setVisibility(View.VISIBLE);

		// 返回按钮
		ImageView mBackIv = (ImageView) findViewById(R.id.iv_back);
		mBackIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mDetailIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap, and the activity registers itself so the
				// chosen item arrives in ClickListener.
				MoreDialog moreDialog = new MoreDialog(mContext);
				moreDialog.setDetailDialogClickListener(QrcodeCardActivity.this);
				moreDialog.show();
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		mNickName.setText(mName);

		// These defaults are always overwritten by the branch below; mType 1 selects the group
		// placeholder and "g", and any other value selects "u".
		int imageDrawable = 0;
		String protoType = "";

		// 二维码为群
		if (mType == 1) {
			imageDrawable = R.drawable.default_chatroom;
			protoType = "g";
		} else {
			imageDrawable = R.drawable.de_default_portrait;
			protoType = "u";
		}

		// Only values starting with "http" are loaded remotely; a null, empty or local string
		// falls back to the placeholder chosen above.
		if (!TextUtils.isEmpty(mHeadImage) && mHeadImage.startsWith("http")) {
			io.rong.imageloader.core.ImageLoader.getInstance().displayImage(mHeadImage, mHeadImg, App.getOptions());
		} else {
			mHeadImg.setImageResource(imageDrawable);
		}

		mBottomTextView.setText(mBottomText);

		try {
			String qrstr = Config.QRCODEPREFIX + protoType + "/" + mId;
			if (mType == 1) {
				// With no stored "loginid" the default is "", so a group code then ends in "/iu/".
				// For example, a group with mId "42" encodes prefix + "g/42/iu/" + loginid.
				String invite_uid = getSharedPreferences("config", Context.MODE_PRIVATE).getString("loginid", "");
				qrstr += "/iu/" + invite_uid;
			}
			// The bitmap is set only when not null. On a null result or an exception the view
			// keeps its layout content, and the exception is only printed.
			Bitmap qrBitmap = EncodingHandler.createQRCode(qrstr, 500);
			if (qrBitmap != null) {
				mMyCard.setImageBitmap(qrBitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void ClickListener(int type) {
		// Only type 1 (save) is handled; any other type does nothing.
		switch (type) {
		case 1:// 保存图片
			new SaveImageTask(imageSaveListener).execute();
			break;
		}
	}

	public interface ImageSaveListener {
		void ImageSave(String savePath);
	}

	private class SaveImageTask extends AsyncTask<String, Void, Void> {
		private ImageSaveListener mListener;
		private String mFileName;

		public SaveImageTask(ImageSaveListener listener) {
			mListener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before the background work; the current time in milliseconds
			// keeps file names distinct across saves.
			mFileName = System.currentTimeMillis() + ".jpg";
		}

		@Override
		protected Void doInBackground(String... saveUrl) {
			try {

				// The cast expects the card view to hold a BitmapDrawable. Any exception here is
				// printed and no callback is made.
				BitmapDrawable bd = (BitmapDrawable) mMyCard.getDrawable();
				Bitmap saveBm = bd.getBitmap();

				saveImage(mFileName, saveBm);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		private void saveImage(String fileName, Bitmap image) {
			File file = new File(SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH, fileName);
			try {
				// Creates the picture folder on first use; the result is ignored, and a failure
				// shows up as the IOException below.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				// Quality 100 is the highest JPEG setting.
				image.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				// The scan callback does not run on the UI thread, so the listener call is posted
				// to mHandler.
				MediaScannerConnection.scanFile(mContext, new String[] { file.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(final String path, Uri uri) {

								if (mListener != null) {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											mListener.ImageSave(path);
										}
									});

								}

							}
						});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 视图
	private TextView mNickName, mBottomTextView;
	private ImageView mHeadImg, mMyCard;

	private String mTitle;
	private String mId;
	private String mName;
	private String mHeadImage;
	private String mBottomText;
	private int mType;// 0为个人，1为群聊

	// 图片保存
	private ImageSaveListener imageSaveListener;

	// 其他
	private Handler mHandler = new Handler();
}
