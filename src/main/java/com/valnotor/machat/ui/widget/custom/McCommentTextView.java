/*
 * Renders a post's comment lines and its praise line as rich text, making user names bold,
 * coloured and tappable. Each setter builds a spannable string, attaches one ClickPacketSpan per
 * name, installs LinkMovementMethod so those spans receive taps, and logs any exception instead of
 * throwing. ClickPacketSpan holds the data for its name and, on tap, routes to
 * CommentPartClickListener for list items and praise, or to CommentDetialClickListener for the
 * detail view, choosing by its type and infoType fields.
 */
package com.valnotor.machat.ui.widget.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import com.valnotor.machat.R;
import com.valnotor.machat.model.post.PostCommentBean;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.utils.NLog;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 朋友圈 点赞 + 评论 item
 */

public class McCommentTextView extends AppCompatTextView {
    // 用户回调
    public CommentPartClickListener callback;

    public McCommentTextView(Context context) {
        super(context);
    }

    public McCommentTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public McCommentTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 评论 item：整段文字 + 用户名单击监听
     */
    public void setTextComment(String post_id, PostListItemBean.TopTenCommentBean itemBean, CommentPartClickListener callback, int position) {
        // Builds "creator：content" when there is no reply target, otherwise
        // "creator回复target：content", marking the creator with infoType 1 and the target with
        // infoType 3. The creator name and content are trimmed but the reply name is not, so
        // offsets match the exact text; a null creator name or content throws here and leaves the
        // previous text on screen.
        try {
            String create_name = itemBean.getComment_create_nick_name().trim();
            String reply_user_id = itemBean.getComment_reply_user_id();
            String reply_nick_name = itemBean.getComment_reply_nick_name();
            String content = itemBean.getComment_content().trim();
            if (TextUtils.isEmpty(reply_user_id)) {
                SpannableString tSS = new SpannableString(create_name + "：" + content);
                tSS.setSpan(new ClickPacketSpan(callback, 1, itemBean, post_id, position), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new StyleSpan(Typeface.BOLD), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new ForegroundColorSpan(Color.parseColor("#3C82AA")), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   // 改变特定文字颜色
                setText(tSS);
            } else {
                SpannableString tSS = new SpannableString(create_name + "回复" + reply_nick_name + "：" + content);
                tSS.setSpan(new ClickPacketSpan(callback, 1, itemBean, post_id, position), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new StyleSpan(Typeface.BOLD), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new ForegroundColorSpan(Color.parseColor("#3C82AA")), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   // 改变特定文字颜色
                // The 2 skips the two reply characters after the creator name; e.g. creator "Ann"
                // and target "Bo" give "Ann回复Bo：hi", so the target span covers 5 to 7.
                int startIndex = create_name.length() + 2;
                int endIndex = startIndex + reply_nick_name.length();
                tSS.setSpan(new ClickPacketSpan(callback, 3, itemBean, post_id, position), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new ForegroundColorSpan(Color.parseColor("#3C82AA")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   // 改变特定文字颜色
                setText(tSS);
            }
            // 设置可触摸
            setMovementMethod(LinkMovementMethod.getInstance());
            // Without LinkMovementMethod above, the spans would draw but ignore taps; the
            // transparent highlight stops a pressed name getting a selection background.
            setHighlightColor(Color.TRANSPARENT);
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    /**
     * 评论详情 item：整段文字 + 用户名单击监听
     */
    public void setTextCommentDetail(String post_id, PostCommentBean itemBean, CommentDetialClickListener callback, int position) {
        // Same layout and offsets as setTextComment, but spans use the detail constructor so taps
        // reach CommentDetialClickListener, and the reply target is marked with infoType 2 instead
        // of 3.
        try {
            String create_name = itemBean.getComment_create_nick_name().trim();
            String reply_user_id = itemBean.getComment_reply_user_id();
            String reply_nick_name = itemBean.getComment_reply_nick_name();
            String content = itemBean.getComment_content().trim();
            if (TextUtils.isEmpty(reply_user_id)) {
                SpannableString tSS = new SpannableString(create_name + "：" + content);
                tSS.setSpan(new ClickPacketSpan(callback, 1, itemBean, post_id, position), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new StyleSpan(Typeface.BOLD), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new ForegroundColorSpan(Color.parseColor("#3C82AA")), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   // 改变特定文字颜色
                setText(tSS);
            } else {
                SpannableString tSS = new SpannableString(create_name + "回复" + reply_nick_name + "：" + content);
                tSS.setSpan(new ClickPacketSpan(callback, 1, itemBean, post_id, position), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new StyleSpan(Typeface.BOLD), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new ForegroundColorSpan(Color.parseColor("#3C82AA")), 0, create_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   // 改变特定文字颜色
                int startIndex = create_name.length() + 2;
                int endIndex = startIndex + reply_nick_name.length();
                tSS.setSpan(new ClickPacketSpan(callback, 2, itemBean, post_id, position), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new ForegroundColorSpan(Color.parseColor("#3C82AA")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   // 改变特定文字颜色
                setText(tSS);
            }
            // 设置可触摸
            setMovementMethod(LinkMovementMethod.getInstance());
            setHighlightColor(Color.TRANSPARENT);
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    /**
     * 点赞-用户列表
     *
     * @param praise
     * @param callback
     */
    public void setTextItemPraise(List<PostListItemBean.TopTenPraiseBean> praise, CommentPartClickListener callback) {
        // Produces an icon followed by the praising users' names separated by full-width commas,
        // each name a span reporting its user id and name. An empty list leaves just the icon and
        // a space; a null list or name throws and is logged, leaving the text unchanged.
        try {
            int len = praise.size();
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // 顶头空出图标位置
            int startIndex = 2;
            // Two spaces reserve index 0 for the icon and index 1 as a gap, which is why the first
            // name starts at 2.
            ssb.append("  ");
            for (int j = 0; j < len; j++) {
                PostListItemBean.TopTenPraiseBean praiseBean = praise.get(j);
                String nick_name = praiseBean.getNick_name();
                if (j != len - 1) {
                    ssb.append(nick_name + "，");
                } else {
                    ssb.append(nick_name);
                }
                // Uses the name length alone so the trailing comma stays outside the span.
                int endIndex = startIndex + nick_name.length();
                ssb.setSpan(new ClickPacketSpan(callback, praiseBean.getUser_id(), nick_name), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3C82AA")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   // 改变特定文字颜色
                // Jumping to the builder's length skips the comma just added; e.g. names "Al" and
                // "Bea" give "  Al，Bea" with spans 2 to 4 and 5 to 8.
                startIndex = ssb.length();
            }

            ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.icon_unlike);
            // Covers only the first reserved space, so the icon replaces that character and the
            // second space stays as padding.
            ssb.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            setText(ssb);
            // 设置可触摸
            setMovementMethod(LinkMovementMethod.getInstance());
            setHighlightColor(Color.TRANSPARENT);
        } catch (Exception e) {
            NLog.e(e);
        }
    }

    /**
     * 用于高亮字符监听点击事件
     */
    static class ClickPacketSpan extends ClickableSpan {
        private WeakReference<Context> reference;
        /**
         * Which part was tapped: 1 for the comment creator, 3 or 2 for the reply target in the
         * list or detail view, and 4 for a praise name.
         */
        private int infoType;
        private PostListItemBean.TopTenCommentBean itemBean;
        // 查看详情时使用
        private PostCommentBean postCommentBean;
        private String PostID;
        private int position;
        // 评论回调
        private CommentPartClickListener callback;
        private CommentDetialClickListener detailCallback;
        // 特殊，点赞点击
        private String userId;
        private String nick_name;
        // 评论回调类型
        private int type = 1;

        /**
         * The only constructor that sets type to 2, which makes onClick use detailCallback and
         * ignore callback.
         */
        public ClickPacketSpan(CommentDetialClickListener callback, int infoType, PostCommentBean postCommentBean, String PostID, int position) {
            this.detailCallback = callback;
            this.infoType = infoType;
            this.postCommentBean = postCommentBean;
            this.PostID = PostID;
            this.position = position;
            this.type = 2;
        }

        /**
         * type keeps its default of 1, so taps go to callback's onCommentPartClickListener.
         */
        public ClickPacketSpan(CommentPartClickListener callback, int infoType, PostListItemBean.TopTenCommentBean itemBean, String PostID, int position) {
            this.callback = callback;
            this.infoType = infoType;
            this.itemBean = itemBean;
            this.PostID = PostID;
            this.position = position;
        }

        // 点赞点击
        public ClickPacketSpan(CommentPartClickListener callback, String userId, String nick_name) {
            // infoType 4 makes onClick call onPraiseUser; post id and position stay unset.
            this.callback = callback;
            this.infoType = 4;
            this.userId = userId;
            this.nick_name = nick_name;
        }

        /**
         * Sets a fixed link colour on the paint and drops the underline ClickableSpan draws by
         * default.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            try {
                ds.setColor(Color.parseColor("#483d8b")); // 更改颜色
                ds.setUnderlineText(false); // 是否带下滑线
            } catch (Exception e) {
                NLog.e(e);
            }
        }

        /**
         * Dispatches first on type, then on infoType; a null callback for the chosen route makes
         * the tap do nothing.
         */
        @Override
        public void onClick(View widget) {
            if (type == 2) {
                if (detailCallback != null) {
                    detailCallback.onCommentDetialClickListener(PostID, infoType, postCommentBean, position);
                }
            } else {
                if (callback != null) {
                    if (infoType == 4) {
                        // 点赞
                        callback.onPraiseUser(userId, nick_name);
                    } else {
                        callback.onCommentPartClickListener(PostID, infoType, itemBean, position);
                    }
                }
            }
        }
    }

    /**
     * onCommentPartClickListener receives infoType 1 or 3 with the tapped comment; onPraiseUser
     * receives the user behind a praise name.
     */
    public interface CommentPartClickListener {
        void onCommentPartClickListener(String postId, int infoType, PostListItemBean.TopTenCommentBean itemBean, int position);

        void onPraiseUser(String userId, String nickName);
    }

    /**
     * Receives infoType 1 or 2 with the tapped detail comment.
     */
    public interface CommentDetialClickListener {
        void onCommentDetialClickListener(String postId, int infoType, PostCommentBean itemBean, int position);
    }

}
