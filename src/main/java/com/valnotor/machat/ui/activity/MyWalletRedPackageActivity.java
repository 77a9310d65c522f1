/*
 * Shows a red packet's details and, when the intent asks for it, opens the packet first. onCreate
 * reads the packet and the opener from the intent and the current login from the "config"
 * preferences, then issues one request code. doInBackground maps each code to an action call that
 * uses the shared token in xinfu_toke, and onSuccess renders the reply or reacts to it. A
 * successful open asks for the packet info to refresh the screen and sends a directional
 * opened-notice message into the chat. Any reply whose code is ±1003 or ±1004 queues its own
 * request code in retry_requests and fetches a new token; the token reply stores that token,
 * reissues the queued codes and empties the queue.
 */
package com.valnotor.machat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnotor.machat.MyImageView;
import com.valnotor.machat.R;
import com.valnotor.machat.model.RedBaoData;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuGetRedInfoResponse;
import com.valnotor.machat.server.response.XinFuRedGroupOpenResponse;
import com.valnotor.machat.server.response.XinFuRedSingleOpenResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.adapter.MyWalletRedBaoAdapter;
import com.valnotor.machat.utils.extend.JrmfRedPacketOpenedMessage;
import com.velnetor.rplib.widget.ActionBarView;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的红包页面
 */
public class MyWalletRedPackageActivity extends BaseActivity {


    /**
     * Intent extras describe the packet and the opener; SharedPreferences supply the logged-in
     * user's id, portrait and nickname, with "" when a key is absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletred_package);
        setHeadVisibility(View.GONE);
        Intent intent = getIntent();
        targetId = intent.getStringExtra("targetId");
        send_type = intent.getIntExtra("send_type", 0);
        is_open = intent.getIntExtra("is_open", 0);
        bribery_id = intent.getStringExtra("bribery_id");
        sender_user_id = intent.getStringExtra("sender_user_id");
        send_name = intent.getStringExtra("send_name");

        UserID = intent.getStringExtra("UserID");
        UserName = intent.getStringExtra("UserName");
        UserHeader = intent.getStringExtra("UserHeadUrl");
        // has_left is only ever set here, so sendOpenedMessage always receives 1 and writes "0"
        // into the notice.
        has_left = 1;
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        user_portrait = sp.getString("loginPortrait", "");
        user_name = sp.getString("loginnickname", "");

        // The adapter is bound to this same list object, so later replies refill it in place
        // rather than replacing it.
        redBaoList = new ArrayList<>();
        redBaoAdapter = new MyWalletRedBaoAdapter(this, redBaoList);
        list_view_bao = (ListView) findViewById(R.id.lv_detail);
        list_view_bao.setAdapter(redBaoAdapter);
        actionbar = (ActionBarView) findViewById(R.id.actionbar);
        actionbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Header views are filled only by a successful GET_RED_PACKAGE_INFO reply.
        iv_avatar = (MyImageView) findViewById(R.id.iv_avatar);
        rp_desc = (TextView) findViewById(R.id.tv_rp_desc);
        look_rp_history = (TextView) findViewById(R.id.tv_look_rp_history);
        look_rp_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyWalletRedPackageActivity.this, MyWalletRedLogActivity.class);
                intent.putExtra("targetId", targetId);
                intent.putExtra("user_id", user_id);
                startActivity(intent);
            }
        });
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_bless = (TextView) findViewById(R.id.tv_bless);
        tv_rec_amount = (TextView) findViewById(R.id.tv_rec_amount);


        // The token is loaded before the first request because doInBackground passes xinfu_toke to
        // every packet call.
        xinfu_toke = comGetTokenData(user_id);

        // is_open 1 opens the packet first, picking a single-chat open for send_type 1 and a group
        // open for any other value; otherwise only the info is fetched.
        if (is_open == 1) {
            if (send_type == 1) {
                request(OPEN_SINGLE_RED_PACKAGE, true);
            } else {
                request(OPEN_GROUP_RED_PACKAGE, true);
            }
        } else {
            request(GET_RED_PACKAGE_INFO, true);
        }

    }

    /**
     * 发送自定义消息
     *
     * @param packetId   红包id
     * @param sendID     发红包人的用户Id
     * @param sendNickName 发红包人的昵称
     * @param isGetDone 是否领取完成
     */
    private void sendOpenedMessage(String targid, Conversation.ConversationType type, final String packetId, final String sendID, final String sendNickName, final int isGetDone) {
        // The opened flag is the reverse of isGetDone: 0 gives "1" and any other value gives "0",
        // so the value 1 from has_left becomes "0".
        JrmfRedPacketOpenedMessage message = JrmfRedPacketOpenedMessage.obtain(sendID, sendNickName, UserID, packetId,
                isGetDone == 0 ? "1" : "0", UserName);

        if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
            // The notice goes to the conversation targid but, through the user-id array, is shown
            // only to the opener (UserID) and the sender (sendID).
            RongIM.getInstance().sendDirectionalMessage(type, targid, message,

                    new String[]{UserID, sendID}
                    //1、指定向发送方和接受方展示这条小灰条消息2、不指定则向所有人展示这条消息
                    , "您收到了一条消息", null,
                    new IRongCallback.ISendMessageCallback() {
                        @Override
                        public void onAttached(Message message) {

                        }

                        @Override
                        public void onSuccess(Message message) {

                        }

                        @Override
                        public void onError(Message message, RongIMClient.ErrorCode errorCode) {

                        }
                    });
        }
    }


    /**
     * Runs the network call for a request code and returns its response object, which reaches
     * onSuccess or onFailure. An unlisted code returns null, and onSuccess ignores null results.
     */
    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case OPEN_SINGLE_RED_PACKAGE:
                return action.openSingleRedPackage(xinfu_toke, bribery_id, user_name, user_portrait);

            case OPEN_GROUP_RED_PACKAGE:
                return action.openGroupRedPackage(xinfu_toke, bribery_id, user_name, user_portrait, targetId);

            case GET_RED_PACKAGE_INFO:
                return action.getRedPackageInfo(xinfu_toke, bribery_id);

            case GET_XINFU_TOKEN:
                return action.getXinFuToken(user_id);
        }
        return null;
    }

    /**
     * Handles each reply by its request code. Any exception here, such as a bad cast, is only
     * logged, so the screen stays as it was.
     */
    @Override
    public void onSuccess(int requestCode, Object result) {
        if (result != null) {
            try {
                switch (requestCode) {
                    case OPEN_SINGLE_RED_PACKAGE: //打开单聊红包
                        // The info refresh is requested before the open reply is checked, so the
                        // view updates whether or not the open succeeded.
                        request(GET_RED_PACKAGE_INFO, true);
                        XinFuRedSingleOpenResponse xinResponse = (XinFuRedSingleOpenResponse) result;
                        if (xinResponse.getCode() == 0) {
                            // is_catch is true only once an earlier info reply has reported is_get
                            // 1; in that case no second opened notice is sent.
                            if (is_catch == false) {
                                sendOpenedMessage(targetId, Conversation.ConversationType.PRIVATE, bribery_id, sender_user_id, send_name, has_left);
                            }
                        } else if (xinResponse.getCode() == -1) {
                            NToast.shortToast(mContext, "非法红包");
                        } else if (xinResponse.getCode() == -2) {
                            NToast.shortToast(mContext, "红包已领取");
                        } else if (xinResponse.getCode() == -3) {
                            NToast.shortToast(mContext, "红包过期");
                        } else if (Math.abs(xinResponse.getCode()) == 1003 || Math.abs(xinResponse.getCode()) == 1004) {
                            // The open is retried once the token reply has brought a new token.
                            retry_requests.add(OPEN_SINGLE_RED_PACKAGE);
                            request(GET_XINFU_TOKEN, true);
                        } else {
                            NToast.shortToast(mContext, xinResponse.getMsg());
                        }
                        break;
                    case GET_XINFU_TOKEN:
                        XinFuTokenResponse xinToeknResponse = (XinFuTokenResponse) result;

                        // On success the new token replaces the one in memory and in storage, and
                        // only then are the queued codes reissued, so they run with the new token.
                        if (xinToeknResponse.getCode() == 0) {

                            xinfu_toke = xinToeknResponse.data.token;
                            comDeleteData();
                            comInsertData(xinToeknResponse.data.token, xinToeknResponse.data.expires_in, user_id);
                            for (int code : retry_requests) {
                                request(code, true);
                            }
                        } else if (xinToeknResponse.getCode() == -1) {
                            NToast.shortToast(mContext, "用户非法");
                        } else if (xinToeknResponse.getCode() == -1000) {
                            NToast.shortToast(mContext, "非法调用");
                        } else {
                            NToast.shortToast(mContext, xinToeknResponse.getMsg());
                        }
                        // The queue is emptied whatever the token result, so a failed refresh does
                        // not carry stale codes into a later token reply.
                        retry_requests.clear();
                        break;
                    case OPEN_GROUP_RED_PACKAGE: //打开群红包
                        // Same order as the single-chat case, except that a successful group open
                        // always sends the notice, with no is_catch check.
                        request(GET_RED_PACKAGE_INFO, true);
                        XinFuRedGroupOpenResponse xinGroupResponse = (XinFuRedGroupOpenResponse) result;
                        if (xinGroupResponse.getCode() == 0) {
                            sendOpenedMessage(targetId, Conversation.ConversationType.GROUP, bribery_id, sender_user_id, send_name, has_left);

                        } else if (xinGroupResponse.getCode() == -1) {
                            NToast.shortToast(mContext, "非法红包");
                        } else if (xinGroupResponse.getCode() == -2) {
                            NToast.shortToast(mContext, "非法领取");
                        } else if (xinGroupResponse.getCode() == -3) {
                            NToast.shortToast(mContext, "红包已领取完");
                        } else if (Math.abs(xinGroupResponse.getCode()) == 1003 || Math.abs(xinGroupResponse.getCode()) == 1004) {
                            retry_requests.add(OPEN_GROUP_RED_PACKAGE);
                            request(GET_XINFU_TOKEN, true);
                        } else {
                            NToast.shortToast(mContext, xinGroupResponse.getMsg());
                        }
                        break;
                    case GET_RED_PACKAGE_INFO: //红包信息
                        XinFuGetRedInfoResponse xinGetInfoResponse = (XinFuGetRedInfoResponse) result;
                        if (xinGetInfoResponse.getCode() == 0) {
                            // Builds the header: the sender's avatar, "<nick> 的红包", and the
                            // blessing text; pack_type 0 removes the compound drawables from the
                            // name line.
                            iv_avatar.setImageURL(xinGetInfoResponse.getData().getHeadimg());
                            tv_username.setText(xinGetInfoResponse.getData().getNick_name() + " 的红包");
                            if (xinGetInfoResponse.getData().getPack_type() == 0) {
                                tv_username.setCompoundDrawables(null, null, null, null);
                            }
                            // self_fee is divided by 100 and kept to two decimals, for example
                            // 1234 gives "12.34元" and 50 gives 0.5 shown as "0.50元"; a fee of 0 or
                            // less hides the amount line.
                            if (xinGetInfoResponse.getData().getSelf_fee() > 0) {
                                double show_money = Double.parseDouble(String.valueOf(div_double(xinGetInfoResponse.getData().getSelf_fee(), 100, 2)));
                                String real_money = new DecimalFormat("0.00").format(show_money) + "元";
                                tv_rec_amount.setText(real_money);
                            } else {
                                tv_rec_amount.setVisibility(View.GONE);
                            }
                            tv_bless.setText(xinGetInfoResponse.getData().getSummary());
                            if (xinGetInfoResponse.getData().getIs_get() == 1) {
                                is_catch = true;
                            }
                            // Shows received over total, for example 3 of 5 as "领取 3/5"; when
                            // is_exp is 1, the line written just after replaces this with the
                            // expired text.
                            rp_desc.setText("领取 " + xinGetInfoResponse.getData().getRec_num() + "/" + xinGetInfoResponse.getData().getPack_num());
                            // The list is cleared before the new entries are added, so a repeated
                            // info reply does not duplicate rows.
                            redBaoList.clear();
                            redBaoList.addAll(xinGetInfoResponse.getData().getList());
                            redBaoAdapter.notifyDataSetChanged();
                            if (xinGetInfoResponse.getData().getIs_exp() == 1) {
                                rp_desc.setText("红包已过期");
                            }
                        } else if (xinGetInfoResponse.getCode() == -1) {
                            NToast.shortToast(mContext, "非法红包");
                        } else if (Math.abs(xinGetInfoResponse.getCode()) == 1003 || Math.abs(xinGetInfoResponse.getCode()) == 1004) {

                            // Queued so that the GET_XINFU_TOKEN reply can reissue the info
                            // request with a fresh token.
                            retry_requests.add(GET_RED_PACKAGE_INFO);
                            request(GET_XINFU_TOKEN, true);
                        } else {
                            NToast.shortToast(mContext, xinGetInfoResponse.getMsg());
                        }
                        break;
                }
            } catch (Exception e) {
                NLog.d("", "MyWalletRedPackageActivity onSuccess" + e.toString());
            }
        }
    }

    /**
     * Shows the failure payload as a toast, or the network-unavailable string when there is none.
     */
    @Override
    public void onFailure(int requestCode, int state, Object result) {
        if (result == null)
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        else
            NToast.shortToast(mContext, result.toString());

        switch (requestCode) {
            // A failed token fetch empties the queue, since no token reply will arrive to reissue
            // those codes.
            case GET_XINFU_TOKEN:
                retry_requests.clear();
                break;
        }
    }


    private ActionBarView actionbar;
    /**
     * The four request codes are distinct, so doInBackground and onSuccess can route each reply by
     * its code alone.
     */
    private static final int OPEN_SINGLE_RED_PACKAGE = 273;  //单聊打开红包
    private static final int GET_XINFU_TOKEN = 289;  //获取新服token
    private static final int GET_RED_PACKAGE_INFO = 290;  //获取红包信息
    private static final int OPEN_GROUP_RED_PACKAGE = 291;  //群聊打开红包
    private MyImageView iv_avatar;
    private TextView rp_desc;
    private TextView look_rp_history;
    private TextView tv_username;
    private TextView tv_bless;
    private TextView tv_rec_amount;
    /**
     * Shared by every packet request; replaced only by a successful token reply.
     */
    private String xinfu_toke;
    private final List<Integer> retry_requests = new ArrayList<>();  //token失效的请求，新token到后重发
    private String user_id;
    private String user_portrait;
    private String user_name;
    private SharedPreferences sp;

    /**
     * targetId is the conversation id; it is used for group opens, for the opened notice and for
     * the history screen.
     */
    private String targetId;
    private int send_type;
    private int is_open;
    private String bribery_id;  //红包id
    private String sender_user_id;
    private String send_name;
    /**
     * Passed to sendOpenedMessage as isGetDone.
     */
    private int has_left;
    /**
     * Set only from an info reply, never reset.
     */
    private boolean is_catch = false;
    private ListView list_view_bao;
    private List<RedBaoData> redBaoList;
    private MyWalletRedBaoAdapter redBaoAdapter;

    private String UserHeader;
    /**
     * UserID and UserName come from the intent and name the opener in the notice, while user_id
     * from preferences is used for token and history calls.
     */
    private String UserID;
    private String UserName;
    /**
     * Divides v1 by v2 and rounds half-up to the given number of decimals. Both values pass
     * through Double.toString so that BigDecimal works on their short decimal form, for example
     * 1234 / 100 at scale 2 gives 12.34. A negative scale throws; a v2 of 0 makes
     * BigDecimal.divide throw ArithmeticException.
     */
    public static double div_double(double v1, double v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        } else {
            BigDecimal b1 = new BigDecimal(Double.toString(v1));
            BigDecimal b2 = new BigDecimal(Double.toString(v2));
            return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
    }
}
