/*
 * Runs a screen for sending a red packet to a group chat: it validates the packet count and
 * amount, takes a six-digit payment password, and sends a payment request. After a successful
 * payment it posts a red-packet message into the group, then closes. Each server call is started
 * with request(code, ...), is carried out by doInBackground, and is answered in onSuccess or
 * onFailure, matched by request code. The UI handlers fill fields that doInBackground reads later:
 * pack_type, pay_num, p_money_origin, pay_type, card_no, pay_desc and pay_pass. If the card-list
 * or payment call answers with code 1003 or 1004, that request is queued in retry_requests, a new
 * token is fetched, and each queued request is sent again.
 */
package com.valnotor.machat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.XinfuCardData;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.GetGroupMemberResponse;
import com.valnotor.machat.server.response.XinFuCardResponse;
import com.valnotor.machat.server.response.XinFuRedSinglePayResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.adapter.XinFuPayListAdapter;
import com.valnotor.machat.utils.extend.JrmfRedPacketMessage;
import com.velnetor.rplib.widget.ActionBarView;
import com.velnetor.tools.fragment.DialogDisplay;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fields below are the form state. The click handlers and text watchers write them, and the
 * request methods read them.
 */
public class MyWalletRedGroupActivity extends BaseActivity {

    private ActionBarView actionbar;
    private LinearLayout payling;
    private LinearLayout paylingway;
    private LinearLayout payzhezhao;
    private TextView et_peak_num;
    private EditText randPayMoney;
    private Button btnPutin;
    private TextView peak_amount_icon;

    private LinearLayout common_bao;
    private LinearLayout uncommon_bao;
    private TextView peak_typeun_click;
    private TextView peak_type_click;
    private TextView group_member_num;
    /**
     * Selects how the typed amount is read. 1 means the typed amount is the total, split across
     * the packets. 0 means the typed amount goes into each packet, so the total is amount times
     * count. It starts at 1, and the two type toggles switch it.
     */
    private int pack_type;

    /**
     * Holds the six entered digits. It is set only when the hidden field reaches length 6 and is
     * emptied by clear_reset_pass.
     */
    private String pay_pass = "";
    private TextView pass1;
    private TextView pass2;
    private TextView pass3;
    private TextView pass4;
    private TextView pass5;
    private TextView pass6;
    private EditText payPassHide;

    private String targetId;
    private EditText et_message;
    private TextView mcPayDesc;
    private ImageView mcPayImg;
    private TextView tv_lingmoney;
    private TextView tv_amount_for_show;
    private LinearLayout chosemoneyway;

    ImageView lingcancel;
    ImageView chosecancel;

    private ListView chosePayList;
    private XinFuPayListAdapter xinfuAdapter;
    private List<XinfuCardData> xinfus;

    private int send_type;
    /**
     * Balance in cents, taken from the intent. It is divided by 100 only for display.
     */
    private int yue_money;
    /**
     * Balance as a two-decimal string, used for the balance entry in the method list and in the
     * payment sheet text.
     */
    private String yue_money_str;
    private int groupMemNum;
    /**
     * Packet count exactly as typed. It is parsed as a number when checking caps, when computing
     * totals, and again in the payment request.
     */
    private String pay_num;
    /**
     * The amount as typed. doInBackground turns it into cents.
     */
    private String p_money_origin;
    /**
     * Currency-formatted total shown on the payment sheet. In per-packet mode it already includes
     * the multiplication by the count.
     */
    private String p_money;

    private SharedPreferences sp;
    private String user_id;
    private String user_portrait;
    private String user_name;
    /**
     * Token sent with the card-list and payment calls. It is loaded from local storage at start
     * and replaced after a successful token refresh.
     */
    private String xinfu_toke;
    // token失效的请求，新token到后重发
    private final List<Integer> retry_requests = new ArrayList<>();

    // 请求标识
    private static final int GET_GROUP_MEMBER2 = 272;
    private static final int GET_BIND_CARD_LIST = 273;
    private static final int GET_XINFU_TOKEN = 289;
    private static final int PAY_GROUP_RED_PACKAGE = 290;

    private String unit_fee;
    /**
     * 0 pays from the balance, 1 pays with the card in card_no. It is set by the method-list
     * callback, where position 0 is the balance entry.
     */
    private int pay_type;
    /**
     * Empty when paying from the balance. show_pay shows only its last four characters.
     */
    private String card_no;
    /**
     * Starts as the default greeting and is replaced by the message input only when that input is
     * non-empty. It is sent both with the payment and as the group message text.
     */
    private String pay_desc;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletred_group);
        setHeadVisibility(View.GONE);

        Intent in = getIntent();

        targetId = in.getStringExtra("targetId");
        send_type = in.getIntExtra("send_type",0);
        yue_money = in.getIntExtra("yue_money",0);

        groupMemNum = 0;
        pay_type = 0;
        pack_type = 1;
        pay_pass = "";
        card_no = "";
        // Default values mean a new screen sends a total-amount packet from the balance with the
        // default greeting.
        pay_desc = "恭喜发财，大吉大利！";

        sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        user_portrait = sp.getString("loginPortrait","");
        user_name = sp.getString("loginnickname","");

        // Turns cents into a two-decimal string. For example, 12345 becomes 123.45, which formats
        // as "123.45", and 5 becomes 0.05, which formats as "0.05".
        double show_money = Double.parseDouble(String.valueOf(div_double(yue_money,100,2)));
        DecimalFormat myformat=new DecimalFormat();
        myformat.applyPattern("0.00");
        yue_money_str = myformat.format(show_money);

        // The reply to this request writes into group_member_num, which intView binds.
        request(GET_GROUP_MEMBER2, true);

        // intView creates xinfus and its adapter. Both must exist before the card-list reply
        // appends to them, so the card request is sent only after this call.
        intView();

        // Load the stored token before the card request, because doInBackground sends xinfu_toke
        // with that call.
        xinfu_toke = comGetTokenData(user_id);
        request(GET_BIND_CARD_LIST,true);
    }

    public void intView()
    {

        actionbar = (ActionBarView) findViewById(R.id.actionbar);
        actionbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        common_bao = (LinearLayout) findViewById(R.id.ll_common_bao);
        uncommon_bao = (LinearLayout) findViewById(R.id.ll_uncommon_bao);
        group_member_num = (TextView) findViewById(R.id.tv_group_member_num);
        peak_amount_icon = (TextView) findViewById(R.id.tv_peak_amount_icon);
        peak_typeun_click = (TextView) findViewById(R.id.tv_peak_typeun_click);
        peak_type_click = (TextView) findViewById(R.id.tv_peak_type_click);
        peak_type_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                common_bao.setVisibility(View.GONE);
                uncommon_bao.setVisibility(View.VISIBLE);
                peak_amount_icon.setText("总金额");
                pack_type = 1;
            }
        });
        peak_typeun_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                common_bao.setVisibility(View.VISIBLE);
                uncommon_bao.setVisibility(View.GONE);
                peak_amount_icon.setText("单个红包金额");
                pack_type = 0;
            }
        });

        tv_amount_for_show = (TextView) findViewById(R.id.tv_amount_for_show);
        mcPayDesc = (TextView) findViewById(R.id.mc_pay_desc);

        et_message = (EditText) findViewById(R.id.et_peak_message);

        et_peak_num = (EditText) findViewById(R.id.et_peak_num);
        randPayMoney = (EditText) findViewById(R.id.et_peak_amount);
        btnPutin = (Button) findViewById(R.id.btn_putin);
        // Checks run in order: count present, amount present, the amount cap for the current mode,
        // then the count cap. Any failure shows a toast and leaves the payment sheet closed.
        btnPutin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hong_desc = et_message.getText().toString().trim();
                if(!TextUtils.isEmpty(hong_desc))
                {
                    pay_desc = hong_desc;
                }

                String hong_num = et_peak_num.getText().toString().trim();
                pay_num = hong_num;
                if(TextUtils.isEmpty(hong_num))
                {
                    NToast.shortToast(mContext,"请输入红包个数");
                }else {
                    String randpmoney = randPayMoney.getText().toString().trim();
                    if(TextUtils.isEmpty(randpmoney))
                    {
                        NToast.shortToast(mContext,"请输入红包金额");
                    }else {
                        p_money_origin = randpmoney;
                        p_money = getMoneyType(randpmoney);
                        // Per-packet mode caps each packet at 200. It then computes the total with
                        // BigDecimal so decimals multiply exactly; for example, 0.10 × 3 gives
                        // 0.30, shown as a formatted 0.30.
                        if(pack_type == 0)
                        {
                            if(Double.parseDouble(randpmoney) > 200)
                            {
                                NToast.shortToast(mContext,"单个红包金额不能超200");
                                return;
                            }
                            p_money = getMoneyType(new BigDecimal(randpmoney).multiply(new BigDecimal(pay_num)).toString());
                        }else {
                            // Total mode caps the amount at count × 200 and also at 20000. For
                            // example, with 5 packets the cap is 1000.0, so entering 1200 is
                            // rejected.
                            Double max_total_money = Double.parseDouble(pay_num)*200;
                            if(Double.parseDouble(randpmoney) > max_total_money)
                            {
                                NToast.shortToast(mContext,"此次红包金额不能超" + max_total_money);
                                return;
                            }
                            if(Double.parseDouble(randpmoney) > 20000)
                            {
                                NToast.shortToast(mContext,"单次红包金额不能超20000");
                                return;
                            }
                        }

                        // The count cap of 100 is checked only after the amount checks have
                        // passed.
                        if(Integer.parseInt(pay_num) > 100)
                        {
                            NToast.shortToast(mContext,"单次不能发送超100个红包");
                        }else {
                            show_pay();
                            show_or_check_board();
                        }
                    }
                }

            }
        });

        mcPayImg = (ImageView) findViewById(R.id.mc_pay_img);

        lingcancel = (ImageView) findViewById(R.id.pay_money_ling_cancel);
        chosecancel = (ImageView) findViewById(R.id.chose_money_way_cancel);
        // Closing the payment sheet also hides the mask behind it.
        lingcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payzhezhao.setVisibility(View.GONE);
                payling.setVisibility(View.GONE);
            }
        });
        // Going back from the method chooser reopens the payment sheet through show_pay, which
        // also clears any partly typed password.
        chosecancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosemoneyway.setVisibility(View.GONE);
                show_pay();
            }
        });

        pass1 = (TextView) findViewById(R.id.pay_pass_1);
        pass1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_or_check_board();
            }
        });
        pass2 = (TextView) findViewById(R.id.pay_pass_2);
        pass2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_or_check_board();
            }
        });
        pass3 = (TextView) findViewById(R.id.pay_pass_3);
        pass3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_or_check_board();
            }
        });
        pass4 = (TextView) findViewById(R.id.pay_pass_4);
        pass4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_or_check_board();
            }
        });
        pass5 = (TextView) findViewById(R.id.pay_pass_5);
        pass5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_or_check_board();
            }
        });
        pass6 = (TextView) findViewById(R.id.pay_pass_6);
        pass6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_or_check_board();
            }
        });

        chosemoneyway = (LinearLayout) findViewById(R.id.chose_money_way);
        payling = (LinearLayout) findViewById(R.id.pay_money_ling);
        paylingway = (LinearLayout) findViewById(R.id.pay_money_ling_way);
        payzhezhao = (LinearLayout) findViewById(R.id.pay_zhezhao);


        chosemoneyway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosemoneyway.setVisibility(View.GONE);
                show_pay();
            }
        });

        // Tapping the method row on the sheet swaps the sheet for the chooser and drops the
        // keyboard, so the list stays visible.
        paylingway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payling.setVisibility(View.GONE);
                chosemoneyway.setVisibility(View.VISIBLE);
                hideInput();
            }
        });

        tv_lingmoney = (TextView) findViewById(R.id.pay_money_ling_money);

        // The first entry stands for the balance. Bound cards are appended after it when the card
        // list arrives, so card positions start at 1.
        xinfus = new ArrayList<>();
        xinfus.add(new XinfuCardData(yue_money_str,1,-1));
        xinfuAdapter = new XinFuPayListAdapter(this,xinfus);

        chosePayList = (ListView) findViewById(R.id.chose_pay_list);
        chosePayList.setAdapter(xinfuAdapter);
        // Selecting an entry sets pay_type and card_no, marks only that entry as checked, closes
        // the chooser, and reopens the sheet with the new method.
        xinfuAdapter.setMethod(new XinFuPayListAdapter.IJieKou() {
            @Override
            public void get_position(int position) {
                if(position>0){
                    pay_type = 1;
                    card_no = xinfus.get(position).getCard_no();
                }else {
                    pay_type = 0;
                    card_no = "";
                }
                chosemoneyway.setVisibility(View.GONE);
                for(int i=0;i<xinfus.size();i++)
                {
                    if(i == position)
                    {
                        xinfus.get(i).setIs_check(1);
                    }else {
                        xinfus.get(i).setIs_check(0);
                    }
                }
                xinfuAdapter.notifyDataSetChanged();
                show_pay();
            }
        });

        //金额输入框监听事件
        randPayMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cuts input to two decimals; for example, "12.345" becomes "12.34". setText runs
                // this watcher again with the shortened text.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        randPayMoney.setText(s);
                        randPayMoney.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0.", with the cursor placed after the dot.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    randPayMoney.setText(s);
                    randPayMoney.setSelection(2);
                }

                // A leading zero not followed by a dot keeps only the zero; for example, "05"
                // becomes "0". The return skips the preview update for this pass.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        randPayMoney.setText(s.subSequence(0, 1));
                        randPayMoney.setSelection(1);
                        return;
                    }
                }

                String s_str = s.toString().trim();

                // The preview goes through formatToNumber, so "0.5" shows as "0.50" and "12" shows
                // as "12.00". Empty input shows "0.00".
                if (s_str.length() > 0) {
                    tv_amount_for_show.setText(formatToNumber(new BigDecimal(s_str)));
                } else {
                    tv_amount_for_show.setText("0.00");
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        payPassHide = (EditText) findViewById(R.id.pay_pass_hide);
        // The hidden field receives the digits, and the six text views show one dot per digit
        // typed.
        payPassHide.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each length check redraws all six slots, so deleting digits also clears the
                // trailing dots.
                if (s.length() == 0) {
                    pass1.setText("");
                    pass2.setText("");
                    pass3.setText("");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (s.length() == 1) {
                    pass1.setText("●");
                    pass2.setText("");
                    pass3.setText("");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (s.length() == 2) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (s.length() == 3) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (s.length() == 4) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (s.length() == 5) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("●");
                    pass6.setText("");
                }
                // The sixth digit submits the payment at once. The loading dialog opened here is
                // closed in onSuccess or onFailure for the payment request.
                if (s.length() == 6) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("●");
                    pass6.setText("●");

                    pay_pass = s.toString();
                    Log.e("pay_pass", "pay_pass entered, length=" + s.length());

                    hideInput();
                    DialogDisplay.getInstance().dialogLoading(MyWalletRedGroupActivity.this, null);
                    request(PAY_GROUP_RED_PACKAGE,true);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The payment's transaction id becomes the envelope id of the message. The message carries the
     * sender's id, name and portrait read from preferences at start.
     */
    private void sendRpGroupMessage(String bao_id,String bao_desc) {

        final String envelopesID = bao_id;
        final String envelopeMessage = bao_desc;
        final String envelopeName = "小马红包";

        UserInfo mUserInfo = new UserInfo(user_id, user_name, Uri.parse(user_portrait));
        JrmfRedPacketMessage rongRedPacketMessage = JrmfRedPacketMessage.obtain(envelopesID, envelopeName, envelopeMessage, "[" + envelopeName + "] " + envelopeMessage);
        rongRedPacketMessage.setUserInfo(mUserInfo);

        // When the RongIM instance or its client is missing, nothing is sent and no toast is
        // shown.
        if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
            // Sends to the group conversation targetId. A successful send does nothing further,
            // and a failed send only shows a toast.
            RongIM.getInstance().getRongIMClient().sendMessage(Conversation.ConversationType.GROUP, targetId, rongRedPacketMessage, "您收到了一条消息", null, new RongIMClient.SendMessageCallback() {
                @Override
                public void onSuccess(Integer integer) {

                }

                @Override
                public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
                    NToast.shortToast(mContext, "红包消息发送失败");
                }
            });
        }
    }

    /**************************************************************************
     * double相除，保留指定位数小数 args[0]: 被除数 args[1]:除数 args[2]:保留小数 return :相除结果
     **************************************************************************/
    public static double div_double(double v1, double v2, int scale) {
        // The scale is the number of decimals kept; a negative value is rejected.
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        // Double.toString gives BigDecimal the short decimal form, such as 0.1, instead of the
        // exact binary value of the double.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // Rounds half up at the given scale. For example, 12345 / 100 at scale 2 gives 123.45, and
        // 1 / 3 gives 0.33.
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();

    }


    /**
     * The "#.00" pattern drops the zero before the point, so values between 0 and 1 get it added
     * back; for example, 0.5 formats as ".50" and is returned as "0.50".
     */
    public static String formatToNumber(BigDecimal obj) {
        DecimalFormat df = new DecimalFormat("#.00");
        // Zero returns "0.00" directly, and values of 1 or more are returned as formatted; for
        // example, 12 gives "12.00".
        return obj.compareTo(BigDecimal.ZERO) == 0 ? "0.00" : obj
                .compareTo(BigDecimal.ZERO) > 0
                && obj.compareTo(new BigDecimal(1)) < 0 ? ("0" + df
                .format(obj).toString()) : (df.format(obj).toString());
    }

    // /将金额，人民币格式化
    public static String getMoneyType(String string) {
        // 将传进来的值转化成Double类型
        Double numDouble = Double.parseDouble(string);
        // 获取格式化对象
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.CHINA);
        // 格式化金额
        return format.format(numDouble);
    }

    /**
     * Shows the mask and the payment sheet with the current total and method, then resets and
     * refocuses the password entry.
     */
    public void show_pay() {
        payzhezhao.setVisibility(View.VISIBLE);
        tv_lingmoney.setText(p_money);
        payling.setVisibility(View.VISIBLE);

        // The balance method shows the formatted balance. The card method shows the last four
        // characters of card_no; for example, a card number ending in 1234 shows "1234".
        if (pay_type == 0) {
            mcPayDesc.setText("幸福钱包零钱(￥" + yue_money_str + ")");
            mcPayImg.setImageResource(R.drawable.jrmf_w_ic_change);
        } else {
            String card_last_no = card_no.substring(card_no.length() - 4, card_no.length());
            mcPayDesc.setText("幸福卡(" + card_last_no + ")");
            mcPayImg.setImageResource(R.drawable.jrmf_w_bank_setting);
        }

        // Clearing here means digits typed before the sheet was reopened can never be submitted.
        clear_reset_pass();

        show_or_check_board();

    }

    /**
     * 强制隐藏输入法键盘
     */
    protected void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null if the window has no decor yet, and in that case nothing is
        // hidden.
        View v = MyWalletRedGroupActivity.this.getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * 让密码框获取焦点并显示键盘
     */
    public void show_or_check_board() {

        // The password field is hidden, so it is made focusable and focused explicitly before the
        // keyboard can attach to it.
        payPassHide.setFocusable(true);
        payPassHide.setFocusableInTouchMode(true);
        payPassHide.requestFocus();
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though the request did not come from a user tap on
        // the field.
        imm.showSoftInput(payPassHide, InputMethodManager.SHOW_FORCED);

    }

    /**
     * 清空密码
     */
    public void clear_reset_pass() {
        // Emptying the field also triggers its watcher at length 0. The explicit blanking below
        // leaves the slots empty either way.
        payPassHide.setText("");
        pay_pass = "";
        pass1.setText("");
        pass2.setText("");
        pass3.setText("");
        pass4.setText("");
        pass5.setText("");
        pass6.setText("");

    }

    /**
     * Returns the server response for each request code. An unlisted code returns null, which
     * onSuccess treats only as a reason to close the loading dialog.
     */
    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case GET_GROUP_MEMBER2:
                return action.getGroupMember2(targetId,500,1);
            case GET_BIND_CARD_LIST:
                return action.getCards(xinfu_toke);
            case GET_XINFU_TOKEN:
                return action.getXinFuToken(user_id);
            case PAY_GROUP_RED_PACKAGE:
                int money_int;
                int total_money_int;
                String unit_fee;
                String moneyStr;
                // Per-packet mode sends cents per packet and the total in cents. For example,
                // "1.23" × 100 = 123 gives a unit fee of "123", and with 3 packets the total is
                // "369". Math.round corrects float error; for example, 0.29 × 100 is
                // 28.999999999999996, which rounds to 29.
                if(pack_type == 0)
                {
                    Double moneyDouble = Double.parseDouble(p_money_origin) * 100;
                    Double moneyDoubleTotal = moneyDouble * Integer.parseInt(pay_num);
                    money_int = (int) Math.round(moneyDouble);
                    unit_fee = String.valueOf(money_int);
                    total_money_int = (int) Math.round(moneyDoubleTotal);
                    moneyStr = String.valueOf(total_money_int);

                }else {
                    // Total mode sends the whole amount in cents, with a unit fee of "0"; for
                    // example, "10.5" becomes "1050".
                    Double moneyDouble = Double.parseDouble(p_money_origin) * 100;
                    money_int = (int) Math.round(moneyDouble);
                    moneyStr = String.valueOf(money_int);
                    unit_fee = "0";

                }
                // The password goes out only as its 32-character lowercase hex MD5.
                String pay_passmd5 = md5Decode32(pay_pass);
                // Arguments are positional: token, total in cents, pack type, count, unit fee, pay
                // type, card number, group id, description, sender name, sender portrait, password
                // hash.
                return action.payGroupRedPackage(xinfu_toke,moneyStr,String.valueOf(pack_type),pay_num,unit_fee,String.valueOf(pay_type),card_no,targetId,pay_desc,user_name,user_portrait,pay_passmd5);
        }
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // A null result skips every handler below. It only closes the loading dialog, which
        // matters for the payment request.
        if(result == null)
        {
            DialogDisplay.getInstance().dialogCloseLoading(this);
            return;
        }
        switch (requestCode) {
            case GET_GROUP_MEMBER2:
                try {
                    GetGroupMemberResponse response = (GetGroupMemberResponse) result;
                    List<GetGroupMemberResponse.ResultEntity> data = new ArrayList<GetGroupMemberResponse.ResultEntity>();
                    // The member count is the size of the returned list and is used only for the
                    // label. Codes other than 200 leave the label unchanged.
                    if(response.getCode() == 200)
                    {
                        groupMemNum = response.getResult().size();
                        group_member_num.setText("本群共" + groupMemNum + "人");
                    }
                }catch (Exception e)
                {
                    NLog.d("","MyWalletRedSingleActivity onSuccess" + e.toString());
                }
                break;
            case GET_BIND_CARD_LIST:
                try{
                    XinFuCardResponse xinResponse = (XinFuCardResponse) result;
                    Log.e("result", "result=" + result);
                    // Code 0 appends the cards after the balance entry, which keeps position 0
                    // meaning the balance.
                    if (xinResponse.getCode() == 0) {
                        xinfus.addAll(xinResponse.data.cards);
                        xinfuAdapter.notifyDataSetChanged();
                    }

                    // 1003 or 1004, with either sign, queues the card-list request and fetches a
                    // new token; that token's reply sends the queued request again.
                    if ((Math.abs(xinResponse.getCode()) == 1003 || Math.abs(xinResponse.getCode()) == 1004)) {
                        retry_requests.add(GET_BIND_CARD_LIST);
                        request(GET_XINFU_TOKEN, true);
                    }
                }catch (Exception e)
                {
                    NLog.d("","MyWalletRedSingleActivity onSuccess" + e.toString());
                }
                break;
            case GET_XINFU_TOKEN:
                try{
                    XinFuTokenResponse xinToeknResponse = (XinFuTokenResponse) result;
                    // A new token replaces xinfu_toke and the stored copy. The old copy is deleted
                    // before the new one is saved with its expiry. Then every queued request is
                    // sent again with the new token.
                    if (xinToeknResponse.getCode() == 0) {
                        xinfu_toke = xinToeknResponse.data.token;
                        comDeleteData();
                        comInsertData(xinToeknResponse.data.token,xinToeknResponse.data.expires_in,user_id);
                        for (int code : retry_requests) {
                            request(code, true);
                        }
                    }

                }catch (Exception e)
                {
                    NLog.d("","MyWalletRedSingleActivity onSuccess" + e.toString());
                }
                // The queue is emptied whatever the token reply contained. A failed refresh
                // therefore drops the queued requests, and a resent request that fails again
                // queues itself afresh.
                retry_requests.clear();
                break;
            case PAY_GROUP_RED_PACKAGE:
                try{
                    XinFuRedSinglePayResponse xinGroupPayResponse = (XinFuRedSinglePayResponse) result;
                    Log.e("result", "result=" + result);
                    // The loading dialog closes before the reply code is checked, so it is gone in
                    // all three outcomes.
                    DialogDisplay.getInstance().dialogCloseLoading(this);
                    // Code 0 posts the group message with the returned transaction id, then closes
                    // the screen.
                    if (xinGroupPayResponse.getCode() == 0) {
                        sendRpGroupMessage(xinGroupPayResponse.data.transaction_id,pay_desc);
                        finish();
                    }else if((Math.abs(xinGroupPayResponse.getCode()) == 1003 || Math.abs(xinGroupPayResponse.getCode()) == 1004)) {
                        retry_requests.add(PAY_GROUP_RED_PACKAGE);
                        request(GET_XINFU_TOKEN,true);
                    }else {
                        // Any other code shows the server's message, clears the password and
                        // reopens the keyboard for a new attempt.
                        NToast.shortToast(mContext,xinGroupPayResponse.getMsg());
                        clear_reset_pass();
                        show_or_check_board();

                    }
                }catch (Exception e)
                {
                    NLog.d("","MyWalletRedSingleActivity onSuccess" + e.toString());
                }
                break;
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Every failure shows a toast: the network string when there is no result, otherwise the
        // result's text.
        if (result == null) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            NToast.shortToast(mContext, result.toString());
        }
        switch (requestCode) {
            // A failed token fetch drops all queued retries, because nothing would resend them.
            case GET_XINFU_TOKEN:
                retry_requests.clear();
                break;
            // Only the payment request opens a loading dialog, so only its failure needs to close
            // one.
            case PAY_GROUP_RED_PACKAGE:
                DialogDisplay.getInstance().dialogCloseLoading(this);
                break;
        }
    }

    /**
     * 32位MD5加密
     *
     * @param content
     * @return
     */
    public String md5Decode32(String content) {
        // Hashes the UTF-8 bytes of the input with MD5, which gives 16 bytes. The checked
        // exceptions are rethrown as RuntimeException.
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(
                    content.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        // Each byte becomes two lowercase hex digits, giving 32 characters in all.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Bytes below 0x10 get a leading zero; for example, 0x0A becomes "0a" rather than "a".
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
}
