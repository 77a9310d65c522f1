/*
 * Lists the posts that share the sound of the post passed as "POST_INFO". A header shows the
 * sound's cover, name and author over a blurred copy of the cover, and a grid shows each post's
 * first video frame. For sound_type 0 the list is just that post and paging is switched off.
 * Otherwise initData calls request(SAMP_SOUND_LIST, ...): doInBackground fetches a page after
 * last_post_id, and onSuccess appends it. mIsRefresh and last_post_id are shared by the refresh
 * listener, the request and overLoading, which ends the XRefreshView animation. Tapping a cell
 * hands mPostList to FastVideoManager and opens DouYinVideoActivity at that index.
 */
package com.valnotor.machat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.valnotor.machat.App;
import com.valnotor.machat.FastVideoManager;
import com.valnotor.machat.R;
import com.valnotor.machat.model.post.PostListBean;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.widget.HeaderGridView;
import com.valnotor.machat.utils.ImageFilter;

import io.rong.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SampSoundActivity extends BaseActivity {

	// 控件
	private XRefreshView xv; // 刷新控件
	/**
	 * Grid positions include the header view's cells, so they are not list indexes.
	 */
	private HeaderGridView gv; // 列表控件
	private ImageAdapter adapter; // 图片适配器

	// 数据
	private String last_post_id = ""; // 记录上一次刷新到的帖子id
	/**
	 * The adapter reads this list, paging fills it, and it is passed on to the video screen.
	 */
	private List<PostListItemBean> mPostList; // 存储帖子列表数据
	/**
	 * When true, the next successful page replaces the list; when false, it is appended. It also
	 * picks refresh-stop or load-more-stop in overLoading.
	 */
	private boolean mIsRefresh = true; // 是否刷新
	private PostListItemBean mPost;

	// Head
	private TextView mSoundNameText; // 原声名称
	private TextView mSoundAuthorText; // 原声作者
	private ImageView mBgImage; // 模糊背景
	private ImageView mCoverImage; // 原声封面

	// 常量
	private static final int SAMP_SOUND_LIST = 0x100; // 相同原声的帖子列表
	private static final String TAG = "SampSoundActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_samp_sound);

		// 隐藏标题栏
		setHeadVisibility(View.GONE);
		setStatusBarTranslucent();

		// 数据
		mPostList = new ArrayList<>();
		// Must not be null: initHeadData, initData and the request all dereference it.
		mPost = (PostListItemBean)getIntent().getSerializableExtra("POST_INFO");

		// 初始化界面
		initView();

		// 初始化头部视图
		initHeadData();

		// 加载数据
		initData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		xv = (XRefreshView) findViewById(R.id.xrv);
		gv = (HeaderGridView) findViewById(R.id.rv);
		// At start only pull-up load-more is enabled; pull-to-refresh is off.
		xv.setPinnedTime(1000);
		xv.setPullLoadEnable(true);
		xv.setPullRefreshEnable(false);

		View headerView = LayoutInflater.from(this).inflate(R.layout.layout_samp_sound_head, null);
		initHeaderView(headerView);
		gv.addHeaderView(headerView);

		// 设置适配器
		adapter = new ImageAdapter(this);
		gv.setAdapter(adapter);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The test holds whenever id is not negative. The index passed on is the grid
				// position minus 3, so position 5 opens list item 2.
				if (position >= position - id) {
					intoDouYinVideo(position - 3);
				}
			}
		});

		// 刷新接口
		xv.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
			@Override
			public void onRefresh() {
				mIsRefresh = true;
				// Clearing the cursor makes the next request fetch from the first page.
				last_post_id = "";
				initData();
			}

			@Override
			public void onLoadMore(boolean isSilence) {
				mIsRefresh = false;
				initData();
			}
		});

		// 返回按钮
		LinearLayout back = (LinearLayout) findViewById(R.id.back_layout);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * A failed lookup is logged and leaves the header fields null.
	 */
	private void initHeaderView(View view) {
		try {
			mBgImage = (ImageView) view.findViewById(R.id.bg_imageview);
			mCoverImage = (ImageView) view.findViewById(R.id.cover_imageview);
			mSoundNameText = (TextView)view.findViewById(R.id.sound_name_textview);
			mSoundAuthorText = (TextView)view.findViewById(R.id.sound_author_textview);
		} catch (Exception e) {
			NLog.e(e);
		}
	}

	private void initHeadData() {
		// 加载封面视图
		if (mPost.getSound_type() == 1){
			ImageLoader.getInstance().displayImage(mPost.getSong_info().getImage_url(), mCoverImage, App.getOptions());
			mSoundNameText.setText(mPost.getSong_info().getSong_name());
			mSoundAuthorText.setText(mPost.getSong_info().getSinger());
		} else {
			ImageLoader.getInstance().displayImage(mPost.getAvatar(), mCoverImage, App.getOptions());
			mSoundNameText.setText("@"+mPost.getNick_name()+"创作的原声");
			mSoundAuthorText.setText(mPost.getNick_name());
		}

		// 模糊背景
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Bitmap blurBitmap = ImageFilter.doBlur(((BitmapDrawable)mCoverImage.getDrawable()).getBitmap(), 100, true);
				mBgImage.setImageBitmap(blurBitmap);
			}
		}, 200);
	}

	private void initData() {
		// For original sound the post itself is the only grid item, and no request is made.
		if (mPost.getSound_type() == 0) {
			// 原创音乐
			xv.setPullLoadEnable(false);
			xv.setPullRefreshEnable(false);
			mPostList.add(mPost);
			adapter.notifyDataSetChanged();
		} else {
			// 请求相同原声的帖子列表
			request(SAMP_SOUND_LIST, true);
		}
	}

	private void intoDouYinVideo(int position) {
		// The video screen reads the list from FastVideoManager; only the index and song id go in
		// the intent.
		FastVideoManager.getInstance().setSampSoundList(mPostList);
		Intent intent = new Intent(mContext, DouYinVideoActivity.class);
		intent.putExtra("ENTER_TYPE", 1);
		intent.putExtra("position", position);
		intent.putExtra("song_id", mPost.getSong_info().getSong_id());
		startActivity(intent);
	}

	/**
	 * 结束刷新
	 *
	 * @param flag
	 *            1:请求失败 0:请求成功 2:请求完成
	 */
	private void overLoading(final int flag) {
		// Flag 1 stops a refresh as failed, 0 as successful, and 2 means an empty page. For 2 in
		// load-more mode, setLoadComplete(true) marks the end so no further pages are offered.
		// Every stop is delayed by 1000 ms.
		if (xv == null) {
			return;
		}
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (xv != null) {
						if (flag == 1) {
							if (mIsRefresh) {
								xv.stopRefresh(false);
								xv.setLoadComplete(false);
							} else {
								xv.stopLoadMore();
							}
						} else if (flag == 0) {
							if (mIsRefresh) {
								xv.stopRefresh();
								xv.setLoadComplete(false);
							} else {
								xv.stopLoadMore();
							}
						} else {
							if (mIsRefresh) {
								xv.stopRefresh();
								xv.setLoadComplete(false);
							} else {
								xv.stopLoadMore();
								xv.setLoadComplete(true);
							}
						}
					}
				} catch (Exception e) {
					NLog.e(e);
				}

			}
		}, 1000);
	}

	@Override
	public Object doInBackground(int requestCode, String id) throws HttpException {
		PostListBean postListBean = null;
		switch (requestCode) {
		case SAMP_SOUND_LIST:
			// 根据origin获取相同原声的帖子列表方法
			postListBean = action.sampSoundPost(1, mPost.getSong_info().getSong_id(), last_post_id);
			break;
		}
		return postListBean;
	}

	@Override
	public void onSuccess(int requestCode, Object result) {
		if (result != null) {
			switch (requestCode) {
			case SAMP_SOUND_LIST:
				try {
					PostListBean postListBean = (PostListBean) result;
					// Code 0 means success; any other code ends loading as failed.
					if (postListBean.getCode() == 0) {
						if (mIsRefresh) {
							mPostList.clear();
						}

						// 帖子列表
						List<PostListItemBean> postList = postListBean.getData().getPost_list();
						mPostList.addAll(postList);

						if (postList != null && postList.size() > 0) {
							// 记录最后一条帖子id
							last_post_id = postList.get(postList.size() - 1).get_id();

							// 结束加载
							overLoading(0);
						} else {
							// 结束加载
							overLoading(2);
						}
						adapter.notifyDataSetChanged();
					} else {
						// 结束加载
						overLoading(1);
					}
				} catch (Exception e) {
					NLog.d("", "DiscoverFragment onSuccess" + e.toString());
				}
				break;
			}
		}
	}

	@Override
	public void onFailure(int requestCode, int state, Object result) {

		// A null result shows the generic network message; otherwise the result's text is shown.
		if (result == null) {
			NToast.shortToast(mContext, getString(R.string.network_not_available));
		} else {
			NToast.shortToast(mContext, result.toString());
		}
		// 结束加载
		overLoading(1);
	}

	// 索引在宫格的图片适配器
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Counts only posts; the header is added by HeaderGridView.
		 */
		public int getCount() {
			return mPostList.size();
		}

		/**
		 * Returns the position itself rather than the post.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new cell is inflated only when there is no recycled view; the holder cached in the
			// tag avoids repeat lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_samp_sound, null);
				holder = new ViewHolder();
				holder.Grid_imageview = (ImageView) convertView.findViewById(R.id.item_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Expects each post to have a video with a first frame.
			ImageLoader.getInstance().displayImage(mPostList.get(position).getVideo().getFirst_frame().getUrl(), holder.Grid_imageview, App.getOptions());
			return convertView;
		}

		class ViewHolder {
			public ImageView Grid_imageview;
		}
	}

}
