/*
 * Turns each app-server endpoint into one blocking Java method that names a path, an HTTP verb, a
 * response class and alternating name/value parameters, and hands them all to the private request
 * method. request URL-encodes the values, skips nulls, and puts them on the URL for GET or in a
 * form body for POST. It also adds the stored access token header and parses a 200 reply into the
 * given class with the shared Gson. Any other status or any I/O problem surfaces as HttpException.
 * Calls block until the server answers or a 15-second timeout hits, so they belong off the UI
 * thread, where Android rejects network access.
 */
package com.valnotor.machat.server;

import android.content.Context;

import com.google.gson.Gson;
import com.valnotor.machat.Config;
import com.valnotor.machat.model.LocationInfo;
import com.valnotor.machat.model.MusicData;
import com.valnotor.machat.model.base.BaseBean;
import com.valnotor.machat.model.imageselect.VideoUpload;
import com.valnotor.machat.model.notice.NoticeListBean;
import com.valnotor.machat.model.post.PostDetailBean;
import com.valnotor.machat.model.post.PostFastListBean;
import com.valnotor.machat.model.post.PostListBean;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.AddCommentResponse;
import com.valnotor.machat.server.response.AddFriendMessageResponse;
import com.valnotor.machat.server.response.AddGroupMemberResponse;
import com.valnotor.machat.server.response.CreatePostResponse;
import com.valnotor.machat.server.response.FriendInvitationResponse;
import com.valnotor.machat.server.response.GetGroupMemberResponse;
import com.valnotor.machat.server.response.GetGroupResponse;
import com.valnotor.machat.server.response.GetTokenResponse;
import com.valnotor.machat.server.response.GetUserInfoByIdResponse;
import com.valnotor.machat.server.response.HandleAskResponse;
import com.valnotor.machat.server.response.LoginResponse;
import com.valnotor.machat.server.response.MergeMusicResponse;
import com.valnotor.machat.server.response.QiNiuTokenResponse;
import com.valnotor.machat.server.response.ResetPasswordResponse;
import com.valnotor.machat.server.response.SearchUserResponse;
import com.valnotor.machat.server.response.SendCodeResponse;
import com.valnotor.machat.server.response.SyncContactsResponse;
import com.valnotor.machat.server.response.WaitAddFriendsResponse;
import com.valnotor.machat.server.response.XinFuActiveCardResponse;
import com.valnotor.machat.server.response.XinFuBalanceResponse;
import com.valnotor.machat.server.response.XinFuBindCheckResponse;
import com.valnotor.machat.server.response.XinFuBindSmsResponse;
import com.valnotor.machat.server.response.XinFuCardBalanceResponse;
import com.valnotor.machat.server.response.XinFuCardResponse;
import com.valnotor.machat.server.response.XinFuChargeResponse;
import com.valnotor.machat.server.response.XinFuGetMchResponse;
import com.valnotor.machat.server.response.XinFuGetRedInfoResponse;
import com.valnotor.machat.server.response.XinFuGetWalletInfoResponse;
import com.valnotor.machat.server.response.XinFuJsapiPayResponse;
import com.valnotor.machat.server.response.XinFuJsapiQueryOrderResponse;
import com.valnotor.machat.server.response.XinFuPassSetResponse;
import com.valnotor.machat.server.response.XinFuRedGroupOpenResponse;
import com.valnotor.machat.server.response.XinFuRedSingleOpenResponse;
import com.valnotor.machat.server.response.XinFuRedSinglePayResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.response.XinFuUnBindResponse;
import com.valnotor.machat.utils.PreferenceHelper;
import com.valnotor.machat.utils.UpdateApp.VersionEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * App 服务器的接口。每个方法都是同步请求，要在子线程（doInBackground）里调用。
 */
public class SealAction {

    /** 请求头：登录后服务器给的 access_token */
    public static final String TOKEN_HEADER = "access_token";

    /**
     * Milliseconds, applied separately to connecting and to each wait for response data.
     */
    private static final int TIMEOUT = 15000;

    private Context mContext;
    /**
     * One Gson instance serves both for encoding nested objects into form values and for decoding
     * replies.
     */
    private Gson gson = new Gson();

    public SealAction(Context context) {
        this.mContext = context;
    }

    /**
     * 登录
     *
     * @param type        登录方式："3" 用上次登录得到的 machat_token，其他为手机号 + 密码
     * @param phone       手机号
     * @param password    密码（type 3 时为空）
     * @param code        验证码（目前都传空）
     * @param machatToken 上次登录得到的 machat_token（type 3 用）
     */
    public LoginResponse login2(String type, String phone, String password, String code, String machatToken) throws HttpException {
        // Any null argument is dropped. For a type "3" login a null password is simply not sent,
        // while an empty one goes out as password=.
        return request("POST", "user/login", LoginResponse.class,
                "type", type, "phone", phone, "password", password, "code", code, "machat_token", machatToken);
    }

    /**
     * 根据用户 id 获取用户信息
     */
    public GetUserInfoByIdResponse getUserInfoById2(String userId) throws HttpException {
        // A GET, so the id travels URL-encoded in the query as query_uid.
        return request("GET", "user/info", GetUserInfoByIdResponse.class, "query_uid", userId);
    }

    /**
     * 给当前用户重新获取融云 token
     */
    public GetTokenResponse getToken2() throws HttpException {
        // No parameters: the POST carries an empty form body and identifies the user only by the
        // access_token header.
        return request("POST", "user/get_token", GetTokenResponse.class);
    }

    /**
     * 服务器上最新的 App 版本
     */
    public VersionEntity getNewVersion() throws HttpException {
        // Parses straight into VersionEntity rather than a BaseBean subclass, so the reply's top
        // level must match that class.
        return request("GET", "app/version", VersionEntity.class);
    }

    /**
     * 发送短信验证码
     *
     * @param region 国家码，如 "86"
     * @param phone  手机号
     * @param type   用途，"2" 为找回密码
     */
    public SendCodeResponse sendCode(String region, String phone, String type) throws HttpException {
        // All three are plain strings sent as form fields, so numeric codes keep any leading
        // zeros.
        return request("POST", "user/send_code", SendCodeResponse.class,
                "region", region, "phone", phone, "type", type);
    }

    /**
     * 用短信验证码重设密码
     *
     * @param sessionId sendCode 返回的 sessionId
     */
    public ResetPasswordResponse resetPassword(String phone, String code, String sessionId, String password) throws HttpException {
        // sessionId must be the one from the sendCode reply for the same phone; this method only
        // forwards it.
        return request("POST", "user/reset_password", ResetPasswordResponse.class,
                "phone", phone, "code", code, "sessionId", sessionId, "password", password);
    }

    /**
     * 按手机号查找用户
     */
    public SearchUserResponse searchUserByPhoneNumber(String phone) throws HttpException {
        // Sent as a query value, so a leading + in an international number is encoded as %2B
        // rather than read as a space.
        return request("GET", "user/search", SearchUserResponse.class, "phone", phone);
    }

    /**
     * 发送好友邀请
     *
     * @param friendId 对方用户 id
     * @param message  附言，可以为 null
     */
    public FriendInvitationResponse sendFriendInvitation2(String friendId, String message) throws HttpException {
        // A null message leaves msg out entirely, while an empty string sends msg=.
        return request("POST", "friend/invite", FriendInvitationResponse.class,
                "friend_id", friendId, "msg", message);
    }

    /**
     * 待添加好友列表（通讯录里的用户和已发出的邀请）
     */
    public WaitAddFriendsResponse getWaitAddFriendList() throws HttpException {
        // An empty GET; the list depends only on the access_token header.
        return request("GET", "friend/wait_list", WaitAddFriendsResponse.class);
    }

    /**
     * 上传通讯录
     *
     * @param contactsJson ContactEntity 列表的 JSON（name、phone）
     */
    public SyncContactsResponse syncContacts(String contactsJson) throws HttpException {
        // The whole contact list travels as one percent-encoded form value, so a large address
        // book makes a large POST body.
        return request("POST", "friend/sync_contacts", SyncContactsResponse.class, "contacts", contactsJson);
    }

    /**
     * 好友消息（别人发来的邀请、对方同意了的我的邀请）
     *
     * @param type "0" 全部
     */
    public AddFriendMessageResponse getAddFriendMessage(String type) throws HttpException {
        // The type string is forwarded unchanged; "0" asks for every kind.
        return request("GET", "friend/messages", AddFriendMessageResponse.class, "type", type);
    }

    /**
     * 处理好友邀请
     *
     * @param msgId  邀请 id
     * @param status "1" 同意，"2" 拒绝（删除）
     */
    public HandleAskResponse handleAddFriend(String msgId, String status) throws HttpException {
        // Status is a string, so pass "1" or "2" exactly; the value is forwarded without checks.
        return request("POST", "friend/handle", HandleAskResponse.class, "msg_id", msgId, "status", status);
    }

    /**
     * 删除好友，双方都不再是好友
     */
    public BaseBean deleteFriend(String friendId) throws HttpException {
        // The reply is parsed only as the base status bean.
        return request("POST", "friend/delete", BaseBean.class, "friend_id", friendId);
    }

    /**
     * 扫描群二维码后申请加入群
     *
     * @param groupId   群 id
     * @param inviterId 分享二维码的群成员 id
     */
    public AddGroupMemberResponse applyGroup(String groupId, String inviterId) throws HttpException {
        return request("POST", "group/apply", AddGroupMemberResponse.class, "group_id", groupId, "inviter_id", inviterId);
    }

    /**
     * 群信息
     */
    public GetGroupResponse getGroups2(String groupId) throws HttpException {
        return request("GET", "group/info", GetGroupResponse.class, "group_id", groupId);
    }

    /**
     * 群成员，分页
     *
     * @param size 每页个数
     * @param page 页码，从 1 开始
     */
    public GetGroupMemberResponse getGroupMember2(String groupId, int size, int page) throws HttpException {
        // The ints are turned into strings: size 20 and page 2 give size=20&page=2 after group_id
        // on the URL.
        return request("GET", "group/members", GetGroupMemberResponse.class,
                "group_id", groupId, "size", String.valueOf(size), "page", String.valueOf(page));
    }

    /**
     * 群组相关的默认会话：当前用户所在的群
     */
    public BaseBean getDefaultConversation() throws HttpException {
        return request("GET", "user/default_conversation", BaseBean.class);
    }

    /**
     * 七牛上传用的 token 和文件域名
     */
    public QiNiuTokenResponse getQiNiuToken() throws HttpException {
        return request("GET", "qiniu/token", QiNiuTokenResponse.class);
    }

    /**
     * 发布动态
     *
     * @param imageUrl 第一张图（视频为首帧）的地址
     * @param imgs     图片列表，已是 ImageUpload 列表的 JSON
     * @param postType 0 图文，1 视频，2 链接
     * @param isPublic 1 公开
     */
    public CreatePostResponse createPost2(String userId, int width, int height, String content, String imageUrl,
                                          String imgs, VideoUpload video, int postType, int isPublic,
                                          PostListItemBean.LinkBean link, MusicData music, LocationInfo location) throws HttpException {
        // Nested objects become JSON strings through Gson before encoding, and any null one is
        // left out, so a text post with no video, link, music or location sends at most the eight
        // plain fields. The ints are always sent, so a width or height of 0 still goes out, and
        // imgs must already be JSON.
        return request("POST", "post/create", CreatePostResponse.class,
                "user_id", userId, "width", String.valueOf(width), "height", String.valueOf(height),
                "content", content, "image_url", imageUrl, "imgs", imgs,
                "video", video == null ? null : gson.toJson(video),
                "post_type", String.valueOf(postType), "is_public", String.valueOf(isPublic),
                "link", link == null ? null : gson.toJson(link),
                "music", music == null ? null : gson.toJson(music),
                "location", location == null ? null : gson.toJson(location));
    }

    /**
     * 动态列表，lastId 之后的一页
     *
     * @param lastId 上一页最后一条的 id，空为第一页
     * @param userId 空为好友动态，否则为该用户的动态
     */
    public PostListBean getPostList(String lastId, String userId) throws HttpException {
        // A null lastId or userId is left off the URL; an empty string is sent as last_id=
        // instead.
        return request("GET", "post/list", PostListBean.class, "last_id", lastId, "user_id", userId);
    }

    /**
     * 发现（公开动态）列表
     */
    public PostListBean getDiscoveryList(String lastId) throws HttpException {
        return request("GET", "post/discovery", PostListBean.class, "last_id", lastId);
    }

    /**
     * 视频动态列表
     *
     * @param type      1 公开视频
     * @param lastId    游标动态 id
     * @param isForward 1 取比 lastId 新的，0 取比 lastId 旧的
     */
    public PostListBean getVideoPostList(int type, String lastId, int isForward) throws HttpException {
        // type and isForward are ints converted to text, while lastId may be null to leave it out.
        return request("GET", "post/video_list", PostListBean.class,
                "type", String.valueOf(type), "last_id", lastId, "is_forward", String.valueOf(isForward));
    }

    /**
     * 发现页顶部的视频
     */
    public PostListBean getPublicHeadVideo() throws HttpException {
        return request("GET", "post/head_video", PostListBean.class);
    }

    /**
     * 每个用户的视频动态
     *
     * @param uids 用户 id 列表
     */
    public PostFastListBean getUserFastList(List<String> uids, String userId) throws HttpException {
        // uids is serialized by Gson to a JSON array such as ["a","b"] and sent as one form value.
        return request("POST", "post/user_fast_list", PostFastListBean.class,
                "uids", gson.toJson(uids), "user_id", userId);
    }

    /**
     * 用同一首歌的动态
     */
    public PostListBean sampSoundPost(int type, long songId, String lastId) throws HttpException {
        // songId is a long turned into decimal text, so ids beyond int range pass intact.
        return request("GET", "post/same_sound", PostListBean.class,
                "type", String.valueOf(type), "song_id", String.valueOf(songId), "last_id", lastId);
    }

    /**
     * 动态详情和一页评论
     *
     * @param lastCommentId 上一页最后一条评论的 id，空为第一页
     * @param count         每页评论数
     */
    public PostDetailBean postDetail(String postId, String userId, String lastCommentId, String count) throws HttpException {
        // count is already a string and is forwarded as is; a null lastCommentId asks for the
        // first page.
        return request("GET", "post/detail", PostDetailBean.class,
                "post_id", postId, "user_id", userId, "last_comment_id", lastCommentId, "count", count);
    }

    /**
     * 点赞
     *
     * @param type 0 点赞，1 取消
     */
    public BaseBean getAddPraise(String postId, int type) throws HttpException {
        // Despite the get prefix this is a POST; type 0 sends type=0.
        return request("POST", "post/praise", BaseBean.class, "post_id", postId, "type", String.valueOf(type));
    }

    /**
     * 评论
     *
     * @param replyUserId 回复的用户 id，空为直接评论
     */
    public AddCommentResponse addPostComment(String replyUserId, String postId, String content) throws HttpException {
        // A null replyUserId drops reply_user_id and so makes a plain comment. content is encoded,
        // so emoji and & survive in the body.
        return request("POST", "post/comment", AddCommentResponse.class,
                "reply_user_id", replyUserId, "post_id", postId, "content", content);
    }

    /**
     * 删除评论
     */
    public BaseBean deleteComment(String userId, String postId, String commentId) throws HttpException {
        return request("POST", "post/delete_comment", BaseBean.class,
                "user_id", userId, "post_id", postId, "comment_id", commentId);
    }

    /**
     * 删除动态
     */
    public BaseBean deletePost(String postId) throws HttpException {
        return request("POST", "post/delete", BaseBean.class, "post_id", postId);
    }

    /**
     * 设置动态页封面
     */
    public BaseBean setPostCover(String imageUrl) throws HttpException {
        return request("POST", "post/set_cover", BaseBean.class, "image_url", imageUrl);
    }

    /**
     * 通知列表
     *
     * @param type 0 全部，1 新通知
     */
    public NoticeListBean getNotificationList(String userId, String lastId, int type) throws HttpException {
        // Paged by lastId like the post lists; type is an int, so it is always sent.
        return request("GET", "notice/list", NoticeListBean.class,
                "user_id", userId, "last_id", lastId, "type", String.valueOf(type));
    }

    /**
     * 更新一条通知的状态
     *
     * @param status 2 删除
     */
    public BaseBean updateNotice(String userId, String noticeId, int status) throws HttpException {
        return request("POST", "notice/update", BaseBean.class,
                "user_id", userId, "notice_id", noticeId, "status", String.valueOf(status));
    }

    /**
     * 清空通知
     *
     * @param status 2 删除
     * @param newId  最新一条通知的 id，它及更早的通知被清空
     */
    public BaseBean clearNotice(String userId, int status, String newId) throws HttpException {
        return request("POST", "notice/clear", BaseBean.class,
                "user_id", userId, "status", String.valueOf(status), "new_id", newId);
    }

    /**
     * 合拍用的歌曲列表
     */
    public MergeMusicResponse mergeMusic() throws HttpException {
        return request("GET", "music/list", MergeMusicResponse.class);
    }

    // ------------------------------------------------------------------ 钱包（金额单位为分）

    /**
     * 钱包 token
     *
     * @param machatId 融云用户 id
     */
    public XinFuTokenResponse getXinFuToken(String machatId) throws HttpException {
        // The wallet token obtained here is what every later wallet call passes back as the token
        // form field, separate from the access_token header.
        return request("POST", "wallet/getToken", XinFuTokenResponse.class, "machat_id", machatId);
    }

    /**
     * 已绑定的卡
     */
    public XinFuCardResponse getCards(String token) throws HttpException {
        return request("POST", "wallet/getCards", XinFuCardResponse.class, "token", token);
    }

    /**
     * 钱包余额和是否设置了支付密码
     */
    public XinFuGetWalletInfoResponse getWalletInfo(String token) throws HttpException {
        // Every wallet call is a POST, even the reads, so the token stays in the body.
        return request("POST", "wallet/getWalletInfo", XinFuGetWalletInfoResponse.class, "token", token);
    }

    /**
     * 钱包余额
     */
    public XinFuBalanceResponse getWalletBalance(String token) throws HttpException {
        return request("POST", "wallet/getWalletBalance", XinFuBalanceResponse.class, "token", token);
    }

    /**
     * 卡余额
     */
    public XinFuCardBalanceResponse getCardBalance(String token, String cardNo) throws HttpException {
        return request("POST", "wallet/getCardBalance", XinFuCardBalanceResponse.class, "token", token, "card_no", cardNo);
    }

    /**
     * 解绑卡
     */
    public XinFuUnBindResponse unBindCard(String token, String cardNo) throws HttpException {
        return request("POST", "wallet/unBindCard", XinFuUnBindResponse.class, "token", token, "card_no", cardNo);
    }

    /**
     * 绑卡：给卡预留的手机号发短信验证码
     */
    public XinFuBindSmsResponse bindSmsCode(String phone, String cardNo) throws HttpException {
        // No token here: the card's phone and number alone start binding, and bindCard completes
        // it with the SMS code.
        return request("POST", "wallet/bindSmsCode", XinFuBindSmsResponse.class, "phone", phone, "card_no", cardNo);
    }

    /**
     * 绑卡：校验短信验证码
     */
    public XinFuBindCheckResponse bindCard(String phone, String cardNo, String smsCode) throws HttpException {
        return request("POST", "wallet/bindCard", XinFuBindCheckResponse.class,
                "phone", phone, "card_no", cardNo, "sms_code", smsCode);
    }

    /**
     * 用卡号和卡密激活（绑定）卡
     */
    public XinFuActiveCardResponse activeCard(String cardNo, String cardPass, String token) throws HttpException {
        return request("POST", "wallet/activeCard", XinFuActiveCardResponse.class,
                "card_no", cardNo, "card_pass", cardPass, "token", token);
    }

    /**
     * 设置支付密码
     *
     * @param payPassword 支付密码的 MD5
     */
    public XinFuPassSetResponse setPayPassword(String token, String payPassword) throws HttpException {
        // This method sends payPassword exactly as given and hashes nothing itself.
        return request("POST", "wallet/setPayPassword", XinFuPassSetResponse.class,
                "token", token, "pay_password", payPassword);
    }

    /**
     * 从卡向钱包充值
     */
    public XinFuChargeResponse chargeWallet(String token, String cardNo, String fee, String payPassword) throws HttpException {
        // fee is a string in cents, so "150" requests 1.50; it goes in the POST body with the
        // password, never in the URL.
        return request("POST", "wallet/chargeWallet", XinFuChargeResponse.class,
                "token", token, "card_no", cardNo, "fee", fee, "pay_password", payPassword);
    }

    /**
     * 扫码向商户付款
     */
    public XinFuJsapiPayResponse scanPay(String token, String cardNo, String mchid, String fee, String payPassword) throws HttpException {
        return request("POST", "wallet/scanPay", XinFuJsapiPayResponse.class,
                "token", token, "card_no", cardNo, "mchid", mchid, "fee", fee, "pay_password", payPassword);
    }

    /**
     * 商户信息
     */
    public XinFuGetMchResponse getMch(String token, String mchid) throws HttpException {
        return request("POST", "wallet/getMch", XinFuGetMchResponse.class, "token", token, "mchid", mchid);
    }

    /**
     * 网页支付：查询订单
     */
    public XinFuJsapiQueryOrderResponse jsapiQueryOrder(String token, String transactionId, String appid) throws HttpException {
        return request("POST", "wallet/jsapiQueryOrder", XinFuJsapiQueryOrderResponse.class,
                "token", token, "transaction_id", transactionId, "appid", appid);
    }

    /**
     * 网页支付：付款
     *
     * @param payType 0 余额，1 卡
     */
    public XinFuJsapiPayResponse jsapiPay(String token, String appid, String transactionId, String fee, String payType,
                                          String cardNo, String payPassword) throws HttpException {
        // For balance payments cardNo can be null and is then omitted from the body.
        return request("POST", "wallet/jsapiPay", XinFuJsapiPayResponse.class,
                "token", token, "appid", appid, "transaction_id", transactionId, "fee", fee,
                "pay_type", payType, "card_no", cardNo, "pay_password", payPassword);
    }

    /**
     * 发单人红包
     *
     * @param payType 0 余额，1 卡
     */
    public XinFuRedSinglePayResponse paySingleRedPackage(String token, String fee, String payType, String cardNo,
                                                         String targetId, String summary, String nickName,
                                                         String headimg, String payPassword) throws HttpException {
        // nickName and headimg are sent along with the payment; each null argument is omitted.
        return request("POST", "wallet/paySingleRedPackage", XinFuRedSinglePayResponse.class,
                "token", token, "fee", fee, "pay_type", payType, "card_no", cardNo, "target_id", targetId,
                "summary", summary, "nick_name", nickName, "headimg", headimg, "pay_password", payPassword);
    }

    /**
     * 发群红包
     *
     * @param packType 0 普通（每个 unitFee），1 拼手气
     */
    public XinFuRedSinglePayResponse payGroupRedPackage(String token, String totalFee, String packType, String packNum,
                                                        String unitFee, String payType, String cardNo, String groupId,
                                                        String summary, String nickName, String headimg,
                                                        String payPassword) throws HttpException {
        // For example, total_fee "1000" with pack_num "5" and pack type 0 pairs with a unit_fee of
        // "200". This method sends the figures as given and checks none of them.
        return request("POST", "wallet/payGroupRedPackage", XinFuRedSinglePayResponse.class,
                "token", token, "total_fee", totalFee, "pack_type", packType, "pack_num", packNum,
                "unit_fee", unitFee, "pay_type", payType, "card_no", cardNo, "group_id", groupId,
                "summary", summary, "nick_name", nickName, "headimg", headimg, "pay_password", payPassword);
    }

    /**
     * 领单人红包
     */
    public XinFuRedSingleOpenResponse openSingleRedPackage(String token, String transactionId, String nickName,
                                                           String headimg) throws HttpException {
        return request("POST", "wallet/openSingleRedPackage", XinFuRedSingleOpenResponse.class,
                "token", token, "transaction_id", transactionId, "nick_name", nickName, "headimg", headimg);
    }

    /**
     * 领群红包
     */
    public XinFuRedGroupOpenResponse openGroupRedPackage(String token, String transactionId, String nickName,
                                                         String headimg, String groupId) throws HttpException {
        // Same fields as openSingleRedPackage, plus group_id.
        return request("POST", "wallet/openGroupRedPackage", XinFuRedGroupOpenResponse.class,
                "token", token, "transaction_id", transactionId, "nick_name", nickName, "headimg", headimg,
                "group_id", groupId);
    }

    /**
     * 红包详情和领取记录
     */
    public XinFuGetRedInfoResponse getRedPackageInfo(String token, String transactionId) throws HttpException {
        return request("POST", "wallet/getRedPackageInfo", XinFuGetRedInfoResponse.class,
                "token", token, "transaction_id", transactionId);
    }

    /**
     * 发请求并把返回的 JSON 解析成 cls。GET 的参数放在 URL 上，POST 的参数以表单提交；值为 null 的参数不发送。
     *
     * @param params 参数名、参数值交替
     */
    private <T> T request(String method, String path, Class<T> cls, String... params) throws HttpException {
        // Built once and then used either as the URL query for GET or as the form body for POST.
        StringBuilder query = new StringBuilder();
        try {
            // Stops at the last complete pair, so an odd trailing name is ignored: ("a","1","b")
            // yields only a=1.
            for (int i = 0; i + 1 < params.length; i += 2) {
                // A null value skips the whole pair, so the server sees no such parameter; an
                // empty string is still sent as "name=".
                if (params[i + 1] == null) {
                    continue;
                }
                // The '&' goes only between kept pairs, so ("a",null,"b","2") gives "b=2" with no
                // stray separator.
                if (query.length() > 0) {
                    query.append('&');
                }
                // Only the value is encoded, so names must already be URL-safe. Form encoding
                // turns a space into '+' and "a&b" into "a%26b".
                query.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        } catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }

        // path is appended with no separator, so the base URL must supply the trailing slash.
        String url = Config.getServerUrl() + path;
        if ("GET".equals(method) && query.length() > 0) {
            // Example: a GET to user/info with query_uid "a b" becomes base +
            // "user/info?query_uid=a+b". Other verbs never get a query string.
            url = url + "?" + query;
        }

        HttpURLConnection conn = null;
        try {
            // A fresh connection is opened for each call; no connection state is shared between
            // requests.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            // Attached to every request, including login and sendCode.
            conn.setRequestProperty(TOKEN_HEADER, PreferenceHelper.getToken());
            if ("POST".equals(method)) {
                // The query is already percent-encoded ASCII, so the UTF-8 bytes equal its
                // characters.
                byte[] body = query.toString().getBytes("UTF-8");
                // setDoOutput must precede getOutputStream. A POST with no parameters still writes
                // an empty body.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The stream is closed before getResponseCode, which completes the send and reads
                // the status line.
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            // Only 200 is accepted, so 201 or 204 also throw, with a message such as "HTTP 500
            // post/list".
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpException("HTTP " + status + " " + path);
            }
            // Reads the whole reply into memory 4096 bytes at a time before parsing.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            // Decodes the bytes as UTF-8, then Gson maps JSON keys onto the fields of cls by name.
            return gson.fromJson(bytes.toString("UTF-8"), cls);
        } catch (IOException e) {
            // Timeouts, connection failures and read errors are all rewrapped, so callers catch
            // one exception type.
            throw new HttpException(e.getMessage(), e);
        } finally {
            if (conn != null) {
                // Runs whether the call returned or threw, so each connection is released.
                conn.disconnect();
            }
        }
    }
}
