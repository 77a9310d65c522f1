/*
 * Binds a list of posts into RecyclerView rows for a profile feed: author name and avatar, time,
 * collapsible text, and one media block chosen by post type, along with like, comment and delete
 * controls. Two image sizes are worked out once from the screen width in the constructor and later
 * used for single images and grid cells. Every bind first hides all media containers and then
 * shows only the one the post needs, because holders are recycled between posts. Like and delete
 * actions are passed to the listener set through setLikeListener, while name, text, image, comment
 * and avatar taps open the matching activities directly.
 */
package com.valnotor.machat.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.pinyin.CharacterParser;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.ui.activity.PostDetailActivity;
import com.valnotor.machat.ui.activity.SealWebActivity;
import com.valnotor.machat.ui.activity.ShowPhotoActivity;
import com.valnotor.machat.ui.activity.UserDetailActivity;
import com.valnotor.machat.ui.activity.VideoPlayActivity;
import com.valnotor.machat.ui.widget.custom.CollapsibleTextView;
import com.valnotor.machat.utils.DensityUtils;
import com.valnotor.machat.utils.TimeUtils;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.model.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows are built by onCreateViewHolder and filled by onBindViewHolder; getAdapterItemCount reports
 * the size of the post list.
 */
public class ProfilePostAdapter extends BaseRecyclerAdapter<ProfilePostAdapter.RecyclerViewHolder> {

    /**
     * Passed to LikeClick when a post that was not liked is tapped.
     */
    private final int TYPE_LIKE = 0;

    /**
     * Passed to LikeClick when a liked post is tapped.
     */
    private final int TYPE_UNLIKE = 1;

    private List<PostListItemBean> postItems;

    /**
     * Set through setLikeListener; the delete and long-press paths check it for null before
     * calling it.
     */
    private ItemClickListener itemClickListener;

    private Context context;

    //读取配置数据
    private SharedPreferences sp;
    //记录当前登录的用户ID
    private String loginUserId;

    /**
     * Side length in pixels used for a single picture or a video frame; setViewSize fits the
     * longer side of the image to this value.
     */
    private int OnceWidth;

    /**
     * Cell width in pixels handed to the grid adapter when a post has two or more pictures.
     */
    private int MoreWidth;

    float miniRate = 0.8f;

    float maxRate = 1.25f;

    /**
     * The context is cast to Activity to read the display metrics, so this adapter must be built
     * with an Activity.
     */
    public ProfilePostAdapter(Context context, List<PostListItemBean> postItems){
        this.context= context;
        this.postItems = postItems;
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        loginUserId = sp.getString("loginid", "");

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // For example, with a 1080 px wide screen and 76dp equal to 228 px, (1080 − 228) × 2 / 3 =
        // 568 px.
        OnceWidth = (width - DensityUtils.dp2px(context,76))*2/3;
        // With the same screen and 100dp equal to 300 px, (1080 − 300) / 3 = 260 px for each grid
        // cell.
        MoreWidth =   (width - DensityUtils.dp2px(context,100))/3;
    }

    public void setLikeListener(ItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    /**
     * 自定义ViewHolder类
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {

        private ImageView mAvatarIv;

        private TextView mNameTv;

        private LinearLayout mPostLink;
        private ImageView mLinkImage;
        private TextView mLinkTitle;

        private TextView mTimeTv;

        private TextView mContentTv;

        private CollapsibleTextView mCollTv;

        private GridView gv;

        private ImageView mPostIv;

        private FrameLayout mFPostIv;

        private ImageView player_video;

        private TextView mCommentTv;

        private ImageView mLikeIv;

        private TextView mLikeCountTv;

        private TextView mDeleteTv;

        /**
         * Child views are looked up only when isItem is true; otherwise every field stays null.
         * viewType is not used here.
         */
        public RecyclerViewHolder(View v, int viewType, boolean isItem) {
            super(v);
            if(isItem) {
                mAvatarIv = (ImageView) v.findViewById(R.id.avatar_iv);

                mNameTv = (TextView) v.findViewById(R.id.name_tv);

                mTimeTv = (TextView) v.findViewById(R.id.time_tv);
                mContentTv = (TextView) v.findViewById(R.id.content_tv);
                mPostIv = (ImageView) v.findViewById(R.id.post_iv);
                mLikeCountTv = (TextView) v.findViewById(R.id.like_count_tv);
                mLikeIv = (ImageView) v.findViewById(R.id.like_iv);
                mCommentTv = (TextView) v.findViewById(R.id.comment_tv);
                mCollTv = (CollapsibleTextView)v.findViewById(R.id.collapsible_content_tv);
                mDeleteTv = (TextView) v.findViewById(R.id.delete_tv);
                gv = (GridView)v.findViewById(R.id.gv_pic);
                mFPostIv = (FrameLayout) itemView.findViewById(R.id.f_post_iv);
                player_video = (ImageView)itemView.findViewById(R.id.player_video);
                mPostLink = (LinearLayout)v.findViewById(R.id.post_link);
                mLinkTitle = (TextView)v.findViewById(R.id.link_title);
                mLinkImage = (ImageView)itemView.findViewById(R.id.link_image);
            }
        }
    }

    /**
     * 获取ViewHolder对象
     */
    @Override
    public RecyclerViewHolder getViewHolder(View view) {
        // Used by the base adapter for views that are not post rows, so no child views are looked
        // up.
        return new RecyclerViewHolder(view, TYPE_LIKE, false);
    }

    /**
     * 创建ViewHolder对象
     */
    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // 创建正常布局
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_post, parent, false);
        // Every holder built here is a full post row, so all child views are resolved.
        return new RecyclerViewHolder(v, viewType, true);
    }

    /**
     * 绑定ViewHolder对象
     */
    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, final int position, boolean isItem) {
        try {
            final PostListItemBean postItemBean = postItems.get(position);

            // A failure while filling the name or avatar is printed, and binding carries on with
            // the rest of the row.
            try {
//        创建头部的展示信息
                String name = postItemBean.getDisplay_name();
                // The display name is preferred, and the nick name is used when it is null or
                // empty.
                if (TextUtils.isEmpty(name)) {
                    name = postItemBean.getNick_name();
                }
                holder.mNameTv.setText(name);
                String portrait = postItemBean.getAvatar();
                // With no avatar URL, a generated default avatar from the name and user id is used
                // instead.
                if (TextUtils.isEmpty(portrait)) {
                    portrait = RongGenerate.generateDefaultAvatar(name, postItemBean.getUser_id());
                }
                ImageLoader.getInstance().displayImage(portrait, holder.mAvatarIv, App.getOptions());
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.mTimeTv.setText(TimeUtils.getTimeStringForUnix(context, postItemBean.getCreate_time()));
            // The plain content view stays hidden, and the post text is shown only through the
            // collapsible view.
            holder.mContentTv.setVisibility(View.GONE);
            holder.mCollTv.setText(TextUtils.isEmpty(postItemBean.getContent()) ? "" : postItemBean.getContent());
            if (TextUtils.isEmpty(postItemBean.getContent()) ) {
                holder.mCollTv.setVisibility(View.GONE);
            } else {
                holder.mCollTv.setVisibility(View.VISIBLE);
                // The long press hands the view and its text to the listener, and returning true
                // uses up the event so the click below does not also fire.
                holder.mCollTv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.longClickComment(holder.mCollTv, postItemBean.getContent().toString());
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
//                    先判定是否为分享链接类型
            holder.player_video.setVisibility(View.GONE);
            // Hiding all four media views first stops a recycled holder from still showing a link
            // card, video or grid from a post it showed earlier.
            holder.mFPostIv.setVisibility(View.GONE);
            holder.mPostLink.setVisibility(View.GONE);
            holder.gv.setVisibility(View.GONE);
            // A type 2 post shows the link card only when a link object is present; otherwise it
            // falls through to the picture branches.
            if (postItemBean.getPost_type() == 2 && postItemBean.getLink() != null) {
                holder.mPostLink.setVisibility(View.VISIBLE);
                holder.mLinkTitle.setText(postItemBean.getLink().getTitle());

                // If the link image fails to load, Glide shows the default rich-content drawable.
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.error(R.drawable.rc_ic_def_rich_content);
                Glide.with(context).load(postItemBean.getLink().getImg()).apply(requestOptions).into(holder.mLinkImage);

                holder.mPostLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SealWebActivity.class);
                        intent.putExtra("url", postItemBean.getLink().getUrl());
                        context.startActivity(intent);
                    }
                });
            }
//            再判定是否为视频类型
            else if (postItemBean.getPost_type() == 1 && postItemBean.getVideo() != null) {

                // The frame is sized from the first-frame picture's width and height, and the play
                // icon is shown on top of it.
                setViewSize(holder.mFPostIv, postItemBean.getVideo().getFirst_frame());

                ImageLoader.getInstance().displayImage(postItemBean.getVideo().getFirst_frame().getUrl(), holder.mPostIv, App.getOptions());
                holder.gv.setVisibility(View.GONE);
                holder.mPostIv.setVisibility(View.VISIBLE);
                holder.player_video.setVisibility(View.VISIBLE);
                holder.mFPostIv.setVisibility(View.VISIBLE);
            }
            else{
                // This branch is also reached by type 1 posts with no video and type 2 posts with
                // no link.
                final List<PostListItemBean.PictureInfoBean> listPics = postItemBean.getPicture_infos();
                // With no picture list, the single picture_info is used when it has a URL;
                // otherwise the image stays hidden and its frame stays hidden from the reset
                // above.
                if (listPics == null || listPics.size() == 0) {
                    if (postItemBean.getPicture_info() != null) {
                        if (!TextUtils.isEmpty(postItemBean.getPicture_info().getUrl())) {
                            setViewSize(holder.mFPostIv, postItemBean.getPicture_info());
                            ImageLoader.getInstance().displayImage(postItemBean.getPicture_info().getUrl(), holder.mPostIv, App.getOptions());
                            holder.mPostIv.setVisibility(View.VISIBLE);
                            holder.mFPostIv.setVisibility(View.VISIBLE);
                        } else {
                            holder.mPostIv.setVisibility(View.GONE);
                        }
                    } else {
                        holder.mPostIv.setVisibility(View.GONE);
                    }
                    holder.gv.setVisibility(View.GONE);
                }
                else if (listPics!=null && listPics.size()==1){
                    // A list with exactly one picture is shown like a single image and not as a
                    // one-cell grid.
                    setViewSize(holder.mFPostIv, listPics.get(0));
                    ImageLoader.getInstance().displayImage(listPics.get(0).getUrl(), holder.mPostIv, App.getOptions());
                    holder.gv.setVisibility(View.GONE);
                    holder.mPostIv.setVisibility(View.VISIBLE);
                    holder.mFPostIv.setVisibility(View.VISIBLE);
                }
                //            多张图片用网格展示
                else{
                    // A new grid adapter is made on every bind, with cells MoreWidth pixels wide.
                    CommentPicGvAdapter adapter = new CommentPicGvAdapter(context,listPics,MoreWidth);
                    holder.gv.setAdapter(adapter);
                    holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int picPosition, long id) {
                            try {
                                // All picture URLs are passed along with the tapped index, so the
                                // viewer opens on the picture that was tapped.
                                Intent intent = new Intent(context, ShowPhotoActivity.class);
                                List<String> showPicList = new ArrayList<>();
                                for (PostListItemBean.PictureInfoBean itemPics : listPics) {
                                    showPicList.add(itemPics.getUrl());
                                }
                                intent.putExtra("list_show_photo", (Serializable)showPicList);
                                intent.putExtra("position", picPosition);
                                context.startActivity(intent);
                            }
                            catch(Exception e){
                                NLog.e(e);
                            }
                        }
                    });
                    holder.mPostIv.setVisibility(View.GONE);
                    holder.gv.setVisibility(View.VISIBLE);
                }
            }
//                    点赞状态
            if (postItemBean.getPraise() == false) {
                // The icon matches the post's stored praise flag.
                holder.mLikeIv.setImageResource(R.drawable.icon_unlike);
            } else {
                holder.mLikeIv.setImageResource(R.drawable.icon_like);

            }
            // A negative like count is shown as "0".
            if (postItemBean.getLike_count() >= 0) {
                holder.mLikeCountTv.setText("" + postItemBean.getLike_count());
            } else {
                holder.mLikeCountTv.setText("0");
            }
            //                 评论
            if (postItemBean.getComment_count() >= 0) {
                // A negative comment count is shown as "0".
                holder.mCommentTv.setText("" + postItemBean.getComment_count());
            } else {
                holder.mCommentTv.setText("0");
            }

//           进入详情页面
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PostDetailActivity.class);
                    intent.putExtra("PostID", postItemBean.get_id());
                    context.startActivity(intent);
                }
            });

            // Tapping the comment count opens the detail page with NeedInputSHow set, unlike a tap
            // on the row.
            holder.mCommentTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PostDetailActivity.class);
                    intent.putExtra("PostID", postItemBean.get_id());
                    intent.putExtra("NeedInputSHow", true);
                    context.startActivity(intent);
                }
            });

            // Types other than 0 and 1 do nothing on tap.
            holder.mPostIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (postItemBean.getPost_type() == 1) {
                        Intent intent = new Intent(context, VideoPlayActivity.class);
                        intent.putExtra("show_video", postItemBean.getVideo());
                        context.startActivity(intent);
                    } else if (postItemBean.getPost_type() == 0) {
                        Intent intent = new Intent(context, ShowPhotoActivity.class);
                        // For type 0 the picture shown is opened: the one of a one-item picture
                        // list, else the single picture_info.
                        List<PostListItemBean.PictureInfoBean> pics = postItemBean.getPicture_infos();
                        intent.putExtra("show_photo", (pics != null && pics.size() == 1 ? pics.get(0) : postItemBean.getPicture_info()).getUrl());
                        context.startActivity(intent);
                    }
                }
            });


            // The icon and count change at once, while the post object itself is left as it is, so
            // each tap works from its stored praise flag and like count.
            holder.mLikeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (postItemBean.getPraise() == false) {
                        holder.mLikeIv.setImageResource(R.drawable.icon_like);

                        holder.mLikeCountTv.setText("" + (postItemBean.getLike_count() + 1));
                        // The listener gets the bound position, the post id and TYPE_LIKE; on this
                        // path it is called after the views are updated.
                        itemClickListener.LikeClick(position, postItemBean.get_id(), TYPE_LIKE);
                    } else {
                        // On the unlike path the listener is called before the views change.
                        itemClickListener.LikeClick(position, postItemBean.get_id(), TYPE_UNLIKE);
                        holder.mLikeIv.setImageResource(R.drawable.icon_unlike);
                        // The shown count never goes below zero: a stored count of 5 shows "4",
                        // and 0 shows "0".
                        if (postItemBean.getLike_count() >= 1) {
                            holder.mLikeCountTv.setText("" + (postItemBean.getLike_count() - 1));
                        } else {
                            holder.mLikeCountTv.setText("0");
                        }
                    }
                }
            });

            holder.mAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserDetailActivity.class);
                    // A cached friend record is used when one exists for the author's id;
                    // otherwise one is built from the nick name and avatar, with a generated
                    // default avatar when the avatar is empty.
                    Friend friend = SealUserInfoManager.getInstance().getFriendByID(postItemBean.getUser_id());
                    if (friend == null) {
                        UserInfo userInfo = new UserInfo(postItemBean.getUser_id(),
                                postItemBean.getNick_name(),
                                Uri.parse(TextUtils.isEmpty(postItemBean.getAvatar()) ? RongGenerate.generateDefaultAvatar(postItemBean.getNick_name(), postItemBean.getUser_id()) : postItemBean.getAvatar()));
                        friend = CharacterParser.getInstance().generateFriendFromUserInfo(userInfo);
                    }
                    intent.putExtra("friend", friend);
                    context.startActivity(intent);
                }
            });

            // The delete button shows only on posts whose author id equals the logged-in user id.
            if (loginUserId.equals(postItemBean.getUser_id())) {
                holder.mDeleteTv.setVisibility(View.VISIBLE);
            }
            else{
                holder.mDeleteTv.setVisibility(View.GONE);
            }

            holder.mDeleteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is deleted here; only confirming the dialog reaches the listener.
                    DialogWithYesOrNoUtils.getInstance().showDialog(context,
                            context.getResources().getString(R.string.confirm_delete_post),
                            new DialogWithYesOrNoUtils.DialogCallBack() {
                                @Override
                                public void executeEvent() {
                                    // DeleteClick gets the position captured when this row was
                                    // bound, and removing the item is left to the listener.
                                    if (itemClickListener!=null){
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
        }
        catch(Exception e){}
    }

    @Override
    public int getAdapterItemCount() {
        return postItems.size();
    }

    public interface ItemClickListener {

        /**
         * type is TYPE_LIKE (0) when the user liked the post and TYPE_UNLIKE (1) when they removed
         * a like.
         */
        void LikeClick(int position, String postid,int type);

        void longClickComment(View v, String content);

        void DeleteClick(int position);
    }

    /**
     * Changes the view's current layout params in place and then sets them again so the new size
     * is applied.
     */
    private void setViewSize(View v, PostListItemBean.PictureInfoBean itemPic){
        ViewGroup.LayoutParams params = v.getLayoutParams();
        int w = itemPic.getWidth();
        int h = itemPic.getHeight();
        // A zero width or height, or a square image, gives an OnceWidth × OnceWidth square.
        if (w==0 || h==0 ||w==h){
            params.width = OnceWidth;
            params.height = OnceWidth;
        }
        else{
            // For a wide image the width becomes OnceWidth and the height shrinks by the same
            // ratio: 1200 × 800 with OnceWidth 568 gives a scale of 1200 / 568 ≈ 2.113 and a
            // height of 800 / 2.113, truncated to 378.
            if (w>h){
                float scal = 1.0f *w/OnceWidth;
                params.width = OnceWidth;
                params.height = (int) (h/scal);
            }
            else{
                // For a tall image the height becomes OnceWidth instead: 600 × 900 gives a scale
                // of 900 / 568 ≈ 1.585 and a width truncated to 378.
                float scal = 1.0f*h/OnceWidth;
                params.width = (int) (w/scal);
                params.height = OnceWidth;
            }
        }
        v.setLayoutParams(params);
    }
}
