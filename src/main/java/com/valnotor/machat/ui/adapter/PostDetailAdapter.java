/*
 * Adapter for a RecyclerView that shows one post in row 0 and that post's comments in every later
 * row, so comment row p reads mCommentList.get(p - 1). The constructor reads the logged-in user id
 * and sizes the image slots from the screen width. onBindViewHolder fills either the post header
 * or a comment row. Likes, deletes, avatar taps and comment taps are forwarded to an
 * ItemClickListener, which should be set before the list is shown. setPostItemData swaps in a
 * fresh post and redraws.
 */
package com.valnotor.machat.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.model.post.PostCommentBean;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.server.widget.SelectableRoundedImageView;
import com.valnotor.machat.ui.activity.SealWebActivity;
import com.valnotor.machat.ui.activity.ShowPhotoActivity;
import com.valnotor.machat.ui.activity.VideoPlayActivity;
import com.valnotor.machat.ui.widget.custom.McCommentTextView;
import com.valnotor.machat.utils.DensityUtils;
import com.valnotor.machat.utils.TimeUtils;

import io.rong.imageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class PostDetailAdapter extends BaseRecyclerAdapter<PostDetailAdapter.PostDetailViewHold>{
	
	private Context mContext;
	private SharedPreferences sp;
	private PostListItemBean postListItemBean = new PostListItemBean();
	private List<PostCommentBean> mCommentList = new ArrayList<>();
	/**
	 * Side length in pixels of a single picture or video frame: two thirds of the screen width
	 * left after 76dp.
	 */
	private int OnceWidth;
	/**
	 * Cell width in pixels for the multi-picture grid: a third of the screen width left after
	 * 100dp.
	 */
	private int MoreWidth;
	private ItemClickListener mItemClickListener;
	
	/**
	 * Passed to ItemClickListener.OnClickLike so the listener knows which way the tap went.
	 */
	private final int TYPE_LIKE = 0;
	private final int TYPE_UNLIKE = 1;
	/**
	 * Compared with the post's user id to decide whether the delete button shows.
	 */
	private String loginUserId;
	/**
	 * Row 0 always uses LAYOUT_TYPE_POST and every other row uses LAYOUT_TYPE_COMMENT; see
	 * getAdapterItemViewType.
	 */
	private final int LAYOUT_TYPE_POST = 1;
	private final int LAYOUT_TYPE_COMMENT = 2;
	
	
	public PostDetailAdapter(Context context, PostListItemBean postListItemBean, List<PostCommentBean> commentList) {
		mContext = context;
		this.postListItemBean = postListItemBean;
		this.mCommentList = commentList;
		sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		loginUserId = sp.getString("loginid", "");
		
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		// With a width of 1080 and dp2px(context, 76) returning 228, OnceWidth = (1080 - 228) * 2
		// / 3 = 568.
		OnceWidth = (width - DensityUtils.dp2px(context, 76)) *2/3;
		MoreWidth = (width - DensityUtils.dp2px(context, 100))/3;
	}

	public void setItemClickListener(ItemClickListener clickListener) {
		mItemClickListener = clickListener;

	}

	/**
	 * A null argument keeps the current post, but the list is still redrawn.
	 */
	public void setPostItemData(PostListItemBean postListItemBean) {
		if (postListItemBean != null) {
			this.postListItemBean = postListItemBean;
		}
		notifyDataSetChanged();
	}

	@Override
	public PostDetailViewHold getViewHolder(View view) {
		return new PostDetailViewHold(view, LAYOUT_TYPE_POST);
	}

	@Override
	public PostDetailViewHold onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
		// Only the two layout types are handled; any other type leaves view null, which
		// RecyclerView.ViewHolder rejects with an exception.
		View view = null;
		if (viewType == LAYOUT_TYPE_POST) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_post_detail_top, parent, false);
		} else if (viewType == LAYOUT_TYPE_COMMENT) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_post_detail, parent, false);
		}
		return new PostDetailViewHold(view, viewType);
	}

	@Override
	public void onBindViewHolder(PostDetailViewHold holder, int position, boolean isItem) {
		// Any exception while binding is swallowed, leaving that row partly filled rather than
		// crashing the list.
		try {
			if (getAdapterItemViewType(position) == LAYOUT_TYPE_POST) {
				// 动态信息
				try {
					// The display name is preferred; the nick name is the fallback when it is
					// empty.
					String name = postListItemBean.getDisplay_name();
					if (TextUtils.isEmpty(name)) {
						name = postListItemBean.getNick_name();
					}
					holder.mPostNameTv.setText(name);
					String portrait = postListItemBean.getAvatar();
					if (TextUtils.isEmpty(portrait)) {
						// A generated default avatar is used when the post has no avatar URL.
						portrait = RongGenerate.generateDefaultAvatar(name, postListItemBean.getUser_id());
					}
					ImageLoader.getInstance().displayImage(portrait, holder.mPostAvatarIv, App.getOptions());
				} catch (Exception e) {
					e.printStackTrace();
				}
				holder.mPostTimeTv.setText(TimeUtils.getTimeStringForUnix(mContext, postListItemBean.getCreate_time()));

				if (TextUtils.isEmpty(postListItemBean.getContent())) {
					holder.mContentTv.setVisibility(View.GONE);
				} else {
					holder.mContentTv.setVisibility(View.VISIBLE);
					holder.mContentTv.setText(postListItemBean.getContent());
					//为动态内容增加长按事件
					holder.mContentTv.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							if (mItemClickListener != null) {
								// The post body has no comment id, author or list index, so nulls
								// and 0 are passed.
								mItemClickListener.longClickComment(postListItemBean.getContent().toString(),null, null, 0);
							}
							return true;
						}
					});
				}

				// Holders are reused, so all media containers are hidden first and only the branch
				// matching this post turns its own back on.
				holder.player_video.setVisibility(View.GONE);
				holder.mFPostIv.setVisibility(View.GONE);
				holder.mPostLink.setVisibility(View.GONE);
				holder.gv.setVisibility(View.GONE);

				// post_type: 0 图片, 1 视频, 2 链接
				if (postListItemBean.getPost_type() == 2 && postListItemBean.getLink() != null) {
					holder.mPostLink.setVisibility(View.VISIBLE);
					holder.mLinkTitle.setText(postListItemBean.getLink().getTitle());
					RequestOptions requestOptions = new RequestOptions();
					requestOptions.error(R.drawable.rc_ic_def_rich_content);
					Glide.with(mContext).load(postListItemBean.getLink().getImg()).apply(requestOptions).into(holder.mLinkImage);
					holder.mPostLink.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, SealWebActivity.class);
							intent.putExtra("url", postListItemBean.getLink().getUrl());
							mContext.startActivity(intent);
						}
					});
				} else if (postListItemBean.getPost_type() == 1 && postListItemBean.getVideo() != null) {
					// The video's first frame sets both the size of the frame and the thumbnail,
					// and the play overlay is shown over it.
					setViewSize(holder.mFPostIv, postListItemBean.getVideo().getFirst_frame());
					ImageLoader.getInstance().displayImage(postListItemBean.getVideo().getFirst_frame().getUrl(), holder.mPostIv, App.getOptions());
					holder.gv.setVisibility(View.GONE);
					holder.mPostIv.setVisibility(View.VISIBLE);
					holder.player_video.setVisibility(View.VISIBLE);
					holder.mFPostIv.setVisibility(View.VISIBLE);
				} else {
					// An empty or missing list falls back to the single picture_info, one entry
					// shows as a single image, and two or more use the grid.
					final List<PostListItemBean.PictureInfoBean> listPics = postListItemBean.getPicture_infos();
					if (listPics == null || listPics.size() == 0) {// 单图逻辑
						if (postListItemBean.getPicture_info() != null) {
							if (!TextUtils.isEmpty(postListItemBean.getPicture_info().getUrl())) {
								setViewSize(holder.mFPostIv, postListItemBean.getPicture_info());
								ImageLoader.getInstance().displayImage(postListItemBean.getPicture_info().getUrl(), holder.mPostIv, App.getOptions());
								holder.mPostIv.setVisibility(View.VISIBLE);
								holder.mFPostIv.setVisibility(View.VISIBLE);
							} else {
								holder.mPostIv.setVisibility(View.GONE);
							}
						} else {
							holder.mPostIv.setVisibility(View.GONE);
						}
						holder.gv.setVisibility(View.GONE);
					} else if (listPics.size() == 1) {
						setViewSize(holder.mFPostIv, listPics.get(0));
						ImageLoader.getInstance().displayImage(listPics.get(0).getUrl(), holder.mPostIv, App.getOptions());
						holder.gv.setVisibility(View.GONE);
						holder.mPostIv.setVisibility(View.VISIBLE);
						holder.mFPostIv.setVisibility(View.VISIBLE);
					} else {
						// A new grid adapter is built on every bind, with each cell sized by
						// MoreWidth.
						CommentPicGvAdapter adapter = new CommentPicGvAdapter(mContext, listPics, MoreWidth);
						holder.gv.setAdapter(adapter);
						holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int picPosition, long id) {
								try {
									Intent intent = new Intent(mContext, ShowPhotoActivity.class);
									List<String> showPicList = new ArrayList<>();

									// The viewer gets every picture URL plus the tapped index, so
									// it can open on that picture and page through the rest.
									for (PostListItemBean.PictureInfoBean itemPics : listPics) {
										showPicList.add(itemPics.getUrl());
									}
									intent.putExtra("list_show_photo", (Serializable) showPicList);
									intent.putExtra("position", picPosition);
									mContext.startActivity(intent);
								} catch (Exception e) {
									NLog.e(e);
								}
							}
						});
						holder.mPostIv.setVisibility(View.GONE);
						holder.gv.setVisibility(View.VISIBLE);
					}
				}
				// Only post types 1 and 0 react to a tap on the single image; link posts do
				// nothing. With two or more pictures this image is hidden and the grid handles
				// taps.
				holder.mPostIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (postListItemBean.getPost_type() == 1) {
							Intent intent = new Intent(mContext, VideoPlayActivity.class);
							intent.putExtra("show_video", postListItemBean.getVideo());
							mContext.startActivity(intent);
						} else if (postListItemBean.getPost_type() == 0) {
							Intent intent = new Intent(mContext, ShowPhotoActivity.class);
							List<PostListItemBean.PictureInfoBean> pics = postListItemBean.getPicture_infos();
							// A one-entry picture list wins over picture_info, matching what the
							// single-picture branch displayed.
							intent.putExtra("show_photo", (pics != null && pics.size() == 1 ? pics.get(0) : postListItemBean.getPicture_info()).getUrl());
							mContext.startActivity(intent);
						}
					}
				});

				if (!postListItemBean.getPraise()) {
					holder.mLikeIv.setImageResource(R.drawable.icon_unlike);
				} else {
					holder.mLikeIv.setImageResource(R.drawable.icon_like);
				}

				// Negative counts are shown as 0.
				if (postListItemBean.getLike_count() >= 0) {
					holder.mLikeCountTv.setText("" + formatLikeCount(postListItemBean.getLike_count()));
				} else {
					holder.mLikeCountTv.setText("0");
				}

				holder.mCommentCountTv.setText("" + postListItemBean.getComment_count());

				// The icon and count change on screen right away from the bean's current praise
				// flag and count, which this adapter never modifies. They stay correct only if the
				// caller updates the post, for example through setPostItemData. mItemClickListener
				// is called without a null check, so it must be set before a like tap.
				holder.mLikeIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!postListItemBean.getPraise()) {
							holder.mLikeIv.setImageResource(R.drawable.icon_like);
							holder.mLikeCountTv.setText("" + (postListItemBean.getLike_count() + 1));
							mItemClickListener.OnClickLike(TYPE_LIKE);
						} else {
							mItemClickListener.OnClickLike(TYPE_UNLIKE);
							if (postListItemBean.getLike_count() >= 1) {
								// The count never goes below 0 on screen when a like is removed.
								holder.mLikeCountTv.setText("" + (postListItemBean.getLike_count() - 1));
							} else {
								holder.mLikeCountTv.setText("0");
							}
							holder.mLikeIv.setImageResource(R.drawable.icon_unlike);
						}
					}
				});

				holder.mPostAvatarIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String user_id = postListItemBean.getUser_id();
						String nick_name = postListItemBean.getNick_name();
						String avatar = postListItemBean.getAvatar();
						if (mItemClickListener != null) {
							mItemClickListener.goToUserInfo(user_id, nick_name, avatar);
						}
					}
				});
				// The delete button shows only when the post's author is the logged-in user.
				if (loginUserId.equals(postListItemBean.getUser_id())) {
					holder.mDeleteTv.setVisibility(View.VISIBLE);
				} else {
					holder.mDeleteTv.setVisibility(View.GONE);
				}
				holder.mDeleteTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the confirm action of the dialog is used; the edit and password
						// callbacks do nothing here.
						DialogWithYesOrNoUtils.getInstance().showDialog(mContext, mContext.getResources().getString(R.string.confirm_delete_post), new DialogWithYesOrNoUtils.DialogCallBack() {
							@Override
							public void executeEvent() {
								if (mItemClickListener != null) {
									mItemClickListener.DeleteClick();
								}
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
			} else if (getAdapterItemViewType(position) == LAYOUT_TYPE_COMMENT) {
				// Row 0 is the post, so comment rows are shifted by one into the list.
				final PostCommentBean postCommentBean = mCommentList.get(position - 1);
				holder.mctv.setTextCommentDetail("", postCommentBean, new McCommentTextView.CommentDetialClickListener() {
					@Override
					public void onCommentDetialClickListener(String PostID, int infoType, PostCommentBean mPostCommentBean, int position) {
						if (mItemClickListener != null) {
							// infoType 1 opens the comment author from this row's bean. infoType 2
							// opens the reply target from the bean handed back by the view, with
							// an empty avatar.
							switch(infoType){
								//1 评论人信息
								//2 回复人信息
								case 1:
									String user_id = postCommentBean.getComment_create_user_id();
									String nick_name = postCommentBean.getComment_create_nick_name();
									String avatar = postCommentBean.getComment_create_avatar();
									mItemClickListener.goToUserInfo(user_id, nick_name, avatar);
									break;
								case 2:
									mItemClickListener.goToUserInfo(mPostCommentBean.getComment_reply_user_id(),
											mPostCommentBean.getComment_reply_nick_name(), "");
									break;
								default:
									break;
							}
						}
					}
				}, position);

				// 增加长按事件
				holder.mctv.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (mItemClickListener != null) {
							mItemClickListener.longClickComment(postCommentBean.getComment_content().toString(),
									postCommentBean.getComment_create_user_id(),
									postCommentBean.get_id(), position - 1);
						}
						return true;
					}
				});

				//为评论布局添加点击事件
				holder.mctv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mItemClickListener != null) {
							// Like the long press, this passes the list index (position - 1) so
							// the caller can find the comment in its own list.
							mItemClickListener.singleClickComment(postCommentBean, position - 1);
						}
					}
				});
			}
		} catch (Exception ignored) {

		}
	}

	@Override
	public int getAdapterItemCount() {
		// One extra row for the post, so an empty comment list still shows the post.
		return mCommentList.size() + 1;
	}

	@Override
	public int getAdapterItemViewType(int position) {
		return (position == 0) ? LAYOUT_TYPE_POST : LAYOUT_TYPE_COMMENT;
	}

	/**
	 * Fits the picture into a OnceWidth square: the longer side becomes OnceWidth and the shorter
	 * side keeps the aspect ratio. A zero size or a square picture gets the full square. With
	 * OnceWidth 568, a 1200x800 picture gives scal = 1200 / 568 ≈ 2.113, so it is sized 568 wide
	 * and 800 / 2.113 ≈ 378 high. A smaller 300x200 picture is scaled up the same way.
	 */
	private void setViewSize(View v, PostListItemBean.PictureInfoBean itemPic) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		int w = itemPic.getWidth();
		int h = itemPic.getHeight();
		float scal;
		if (w == 0 || h == 0 || w == h) {
			params.width = OnceWidth;
			params.height = OnceWidth;
		} else {
			if (w > h){
				scal = (float) w/ OnceWidth;
				params.width = OnceWidth;
				params.height = (int) (h/scal);
			}else{
				scal = (float) h/ OnceWidth;
				params.width = (int) (w/scal);
				params.height = OnceWidth;
			}

		}
		v.setLayoutParams(params);
	}

	/**
	 * Below 1000 the number is shown as it is. From 1000 to 9999 a thousands comma is added with
	 * three padded digits, so 1005 becomes "1,005". From 10000 up it is shown in thousands with
	 * one decimal, truncated, not rounded: 12345 / 100 = 123, and 123 / 10.0 gives "12.3k", while
	 * 20000 gives "20.0k".
	 */
	private String formatLikeCount(int likeCount) {
		String countStr = "";
		try {
			if (likeCount < 1000) {
				countStr = countStr + likeCount;
			} else if (likeCount < 10000) {
				countStr = countStr + likeCount / 1000 + "," + String.format(Locale.US, "%03d", likeCount % 1000);
			} else {
				countStr = (likeCount / 100 / 10.0f) + "k";
			}
		} catch (Exception e) {
		}
		return countStr;
	}


	/**
	 * Only the fields for the holder's own view type are looked up; the rest stay null, so each
	 * bind branch must touch only its own fields.
	 */
	public class PostDetailViewHold extends RecyclerView.ViewHolder {


		private TextView mPostNameTv;
		private SelectableRoundedImageView mPostAvatarIv;
		private TextView mPostTimeTv;
		private FrameLayout mFPostIv;
		private ImageView mPostIv;
		private TextView mContentTv;
		private GridView gv;
		private ImageView player_video;
		private TextView mLikeCountTv;
		private ImageView mLikeIv;
		private TextView mCommentCountTv;

		private TextView mDeleteTv;

		private TextView mCommentNameTv;
		private TextView mCommentContentTv;

		/**
		 * Custom text view that draws one comment and reports taps on the author or reply names
		 * through its own listener.
		 */
		private McCommentTextView mctv;

		private LinearLayout mPostLink;
		private TextView mLinkTitle;
		private ImageView mLinkImage;

		public PostDetailViewHold(View itemView, int viewType) {
			super(itemView);
			if (viewType == LAYOUT_TYPE_POST) {
				mPostNameTv = (TextView) itemView.findViewById(R.id.name_tv);
				mPostAvatarIv = (SelectableRoundedImageView) itemView.findViewById(R.id.avatar_iv);
				mPostTimeTv = (TextView) itemView.findViewById(R.id.time_tv);
				mContentTv = (TextView) itemView.findViewById(R.id.content_tv);
				mPostIv = (ImageView) itemView.findViewById(R.id.post_iv);
				mLikeCountTv = (TextView) itemView.findViewById(R.id.like_count_tv);
				mLikeIv = (ImageView) itemView.findViewById(R.id.like_iv);
				mCommentCountTv = (TextView) itemView.findViewById(R.id.comment_tv);
				mDeleteTv = (TextView) itemView.findViewById(R.id.delete_tv);
				gv = (GridView) itemView.findViewById(R.id.gv_pic);
				mFPostIv = (FrameLayout) itemView.findViewById(R.id.f_post_iv);
				player_video = (ImageView) itemView.findViewById(R.id.player_video);
				mPostLink = (LinearLayout) itemView.findViewById(R.id.post_link);
				mLinkTitle = (TextView) itemView.findViewById(R.id.link_title);
				mLinkImage = (ImageView) itemView.findViewById(R.id.link_image);
			} else if (viewType == LAYOUT_TYPE_COMMENT) {
				mctv = (McCommentTextView) itemView.findViewById(R.id.mc_comment_tv);
			}
		}
	}

	/**
	 * Callbacks for user actions on the post and its comments; positions given to the comment
	 * callbacks are indexes into the comment list.
	 */
	public interface ItemClickListener {
		void OnClickLike(int LikeType);
		void DeleteClick();
		void goToUserInfo(String user_id, String nick_name, String avatar);
		void longClickComment(String content , String user_id,String comment_id, int position);

		void singleClickComment(PostCommentBean commentBean, int position);

	}

}
