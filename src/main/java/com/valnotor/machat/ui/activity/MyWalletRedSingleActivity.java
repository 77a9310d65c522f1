/*
 * Builds the screen for sending a single red packet in a private chat: the user types an amount
 * and message, picks the wallet balance or a bound card, enters a six-digit pay password, and the
 * payment result is then sent as a chat message. The request code passed to request selects a
 * branch in doInBackground for the network call and in onSuccess or onFailure for the result. The
 * card list, the wallet token and the pending retry list are fields shared across these callbacks.
 * When a response is treated as an expired token, the request code is queued, a new token is
 * fetched, and each queued code is sent again.
 */
package com.valnotor.machat.ui.activity;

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
import com.valnotor.machat.server.response.XinFuCardResponse;
import com.valnotor.machat.server.response.XinFuRedSinglePayResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.adapter.XinFuPayListAdapter;
import com.valnotor.machat.utils.extend.JrmfRedPacketMessage;
import com.velnetor.rplib.widget.ActionBarView;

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

public class MyWalletRedSingleActivity extends BaseActivity {

    /**
     * Request codes that are dispatched in doInBackground, onSuccess and onFailure; they only need
     * to be distinct from each other.
     */
    private static final int GET_BIND_CARD_LIST = 273;
    private static final int GET_XINFU_TOKEN = 289; //重新获取TOKEN
    private static final int PAY_SINGLE_RED_PACKAGE = 290; //支付红包

    private ActionBarView actionbar;

    private TextView tv_amount;
    private TextView mcPayDesc;
    private EditText et_message;
    private Button btnPutin;
    private ImageView mcPayImg;

    private EditText randPayMoney;

    private LinearLayout chosemoneyway; // 弹出付款方式选择
    private LinearLayout payling; // 弹出设置支付密码
    private LinearLayout paylingway; // 不同付款方式点击切换
    private LinearLayout payzhezhao; // 支付遮罩 半透明
    private TextView tv_lingmoney; // 设置支付密码 支付金额
    private ListView chosePayList; // 支付方式列表

    private ImageView lingcancel; // 点击 设置支付密码 消失
    private ImageView chosecancel; // 点击 支付方式 消失

    private TextView pass1; // 支付密码显示
    private TextView pass2;
    private TextView pass3;
    private TextView pass4;
    private TextView pass5;
    private TextView pass6;

    /**
     * Payment choices shown in the list. Index 0 is always the balance entry added in intView, and
     * bound cards are appended after it, so a list position above 0 means a card.
     */
    private List<XinfuCardData> xinfus;
    private XinFuPayListAdapter xinfuAdapter;
    private EditText payPassHide; // 支付密码输入框 隐藏显示

    private String targetId; //接收方Id
    //用户信息
    private String user_id;
    private String user_name;
    private String userPortrait;

    private int send_type;      //发送类型
    private int pay_type;       //付款方式 ,支付类型,0=现金余额，1=银行卡
    private String xinfu_toke;  //幸福token
    /**
     * Filled when a card-list or payment response is treated as an expired token, replayed once a
     * new token arrives, and cleared after any token response or token failure.
     */
    private final List<Integer> retry_requests = new ArrayList<>(); //token失效的请求，新token到后重发
    private String pay_pass;    //支付密码
    private String card_no;     //卡号
    /**
     * p_money is only for display in the password panel; p_money_origin keeps the typed digits,
     * which doInBackground converts to cents.
     */
    private String p_money;   //单个红包金额含￥
    private String p_money_origin;   //单个红包金额原始金额
    private String pay_desc;     //红包描述
    /**
     * yue_money is the balance in cents from the intent; yue_money_str is the same amount in yuan,
     * e.g. 12345 becomes "123.45".
     */
    private int yue_money;      //系统分为存储的金额
    private String yue_money_str;   //以元为单位的金额
    private SharedPreferences sp;


    /**
     * The balance string must be ready before intView, because intView builds the balance list
     * entry from it. The card request must come after intView, because onSuccess appends to the
     * list and adapter created there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletred_single);
        setHeadVisibility(View.GONE);

        Intent i = this.getIntent();
        targetId = i.getStringExtra("targetId");
        send_type = i.getIntExtra("send_type",0); //发送类型
        yue_money = i.getIntExtra("yue_money",0); //金额 单位是分
        pay_type = 0; //用户选择的支付方式，，初始值为0(现金余额)，1为银行卡
        pay_pass = ""; // 支付密码
        card_no = "";   // 卡号
        pay_desc = "恭喜发财，大吉大利！";   // 红包默认描述
        //获取用户信息
        sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        userPortrait = sp.getString("loginPortrait", "");
        user_name = sp.getString("loginnickname", "");
        // div_double(12345, 100, 2) gives 123.45 and DecimalFormat("0.00") keeps the two decimals,
        // so 5 cents shows as "0.05" rather than "0.1".
        double show_money = Double.parseDouble(String.valueOf(MyWalletRedSingleActivity.div_double(yue_money,100,2)));
        yue_money_str = new DecimalFormat("0.00").format(show_money);

        intView();
        // The token is read before the card request because doInBackground sends xinfu_toke with
        // GET_BIND_CARD_LIST.
        xinfu_toke = comGetTokenData(user_id);
        request(GET_BIND_CARD_LIST, true);
    }

    public void intView(){

        actionbar = (ActionBarView) findViewById(R.id.actionbar);
        actionbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_amount = (TextView) findViewById(R.id.tv_amount);
        mcPayDesc = (TextView) findViewById(R.id.mc_pay_desc);
        et_message = (EditText) findViewById(R.id.et_message);
        randPayMoney = (EditText) findViewById(R.id.rand_pay_money);
        btnPutin = (Button) findViewById(R.id.btn_putin);
        // Validates the amount, then opens the password panel. p_money is set before show_pay
        // because show_pay puts it into the panel.
        btnPutin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty message leaves pay_desc at the default set in onCreate or at the last
                // non-empty message.
                String hong_desc = et_message.getText().toString().trim();
                if(!TextUtils.isEmpty(hong_desc)){
                    pay_desc = hong_desc;
                }
                String randpmoney = randPayMoney.getText().toString().trim();
                if(TextUtils.isEmpty(randpmoney)){
                    NToast.shortToast(mContext, "请输入红包金额");
                }else {
                    p_money_origin = randpmoney; // 设置支付密码弹出框中金额
                    p_money = MyWalletRedSingleActivity.getMoneyType(randpmoney); // 金额转换显示格式
                    // Amounts in yuan above 200 are refused: "200" passes and "200.01" is
                    // rejected.
                    if(Double.parseDouble(randpmoney)>200){
                        NToast.shortToast(mContext, "单个红包金额不能超200");
                    }else{
                        show_pay();
                        show_or_check_board();
                    }
                }
            }
        });

        mcPayImg = (ImageView) findViewById(R.id.mc_pay_img); // 切换支付方式按钮图
        lingcancel = (ImageView) findViewById(R.id.pay_money_ling_cancel); // 点击 设置支付密码 消失
        chosecancel = (ImageView) findViewById(R.id.chose_money_way_cancel); // 点击 支付方式 消失
        // Closes the password panel and the semi-transparent mask without sending anything.
        lingcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payzhezhao.setVisibility(View.GONE);
                payling.setVisibility(View.GONE);
            }
        });
        // Closing the method list reopens the password panel through show_pay, which also clears
        // any partly typed password.
        chosecancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosemoneyway.setVisibility(View.GONE);
                show_pay();
            }
        });

        // Tapping any of the six password boxes gives focus back to the hidden input and shows the
        // keyboard, because the boxes only display dots.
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
        // Swaps the password panel for the method list and hides the keyboard so the list can be
        // seen.
        paylingway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payling.setVisibility(View.GONE);
                chosemoneyway.setVisibility(View.VISIBLE);
                hideInput();
            }
        });
        tv_lingmoney = (TextView) findViewById(R.id.pay_money_ling_money);

        //默认添加现金余额模式
        xinfus = new ArrayList<>();
        // The balance entry is added before the adapter is set, so it sits at index 0 ahead of any
        // cards the card request appends.
        xinfus.add(new XinfuCardData(yue_money_str,1,-1));
        xinfuAdapter = new XinFuPayListAdapter(this, xinfus);
        chosePayList = (ListView) findViewById(R.id.chose_pay_list);
        chosePayList.setAdapter(xinfuAdapter);
        // Maps the tapped row to a payment mode. Position 0 selects the balance with an empty card
        // number; position 2, for example, selects pay_type 1 with that row's card number. Exactly
        // one row is then marked as checked.
        xinfuAdapter.setMethod(new XinFuPayListAdapter.IJieKou() {
            @Override
            public void get_position(final int position) {
                if(position>0){
                   pay_type = 1;
                   card_no = xinfus.get(position).getCard_no();
                }else{
                   pay_type = 0;
                   card_no = "";
                }
                chosemoneyway.setVisibility(View.GONE);
                for(int i =0 ; i<xinfus.size(); i++){
                    if (i==position){
                        xinfus.get(i).setIs_check(1);
                    }else{
                        xinfus.get(i).setIs_check(0);
                    }
                }

                xinfuAdapter.notifyDataSetChanged();
                // Reopening the panel shows the newly chosen method and clears the password typed
                // so far.
                show_pay();
            }
        });

        //金额文本监听
        randPayMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Keeps the amount to at most two decimals and no leading zero, and mirrors it into
            // tv_amount. Each setText here runs this watcher again with the corrected text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(s.toString().contains(".")){
                    // "1.234" has three digits after the dot at index 1, so it is cut to "1.23"
                    // and the cursor moves to the end. s is reassigned, so the later checks see
                    // the cut value.
                    if(s.length() - 1 - s.toString().indexOf(".") > 2){
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        randPayMoney.setText(s);
                        randPayMoney.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0." with the cursor after the dot.
                if(s.toString().trim().substring(0).equals(".")){
                    s = "0" + s;
                    randPayMoney.setText(s);
                    randPayMoney.setSelection(2);
                }
                // "05" starts with 0 and its second character is not a dot, so the field is reset
                // to "0"; "0.5" passes through.
                if(s.toString().startsWith("0")&&s.toString().trim().length()>1
                        && !s.toString().substring(1, 2).equals(".")){
                    randPayMoney.setText(s.subSequence(0, 1));
                    randPayMoney.setSelection(1);
                }
                else{

                    // Only reached when no leading-zero reset happened; an empty field shows
                    // "0.00".
                    String s_str = s.toString().trim();
                    if(s_str.length() >0 )
                        tv_amount.setText(formatToNumber(new BigDecimal(s_str)));
                    else
                        tv_amount.setText("0.00");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        payPassHide = (EditText) findViewById(R.id.pay_pass_hide); // 隐藏的密码输入框
        payPassHide.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Fills the first n boxes with dots for an input of length n, e.g. 3 characters fill
            // pass1 to pass3. A length of 0, including the reset from clear_reset_pass, blanks all
            // six boxes.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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
                if (s.length() == 6) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("●");
                    pass6.setText("●");
                    // Six digits complete the password, so it is stored and the payment starts at
                    // once, without a confirm button.
                    pay_pass = s.toString();
                    hideInput(); //取消输入框显示
                    request(PAY_SINGLE_RED_PACKAGE, true);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /***
     *  金额格式化为两位小数
     */
    public static String formatToNumber(BigDecimal obj) {
        // "#.00" drops the integer zero, so 0.5 formats as ".50" and is prefixed to "0.50". 12
        // gives "12.00", and exact zero returns "0.00" directly.
        DecimalFormat df = new DecimalFormat("#.00");
        return obj.compareTo(BigDecimal.ZERO) == 0 ? "0.00" : (obj.compareTo(BigDecimal.ZERO) > 0 && (obj.compareTo(new BigDecimal(1)) < 0)) ? "0"+df.format(obj).toString() : df.format(obj).toString();
    }

    /***
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字四舍五入。
     *
     * @param v1
     *            被除数
     * @param v2
     *            除数
     * @param scale
     *            表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    public static double div_double(double v1, double v2, int scale) {
        // A negative scale is refused before any BigDecimal work.
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        // Going through Double.toString makes 0.1 become BigDecimal "0.1" instead of the long
        // binary expansion of the double.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // Rounds half up at the given scale: 1/3 at scale 2 gives 0.33, and 0.005 rounds to 0.01.
        // A zero divisor makes BigDecimal.divide throw ArithmeticException.
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }


    //利用java的NumberFormat对金额转成人民币形式  为了左边￥的显示  money 是单位为元的金额
    public static String getMoneyType(String money){
        // Parses the yuan amount, so text that is not a number throws NumberFormatException.
        Double numDouble = Double.parseDouble(money);

        // The Locale.CHINA currency format adds the yuan sign and two decimals, e.g. "12.5"
        // becomes the sign followed by "12.50".
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.CHINA);
        return format.format(numDouble);
    }


    /**
     * Shows the mask and password panel with the amount and the chosen method, then resets the
     * password and raises the keyboard. Every path into the panel therefore starts with an empty
     * password.
     */
    public void show_pay(){
        payzhezhao.setVisibility(View.VISIBLE);
        tv_lingmoney.setText(p_money); // 红包金额，￥显示
        payling.setVisibility(View.VISIBLE);
        if(pay_type==0) {
            mcPayDesc.setText("幸福钱包零钱("+"￥"+yue_money_str+")");
            mcPayImg.setImageResource(R.drawable.jrmf_w_ic_change);
        }else{
            // Shows only the last four characters of the card number, e.g. "1234567890123456"
            // shows "3456".
            String card_last_no = card_no.substring(card_no.length()-4,card_no.length()); //截取卡号后四位
            mcPayDesc.setText("幸福卡"+"("+card_last_no+")");
            mcPayImg.setImageResource(R.drawable.jrmf_w_bank_setting);
        }
        clear_reset_pass();
        show_or_check_board();
    }

    //隐藏输入法
    protected void hideInput() {
        // The decor view can be absent, in which case no window token exists and the keyboard is
        // left as it is.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View v = getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    //显示输入法
    public void show_or_check_board(){
        // The hidden EditText receives the digits, so it must be focusable and focused before the
        // keyboard is forced up for it.
        payPassHide.setFocusable(true);
        payPassHide.setFocusableInTouchMode(true);
        payPassHide.requestFocus(); //获取焦点 光标出现
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(payPassHide, InputMethodManager.SHOW_FORCED); //显示输入法
    }

    //清空输入法输入的密码
    public void clear_reset_pass(){
        // Clearing the hidden input also triggers its watcher at length 0. The fields are reset
        // here as well so a stale pay_pass is not kept.
        payPassHide.setText("");
        pay_pass = ""; // 支付密码
        pass1.setText("");
        pass2.setText("");
        pass3.setText("");
        pass4.setText("");
        pass5.setText("");
        pass6.setText("");
    }

    /**
     * Runs the network call for the request code. GET_XINFU_TOKEN uses the user id, while the
     * other two calls use the current xinfu_toke, so they can be replayed after the token is
     * refreshed.
     */
    @Override
    public Object doInBackground(int requestCode, String parameter) throws HttpException {
        switch (requestCode) {
            case GET_BIND_CARD_LIST: //获取绑卡信息
                return action.getCards(xinfu_toke);
            case GET_XINFU_TOKEN: //重新获取幸福的token
                return action.getXinFuToken(user_id);
            case PAY_SINGLE_RED_PACKAGE: //支付单个红包
                //红包金额转为分，四舍五入
                Double moneyDouble = Double.parseDouble(p_money_origin)*100;
                // Converts yuan to whole cents with rounding, because the double product can land
                // just off the integer; 1.1 times 100 is 110.00000000000001 and rounds to 110.
                int moneyInt = (int)Math.round(moneyDouble);
                String moneyStr = String.valueOf(moneyInt);
                //md5加密支付密码
                String pay_passmd5 = md5Decode32(pay_pass);
                // pay_type is sent as "0" or "1", and card_no is empty for balance payments. The
                // password is sent only as its MD5 hex digest.
                return action.paySingleRedPackage(xinfu_toke, moneyStr, String.valueOf(pay_type), card_no, targetId, pay_desc, user_name, userPortrait,pay_passmd5);

        }
        // Unknown request codes produce null, which onSuccess ignores.
        return null;
    }


    /**
     * Handles the results by request code. Response codes 1003 and 1004, of either sign, are
     * treated as an expired token, and each branch catches its own exceptions and only logs them.
     */
    @Override
    public void onSuccess(int requestCode, Object result) {
         if (result != null) {
             switch (requestCode) {
                case GET_BIND_CARD_LIST: //获取绑卡信息
                      try {
                         XinFuCardResponse xinResponse = (XinFuCardResponse)result;

                         Log.e("result","result="+result);

                         // On success the cards are appended after the balance entry at index 0.
                         if(xinResponse.getCode() == 0){
                             //成功，添加绑卡记录到列表
                             xinfus.addAll(xinResponse.data.cards);
                             xinfuAdapter.notifyDataSetChanged();
                         }else if(Math.abs(xinResponse.getCode()) == 1003||Math.abs(xinResponse.getCode()) == 1004){
                             //过期时候重新调用token 接口，新token到后重发
                             retry_requests.add(GET_BIND_CARD_LIST);
                             // The card request is queued before the token request, so it is in
                             // the list when the token result replays it.
                             request(GET_XINFU_TOKEN, true);
                         }
                     } catch (Exception e) {
                          NLog.d("", "MyWalletRedSingleActivity onSuccess" + e.toString());
                     }
                    break;
                 case GET_XINFU_TOKEN: //重新获取TOKEN 接口
                     try {
                         XinFuTokenResponse xinToeknResponse = (XinFuTokenResponse)result;
                         // The new token replaces xinfu_toke before the replay loop, so each
                         // queued request is sent with it.
                         if(xinToeknResponse.getCode() == 0){
                             //设置新的 token值到缓存
                             xinfu_toke = xinToeknResponse.data.token;
                             //删除之前保存的Token数据
                             comDeleteData();
                             //保存新的数据到db
                             comInsertData(xinToeknResponse.data.token,xinToeknResponse.data.expires_in,user_id);
                             // Each code in the queue is requested again with the fresh token; the
                             // queue is cleared right after.
                             for (int code : retry_requests) {
                                 request(code, true);
                             }
                         };

                     } catch (Exception e) {
                         NLog.d("", "MyWalletRedSingleActivity onSuccess" + e.toString());
                     }
                     // Clearing also runs when the token response code is not 0, so queued
                     // requests are dropped rather than retried.
                     retry_requests.clear();
                     break;
                 case PAY_SINGLE_RED_PACKAGE: //支付单个红包
                     try {
                         XinFuRedSinglePayResponse xinSinglePayResponse = (XinFuRedSinglePayResponse)result;
                         if(xinSinglePayResponse.getCode() == 0){
                             // Sends the chat message with the server transaction id, then closes
                             // the screen.
                             sendRpSingleMessage(xinSinglePayResponse.data.transaction_id,pay_desc,p_money_origin);
                             finish();
                         }else if(Math.abs(xinSinglePayResponse.getCode()) == 1003||Math.abs(xinSinglePayResponse.getCode()) == 1004){
                             //过期时候重新调用token 接口，新token到后重发
                             retry_requests.add(PAY_SINGLE_RED_PACKAGE);
                             // The payment is queued for replay. pay_pass is still set, so the
                             // retry reuses the same password.
                             request(GET_XINFU_TOKEN, true);
                         } else{
                             // For any other code the server message is shown and the password is
                             // cleared so the user can type it again.
                             NToast.shortToast(mContext, xinSinglePayResponse.getMsg());
                             clear_reset_pass();
                             show_or_check_board();
                         }
                     } catch (Exception e) {
                         NLog.d("", "MyWalletRedSingleActivity onSuccess" + e.toString());
                     }
                    break;

            }
        }
    }

    /**
     * Card-list failures change nothing; a failed token request drops the queued retries. Payment
     * failures have no branch here.
     */
    @Override
    public void onFailure(int requestCode, int state, Object result) {
        switch (requestCode) {
            case GET_BIND_CARD_LIST: //绑卡
                break;
            case GET_XINFU_TOKEN:
                retry_requests.clear();
                break;
        }
    }

    /**
     * Builds the red packet message from the transaction id, name and description, attaches the
     * sender's profile, and sends it to targetId in a private conversation.
     */
    private void sendRpSingleMessage(String bao_id, String bao_desc,String  pay_money) {
        String envelopesID = bao_id;
        String envelopeMessage = bao_desc;
        String envelopeName = "小马红包";
        JrmfRedPacketMessage rongRedPacketMessage = null;
        UserInfo mUserInfo = new UserInfo(user_id, user_name, Uri.parse(userPortrait));
        // The extra JSON carries the yuan amount as text plus show_state 1, e.g.
        // {"money":"12.5","show_state":1} for 12.5.
        String m_extra= "{\"money\":\""+pay_money+"\",\"show_state\":1}";
        mUserInfo.setExtra(m_extra);
        // The last argument is the summary text: the name in brackets followed by the description.
        rongRedPacketMessage = JrmfRedPacketMessage.obtain(envelopesID, envelopeName, envelopeMessage, "[" + envelopeName + "] " + envelopeMessage);
        //设置发红包的用户信息
        rongRedPacketMessage.setUserInfo(mUserInfo);

        // Without an IM instance or client, nothing is sent and no error is shown.
        if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {

            RongIM.getInstance().getRongIMClient().sendMessage(Conversation.ConversationType.PRIVATE, targetId, rongRedPacketMessage, "您收到了一条消息", null,
                    new RongIMClient.SendMessageCallback() {
                        // Only a send failure is reported, with a toast; success needs no action.
                        @Override
                        public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
                            NToast.shortToast(mContext, "红包消息发送失败");
                        }

                        @Override
                        public void onSuccess(Integer integer) {

                        }
                    });
        }
    }

    /**
     * 32位小写MD5，
     * 利用MessageDigest转换。
     * @param content
     * @return
     */
    public String md5Decode32(String content) {
        byte[] hash;
        try {
            // Hashes the UTF-8 bytes of the text; both checked exceptions are rethrown unchecked.
            hash = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Each byte is masked to 0 to 255 and padded to two hex digits, so 0x0A gives "0a" and
            // the 16-byte digest gives 32 lowercase characters.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }


}
