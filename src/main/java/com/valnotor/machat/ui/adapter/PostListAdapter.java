/*
 * Shows a scrolling list of social posts and turns taps on each row into screen launches or
 * listener calls. The constructor reads the login id and works out two image widths from the
 * screen width, and binding uses them to size pictures. onBindViewHolder fills one recycled row
 * from one PostListItemBean: author, time, text, one kind of media, like and comment counts, the
 * praise line and up to the listed comments. Likes, deletes and comment taps go to an
 * ItemClickListener set from outside or to a CommentPartClickListener passed in. update swaps the
 * backing list and tells the RecyclerView what to redraw.
 */
package com.valnotor.machat.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.andview.refreshview.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.pinyin.CharacterParser;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.server.widget.SelectableRoundedImageView;
import com.valnotor.machat.ui.activity.PostDetailActivity;
import com.valnotor.machat.ui.activity.SealWebActivity;
import com.valnotor.machat.ui.activity.ShowPhotoActivity;
import com.valnotor.machat.ui.activity.UserDetailActivity;
import com.valnotor.machat.ui.activity.VideoPlayActivity;
import com.valnotor.machat.ui.widget.custom.CollapsibleTextView;
import com.valnotor.machat.ui.widget.custom.McCommentTextView;
import com.valnotor.machat.utils.DensityUtils;
import com.valnotor.machat.utils.TimeUtils;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.model.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows come only from item_post_list. The base adapter asks for the count through
 * getAdapterItemCount, and every bind reads postItems by the given position.
 */
public class PostListAdapter extends BaseRecyclerAdapter<PostListAdapter.RecyclerViewHolder> {

    /**
     * Receives deletes, likes and comment taps from every row; it stays null until setLikeListener
     * is called.
     */
    private ItemClickListener itemClickListener;
    /**
     * Pixel edge for a lone picture or video frame, set once in the constructor and used by
     * setViewSize.
     */
    private int OnceWidth;
    /**
     * Pixel width of one cell in the multi-picture grid, handed to CommentPicGvAdapter.
     */
    private int MoreWidth;


    /**
     * The callbacks let the screen that owns the list do the network work and data changes, while
     * the adapter only updates views.
     */
    public interface ItemClickListener {
        /**
         * Called only after the user confirms the delete dialog, with the row's bind-time
         * position.
         */
        void DeleteClick(int position);

        /**
         * status is TYPE_LIKE or TYPE_UNLIKE, chosen from the post's praise flag at the moment of
         * the tap.
         */
        void LikeClick(int position, String postId, int status);

        void singleClickComment(PostListItemBean.TopTenCommentBean itemBean, String postId, int currentPosition);

        /**
         * For a tap on the post body, only content is set: the ids are null and position is 0. For
         * a comment, all five values are filled.
         */
        void longClickComment(String content, String loginuserId, String commentID, String postID, int position);
    }

    private Context context;
    private List<PostListItemBean> postItems;
    private SharedPreferences sp;
    private String loginUserId;
    /**
     * The like and unlike status values handed to LikeClick.
     */
    private final int TYPE_LIKE = 0;
    private final int TYPE_UNLIKE = 1;
    /**
     * May be null. The comment-count tap checks it first, and it is also handed to the praise line
     * and to each comment view.
     */
    private McCommentTextView.CommentPartClickListener callback;


    public PostListAdapter(Context context, List<PostListItemBean> postItems) {
        // The login id is read once, in the constructor below, so the delete button check uses
        // the id as it was when the adapter was created; the image sizes are worked out there too.
        this(context, postItems, null);
    }

    /**
     * context must be an Activity, because the screen width is read through its window manager. A
     * plain Context makes the cast fail and the constructor throw.
     */
    public PostListAdapter(Context context, List<PostListItemBean> postItems, McCommentTextView.CommentPartClickListener callback) {
        this.context = context;
        this.postItems = postItems;
        this.callback = callback;
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // If the key is missing the id is empty, so no post's delete button is shown unless a post
        // has an empty user id.
        loginUserId = sp.getString("loginid", "");
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // The single-image edge is two thirds of what is left after a 76 dp margin. If 76 dp came
        // to 228 px on a 1080 px screen, OnceWidth = (1080 - 228) * 2 / 3 = 568.
        OnceWidth = (width - DensityUtils.dp2px(context, 76)) * 2 / 3;
        // Three grid cells share what is left after 100 dp. If that were 300 px on a 1080 px
        // screen, each cell would be (1080 - 300) / 3 = 260 px.
        MoreWidth = (width - DensityUtils.dp2px(context, 100)) / 3;
    }

    /**
     * Every callback in ItemClickListener goes through this one listener, not only likes. A like
     * tap calls it directly, so set it before the list can be tapped.
     */
    public void setLikeListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * With isItem false the holder looks up no child views, so all its view fields stay null.
     */
    @Override
    public RecyclerViewHolder getViewHolder(View view) {
        return new RecyclerViewHolder(view, 0, false);
    }

    /**
     * Every row uses the same layout whatever viewType is, and the holder is built with isItem
     * true so all child views are found.
     */
    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_list, parent, false);
        return new RecyclerViewHolder(v, viewType, true);
    }

    /**
     * Each media view, the comment area and the delete button are reset on every bind. A recycled
     * holder would otherwise keep the previous post's state. Listeners capture the bind-time
     * position and bean.
     */
    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, final int position, boolean isItem) {
        // Any exception anywhere in the bind is caught and logged at the end. The row then stays
        // as far as it got, and the list keeps scrolling.
        try {
            final PostListItemBean postItemBean = postItems.get(position);

            // Name and avatar have their own try, so a failure here still lets time, text and
            // media be bound.
            try {
                String name = postItemBean.getDisplay_name();
                if (TextUtils.isEmpty(name)) {
                    name = postItemBean.getNick_name();
                }
                holder.mNameTv.setText(name);

                String portrait = postItemBean.getAvatar();
                if (TextUtils.isEmpty(portrait)) {
                    // With no avatar URL, a default avatar is generated from the shown name and
                    // the user id.
                    portrait = RongGenerate.generateDefaultAvatar(name, postItemBean.getUser_id());
                }
                ImageLoader.getInstance().displayImage(portrait, holder.mAvatarIv, App.getOptions());
            } catch (Exception e) {
                e.printStackTrace();
            }
            String sendTime = TimeUtils.getTimeStringForUnix(context, postItemBean.getCreate_time());
            holder.mTimeTv.setText(sendTime);

            // The plain content view is always hidden; text is shown only in the collapsible view.
            holder.mContentTv.setVisibility(View.GONE);
            holder.mCollTv.setText(TextUtils.isEmpty(postItemBean.getContent()) ? "" : postItemBean.getContent());
            if (TextUtils.isEmpty(postItemBean.getContent())) {
                holder.mCollTv.setVisibility(View.GONE);
            } else {
                holder.mCollTv.setVisibility(View.VISIBLE);
                // A long press on the body passes the text only. The listener gets null ids and
                // position 0, which tells it apart from a comment long press.
                holder.mCollTv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.longClickComment(postItemBean.getContent().toString(), null, null, null, 0);
                        }
                        return true;
                    }
                });
                holder.mCollTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, PostDetailActivity.class);
                        intent.putExtra("PostID", postItemBean.get_id());
                        context.startActivity(intent);
                    }
                });
            }

            // Hide all four media containers first, so only the branch that matches this post
            // turns its views back on.
            holder.player_video.setVisibility(View.GONE);
            holder.mFPostIv.setVisibility(View.GONE);
            holder.mPostLink.setVisibility(View.GONE);
            holder.gv.setVisibility(View.GONE);

            // Link post or Video post
            if (postItemBean.getPost_type() == 2 && postItemBean.getLink() != null) {
                holder.mPostLink.setVisibility(View.VISIBLE);
                holder.mLinkTitle.setText(postItemBean.getLink().getTitle());

                RequestOptions requestOptions = new RequestOptions();
                // If the link preview image fails to load, Glide shows the default rich-content
                // drawable instead.
                requestOptions.error(R.drawable.rc_ic_def_rich_content);

                Glide.with(context)
                    .load(postItemBean.getLink().getImg())
                    .apply(requestOptions)
                    .into(holder.mLinkImage);

                holder.mPostLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SealWebActivity.class);
                        intent.putExtra("url", postItemBean.getLink().getUrl());
                        context.startActivity(intent);
                    }
                }); // end of setOnClickListener
            }
            else if (postItemBean.getPost_type() == 1 && postItemBean.getVideo() != null) {
                // A video post shows its first frame in the single-image frame, sized like a
                // picture, with the play icon on top. The tap on mPostIv then opens the player.
                setViewSize(holder.mFPostIv, postItemBean.getVideo().getFirst_frame());
                ImageLoader.getInstance().displayImage(postItemBean.getVideo().getFirst_frame().getUrl(), holder.mPostIv, App.getOptions());
                holder.gv.setVisibility(View.GONE);
                holder.mPostIv.setVisibility(View.VISIBLE);
                holder.player_video.setVisibility(View.VISIBLE);
                holder.mFPostIv.setVisibility(View.VISIBLE);
            }
            else {
                // Several images go into the grid, a single image is sized into the frame
                final List<PostListItemBean.PictureInfoBean> listPics = postItemBean.getPicture_infos();

                // With no picture list, the older single picture_info field is used. It is shown
                // only when it has a non-empty URL.
                if (listPics == null || listPics.size() == 0) {
                    if (postItemBean.getPicture_info() != null) {
                        if (!(TextUtils.isEmpty(postItemBean.getPicture_info().getUrl()))) {
                            setViewSize(holder.mFPostIv, postItemBean.getPicture_info());
                            ImageLoader.getInstance().displayImage(postItemBean.getPicture_info().getUrl(), holder.mPostIv, App.getOptions());
                            holder.mPostIv.setVisibility(View.VISIBLE);
                            holder.mFPostIv.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.mPostIv.setVisibility(View.GONE);
                        }
                    }
                    else {
                        holder.mPostIv.setVisibility(View.GONE);
                    }

                    holder.gv.setVisibility(View.GONE);
                }
                else {
                    // A one-item list is shown like a lone picture, not as a one-cell grid.
                    if (listPics.size() == 1) {
                        setViewSize(holder.mFPostIv, listPics.get(0));
                        ImageLoader.getInstance().displayImage(listPics.get(0).getUrl(), holder.mPostIv, App.getOptions());
                        holder.gv.setVisibility(View.GONE);
                        holder.mPostIv.setVisibility(View.VISIBLE);
                        holder.mFPostIv.setVisibility(View.VISIBLE);
                    }
                    else {
                        // For two or more pictures, a new grid adapter is built on each bind with
                        // the cell width MoreWidth.
                        CommentPicGvAdapter adapter = new CommentPicGvAdapter(context, listPics, MoreWidth);
                        holder.gv.setAdapter(adapter);
                        holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int picPosition, long id) {
                                try {
                                    Intent intent = new Intent(context, ShowPhotoActivity.class);
                                    List<String> showPicList = new ArrayList<>();

                                    // The grid tap sends every picture URL in order plus the
                                    // tapped index, so the viewer can page from that picture.
                                    for (PostListItemBean.PictureInfoBean itemPics : listPics) {
                                        showPicList.add(itemPics.getUrl());
                                    }

                                    // The cast works because ArrayList is Serializable, which lets
                                    // the list travel in the Intent.
                                    intent.putExtra("list_show_photo", (Serializable) showPicList);
                                    intent.putExtra("position", picPosition);
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    NLog.e(e);
                                }
                            }
                        });
                        holder.mPostIv.setVisibility(View.GONE);
                        holder.gv.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (!postItemBean.getPraise()) {
                holder.mLikeIv.setImageResource(R.drawable.icon_unlike);
            }
            else {
                holder.mLikeIv.setImageResource(R.drawable.icon_like);
            }

            // Counts below zero are shown as 0. The same guard is used for the comment count
            // below.
            if (postItemBean.getLike_count() >= 0) {
                holder.mLikeCountTv.setText("" + postItemBean.getLike_count());
            }
            else {
                holder.mLikeCountTv.setText("0");
            }

            if (postItemBean.getComment_count() >= 0) {
                holder.mCommentTv.setText("" + postItemBean.getComment_count());
            }
            else {
                holder.mCommentTv.setText("0");
            }

            List<PostListItemBean.TopTenPraiseBean> praiseBeans = postItemBean.getPraise_list();
            // Both the praise line and the divider are hidden first. The divider is shown only
            // when comments follow.
            holder.mItemPraiseName.setVisibility(View.GONE);
            holder.mLinePraise.setVisibility(View.GONE);

            if (praiseBeans != null && praiseBeans.size() > 0) {
                holder.mItemPraiseName.setVisibility(View.VISIBLE);
                holder.mItemPraiseName.setTextItemPraise(praiseBeans, callback);
            }

            List<PostListItemBean.TopTenCommentBean> topTenCommentBeanList = postItemBean.getTopTenComment();
            // Comments are built only when the post has an id and at least one entry in its
            // comment list. Otherwise the whole comment area is hidden.
            if (postItemBean.get_id() != null && topTenCommentBeanList != null && topTenCommentBeanList.size() > 0) {
                // Clear the comment views left from the previous bind of this recycled row before
                // adding new ones. The else branch only hides them, so they are cleared here on
                // the next bind that shows comments.
                holder.ll_comment.removeAllViews();
                holder.ll_comment.setVisibility(View.VISIBLE);
                holder.mLinePraise.setVisibility(View.VISIBLE);

                for (final PostListItemBean.TopTenCommentBean itemBean: topTenCommentBeanList) {
                    final McCommentTextView ctv = (McCommentTextView) LayoutInflater.from(context).inflate(
                            R.layout.tv_item_comment_post, holder.ll_comment, false);
                    // Each comment view gets the post id, the comment, the shared callback and the
                    // row position, so taps inside the text can name the post.
                    ctv.setTextComment(postItemBean.get_id(), itemBean, callback, position);
                    ctv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.singleClickComment(itemBean, postItemBean.get_id(), position);
                            }
                        }
                    });

                    ctv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (itemClickListener != null) {
                                // A long press on a comment sends its text, author id and comment
                                // id plus the post id and row position.
                                itemClickListener.longClickComment(itemBean.getComment_content().toString()
                                    , itemBean.getComment_create_user_id(), itemBean.get_id()
                                    , postItemBean.get_id(), position);
                            }
                            return true;
                        }
                    });
                    holder.ll_comment.addView(ctv);
                }


                // The "see all" link appears only when the post's total comment count is above 10.
                // It is added after the listed comments and opens the post detail screen.
                if (postItemBean.getComment_count() > 10) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0,
                            DensityUtils.dp2px(context, 10),
                            0,
                            DensityUtils.dp2px(context, 10));
                    TextView allTv = new TextView(context);
                    allTv.setText(context.getResources().getString(R.string.see_all));
                    allTv.setTextColor(Color.parseColor("#3C82AA"));
                    allTv.setTextSize(16);
                    allTv.setGravity(Gravity.CENTER);
                    allTv.setLayoutParams(layoutParams);
                    holder.ll_comment.addView(allTv);
                    allTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, PostDetailActivity.class);
                            intent.putExtra("PostID", postItemBean.get_id());
                            context.startActivity(intent);
                        }
                    });
                }
            }
            else {
                // Hiding without removing the children is enough, because the branch above clears
                // them before reuse.
                holder.ll_comment.setVisibility(View.GONE);
            }

            holder.mAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserDetailActivity.class);
                    // A known friend is passed as is. For anyone else, a Friend is built from the
                    // post's user id, nickname and avatar, using the generated default avatar when
                    // the URL is empty.
                    Friend friend = SealUserInfoManager.getInstance().getFriendByID(postItemBean.getUser_id());

                    if (friend == null) {
                        UserInfo userInfo = new UserInfo(postItemBean.getUser_id(),
                            postItemBean.getNick_name(),
                            Uri.parse(TextUtils.isEmpty(postItemBean.getAvatar()) ?
                                RongGenerate.generateDefaultAvatar(postItemBean.getNick_name(), postItemBean.getUser_id()) : postItemBean.getAvatar()));
                        friend = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
                    }

                    intent.putExtra("friend", friend);
                    context.startActivity(intent);
                }
            });

            // A tap anywhere else on the row opens the post detail screen with the post id.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PostDetailActivity.class);
                    intent.putExtra("PostID", postItemBean.get_id());
                    context.startActivity(intent);
                }
            });

            // comment clicker callback
            holder.mCommentTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comment count acts as a button only when a callback was given and the
                    // post has an id.
                    if (callback != null && !TextUtils.isEmpty(postItemBean.get_id())) {
                        callback.onCommentPartClickListener(postItemBean.get_id(), 2, null, position);
                    }
                }
            });

            holder.mPostIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only video (type 1) and picture (type 0) posts react. Any other type ignores
                    // the tap.
                    if (postItemBean.getPost_type() == 1) {
                        Intent intent = new Intent(context, VideoPlayActivity.class);
                        intent.putExtra("show_video", postItemBean.getVideo());
                        context.startActivity(intent);
                    }
                    else if (postItemBean.getPost_type() == 0) {
                        Intent intent = new Intent(context, ShowPhotoActivity.class);
                        // The picture shown is opened: the one of a one-item picture list, else
                        // the single picture field.
                        List<PostListItemBean.PictureInfoBean> pics = postItemBean.getPicture_infos();
                        intent.putExtra("show_photo", (pics != null && pics.size() == 1 ? pics.get(0) : postItemBean.getPicture_info()).getUrl());
                        context.startActivity(intent);
                    }
                }
            });

            holder.mLikeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon and count are changed at once from the bean's state at the time of
                    // the tap, and the bean itself is not changed here. With praise false and
                    // like_count 4, the view shows 5 and LikeClick gets TYPE_LIKE.
                    if (!postItemBean.getPraise()) {
                        holder.mLikeIv.setImageResource(R.drawable.icon_like);
                        holder.mLikeCountTv.setText("" + (postItemBean.getLike_count() + 1));
                        itemClickListener.LikeClick(position, postItemBean.get_id(), TYPE_LIKE); // like (+1)
                    } else {
                        itemClickListener.LikeClick(position, postItemBean.get_id(), TYPE_UNLIKE); // unlike (-1)
                        holder.mLikeIv.setImageResource(R.drawable.icon_unlike);

                        // An unlike never shows a count below zero: from 0 the text stays "0".
                        if (postItemBean.getLike_count() >= 1) {
                            holder.mLikeCountTv.setText("" + (postItemBean.getLike_count()-1));
                        }
                        else {
                            holder.mLikeCountTv.setText("0");
                        }
                    }
                }
            });

            // The delete button shows only on the logged-in user's own posts, using the id read in
            // the constructor. The click handler is attached either way.
            if (loginUserId.equals(postItemBean.getUser_id())) {
                holder.mDeleteTv.setVisibility(View.VISIBLE);
            }
            else {
                holder.mDeleteTv.setVisibility(View.GONE);
            }

            holder.mDeleteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion waits for the yes/no dialog. Only executeEvent acts; the edit and
                    // password hooks of the shared dialog callback do nothing here.
                    DialogWithYesOrNoUtils.getInstance().showDialog(context,
                        context.getResources().getString(R.string.confirm_delete_post),
                        new DialogWithYesOrNoUtils.DialogCallBack() {
                            @Override
                            public void executeEvent() {
                                if (itemClickListener != null) {
                                    itemClickListener.DeleteClick(position);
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
        } catch (Exception e) {
            // Errors are logged at debug level with an empty tag, so a half-bound row leaves only
            // this log line.
            NLog.d("", "PostListAdapter onBindViewHolder" + e.toString());
        }
    }

    /**
     * Fits the picture's longer side to OnceWidth and scales the other side to keep the shape. The
     * frame v is resized, not the ImageView inside it.
     */
    private void setViewSize(View v, PostListItemBean.PictureInfoBean itemPic) {
        try {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            int w = itemPic.getWidth();
            int h = itemPic.getHeight();

            // A zero size or a square picture gets a full square. With OnceWidth 568, a 0 x 0
            // picture becomes 568 x 568.
            if (w == 0 || h == 0 || w == h) {
                params.width = OnceWidth;
                params.height = OnceWidth;
            }
            else {
                // Landscape example with OnceWidth 568: 1200 x 800 gives scal = 1200 / 568 ≈
                // 2.113, so the height is (int)(800 / 2.113) = 378 and the frame is 568 x 378.
                if (w > h) {
                    float scal = w*1.0f/OnceWidth;
                    params.width = OnceWidth;
                    params.height = (int)(h/scal);
                }
                else {
                    // Portrait example: 600 x 900 gives scal = 900 / 568 ≈ 1.585, so the width is
                    // (int)(600 / 1.585) = 378 and the frame is 378 x 568.
                    float scal = h*1.0f/OnceWidth;
                    params.width = (int)(w/scal);
                    params.height = OnceWidth;
                }
            }
            v.setLayoutParams(params);
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    /**
     * update adapter by startPostion
     *
     * @param list
     * @param startPosition
     */
    public void update(List<PostListItemBean> list, int startPosition) {
        // An empty or null list resets to a new empty list with a full refresh. startPosition 0
        // means the list was replaced, so everything is redrawn.
        try {
            if (list == null || list.size() == 0) {
                postItems = new ArrayList<>();
                notifyDataSetChanged();
            }
            else if (startPosition == 0) { // update
                this.postItems = list;
                notifyDataSetChanged();
            }
            else {
                // In all other cases the new list is kept, but only the item at startPosition + 1
                // is told to redraw.
                this.postItems = list;

                try {
                    notifyItemChanged(startPosition + 1);
                } catch (Exception e) {
                    NLog.e(e);
                }
            }
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    /**
     * The count comes from postItems, which update always keeps non-null. The list given to the
     * constructor must not be null either.
     */
    @Override
    public int getAdapterItemCount() {
        return postItems.size();
    }

    /**
     * Holds the child views of one row so binding need not search the layout again.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private SelectableRoundedImageView mAvatarIv;
        private TextView mNameTv;
        private TextView mTimeTv;
        private TextView mContentTv;
        private ImageView mPostIv;
        private ImageView player_video;
        private TextView mLikeCountTv;
        private ImageView mLikeIv;

        private TextView mCommentTv;
        private CollapsibleTextView mCollTv;
        private TextView mDeleteTv;
        private LinearLayout ll_comment;
        private McCommentTextView mItemPraiseName;
        private View mLinePraise;
        private GridView gv;
        private FrameLayout mFPostIv;

        private LinearLayout mPostLink;
        private TextView mLinkTitle;
        private ImageView mLinkImage;

        public RecyclerViewHolder(View v, int viewType, boolean isItem) {
            super(v);

            // Views are looked up only for real rows. Other holders keep every field null.
            if (isItem) {
                mAvatarIv = (SelectableRoundedImageView) v.findViewById(R.id.avatar_iv);
                mNameTv = (TextView) v.findViewById(R.id.name_tv);
                mTimeTv = (TextView) v.findViewById(R.id.time_tv);

                mContentTv = (TextView) v.findViewById(R.id.content_tv);
                mPostIv = (ImageView) v.findViewById(R.id.post_iv);
                player_video = (ImageView) v.findViewById(R.id.player_video);

                mLikeCountTv = (TextView) v.findViewById(R.id.like_count_tv);
                mLikeIv = (ImageView) v.findViewById(R.id.like_iv);
                mCommentTv = (TextView) v.findViewById(R.id.comment_tv);
                mCollTv = (CollapsibleTextView) v.findViewById(R.id.collapsible_content_tv);
                mDeleteTv = (TextView) v.findViewById(R.id.delete_tv);

                ll_comment = (LinearLayout) v.findViewById(R.id.ll_comment);
                mItemPraiseName = (McCommentTextView) v.findViewById(R.id.item_praise_name);
                mLinePraise = (View) v.findViewById(R.id.line_praise);
                gv = (GridView) v.findViewById(R.id.gv_pic);
                mFPostIv =(FrameLayout) v.findViewById(R.id.f_post_iv);

                mPostLink = (LinearLayout) v.findViewById(R.id.post_link);
                mLinkTitle = (TextView) v.findViewById(R.id.link_title);
                mLinkImage = (ImageView) v.findViewById(R.id.link_image);
            }
        }
    }

    float miniRate = 0.8f;  // 最小缩放比例
    float maxRate = 1.25f; // 最大放大比例

    /**
     * Sets a ListView's height to the sum of all its items plus dividers, so it can sit inside
     * another scrolling view without scrolling itself.
     */
    public void measureListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;

            // Items are measured at most as wide as the screen minus 72 dp. A height spec of 0 is
            // an UNSPECIFIED spec, so each item takes its natural height.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Utils.getScreenWidth(context)- DensityUtils.dp2px(context, 72), View.MeasureSpec.AT_MOST);
            //遍历所有childView并测量
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Each item is built fresh with no view to reuse, so measuring costs one inflate
                // per item.
                View listItem = listAdapter.getView(i, null, listView);
                //测量多少宽高
                listItem.measure(widthSpec,0);
                //累加高度
                int itemHeight = listItem.getMeasuredHeight();
                totalHeight += itemHeight;
            }
            //listView.getDividerHeight()获取子项间分隔符的高度
            //params.height,参数值将用于设置ListView组件的布局高度
            int historyHeight = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            // Example: three items of 100, 120 and 80 px with a 2 px divider give 300 + 2 × 2 =
            // 304 px.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = historyHeight;
            listView.setLayoutParams(params); //设置其布局高度
        }
    }
}
