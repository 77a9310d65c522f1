/*
 * Lets the user pay a merchant. The merchant id comes from an intent extra and the token is read
 * from local storage; then merchant details and wallet info are requested. A successful
 * wallet-info response records whether a payment password exists and formats the balance, then
 * requests the bound cards, which fill a choice list whose first row is the balance. Tapping pay
 * opens a sheet with a hidden six-character password field, and the sixth character sends the
 * scan-pay request. Every call goes through request(code): doInBackground builds it and onSuccess
 * handles the result. A token-error result queues the code in retry_requests and fetches a new
 * token, after which the queued codes are sent again.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnotor.machat.MyImageView;
import com.valnotor.machat.R;
import com.valnotor.machat.model.XinfuCardData;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuCardResponse;
import com.valnotor.machat.server.response.XinFuGetMchResponse;
import com.valnotor.machat.server.response.XinFuGetWalletInfoResponse;
import com.valnotor.machat.server.response.XinFuJsapiPayResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.adapter.XinFuPayListAdapter;
import com.valnotor.machat.ui.widget.MyWalletSetPassDialog;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyWalletMeShopPayActivity extends BaseActivity implements MyWalletSetPassDialog.ItemClickListener {
    private SharedPreferences sp;
    private String user_id;

    /**
     * Request codes passed to request(), and then back into doInBackground and
     * onSuccess/onFailure, to tell the calls apart.
     */
    private static final int GET_BIND_CARD_LIST = 273;
    private static final int SCAN_PAY = 276;
    private static final int GET_XINFU_TOKEN = 289;//获取新福token
    private static final int GET_MCH = 290;//获取商家信息
    private static final int GET_WALLET_INFO = 291;

    private Button btn_lingsure;
    private ImageView lingcancel;
    private ImageView chosecancel;

    private EditText payPassHide;
    private TextView pass1;
    private TextView pass2;
    private TextView pass3;
    private TextView pass4;
    private TextView pass5;
    private TextView pass6;

    //改变支付方式部分
    private ListView chosePayList;
    private LinearLayout chosemoneyway; //选择付款方式层
    private LinearLayout payling; //付款确认层
    private LinearLayout paylingway; //付款改变支付方式层
    private LinearLayout payzhezhao; //遮罩层

    //支付零钱层部分
    private TextView tv_lingmoney; //付款金额
    private TextView mcPayDesc; //支付方式

    //组装付款信息层
    private TextView tvcanael; // 取消
    private TextView tvpaynow; //立即付款
    private TextView tvpaymoney; //商家名称
    private EditText randPayMoney;

    private ImageView mcPayImg;
    private MyImageView mchLogo;

    /**
     * Rows of the payment-method list; after GET_BIND_CARD_LIST succeeds, index 0 is the balance
     * entry and the bound cards follow it.
     */
    private List<XinfuCardData> xinfus;
    private XinFuPayListAdapter xinfuAdapter;

    private String p_money; //转型后的金额，货币格式
    private String p_money_origin;//输入的金额，未转型
    private String card_no;//已绑定卡的卡号
    /**
     * 0 means pay from the balance (card_no empty), 1 means pay with the card stored in card_no;
     * show_pay and the list callback depend on this pairing.
     */
    private int pay_type;
    /**
     * Set only when the hidden field reaches six characters; clear_reset_pass empties it again, so
     * a failed payment needs a fresh entry.
     */
    private String pay_pass;
    private String payMoney; //付款金额
    private String mchid; //商家id

    private String xinfu_toke; //新福token
    /**
     * Each queued code is sent again once, after GET_XINFU_TOKEN succeeds; the list is emptied
     * after that response and after a token failure.
     */
    private final List<Integer> retry_requests = new ArrayList<>(); //token过期或无效的请求，新token到后重发
    /**
     * Raw balance from the wallet-info response; it is divided by 100 for display, so 12345 shows
     * as 123.45.
     */
    private int yue_money; //新福余额
    private String yue_money_str; //新福余额xx.xx格式

    /**
     * Stays false until wallet info returns with a password flag, so tapping pay before that opens
     * the set-password dialog.
     */
    private boolean has_pass = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletme_shoppay);
        setHeadVisibility(View.GONE);
        pay_type = 0;//0默认为零钱
        pay_pass = "";//支付密码
        card_no = ""; //选择的卡号
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        // A link opened with ACTION_VIEW may carry the amount in its payMoney query parameter; for
        // a normal launch it stays empty and uri stays null.
        String web_payMoney ="";
        Uri uri = null;
        String action = getIntent().getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            uri = getIntent().getData();
            if(uri!=null){
                web_payMoney = uri.getQueryParameter("payMoney");
            }
        }
        mchLogo=(MyImageView) findViewById(R.id.mch_logo);
        mcPayDesc=(TextView) findViewById(R.id.mc_pay_desc);
        tvpaymoney=(TextView) findViewById(R.id.tv_pay_money);
        randPayMoney=(EditText) findViewById(R.id.rand_pay_money);
        tvcanael=(TextView)findViewById(R.id.tv_cancel);
        tvpaynow=(TextView)findViewById(R.id.tv_pay_now);
        tvcanael.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvpaynow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获当前输入的付款金额；通付款金额做处理后付款
                String randpmoney=randPayMoney.getText().toString().trim();
                if(TextUtils.isEmpty(randpmoney)){
                    NToast.shortToast(mContext, "请输入付款金额");
                }else {
                        p_money_origin=randpmoney;
                        // Keeps the typed text for the cent conversion in SCAN_PAY and a
                        // currency-formatted copy for display, e.g. "12.5" is shown with a yuan
                        // sign as 12.50.
                        p_money = getMoneyType(randpmoney);
                        if(has_pass){
                            show_pay();
                            show_or_check_board();
                        }else{
                            //未设置支付密码时弹出设置密码对话框
                            MyWalletSetPassDialog cDialog = new MyWalletSetPassDialog(mContext);
                            // The cast works because this activity implements the dialog listener;
                            // OnItemClick below then closes the activity.
                            cDialog.setItemClickListener((MyWalletSetPassDialog.ItemClickListener) mContext);
                            cDialog.show();
                        }
                }
            }
        });

        mchid = getIntent().getStringExtra("mchid"); //商家id
        if(uri!=null) {
            payMoney = web_payMoney;
        }

        // Must run before the first request, because doInBackground sends xinfu_toke with every
        // call except the token fetch.
        xinfu_toke = comGetTokenData(user_id); //从数据库读取token


        // Uses the stored token; if the server rejects it, onSuccess queues GET_MCH and retries it
        // after a new token arrives.
        request(GET_MCH, true); //查询商家信息

        mcPayImg = (ImageView) findViewById(R.id.mc_pay_img);
        lingcancel = (ImageView) findViewById(R.id.pay_money_ling_cancel);

        chosecancel = (ImageView) findViewById(R.id.chose_money_way_cancel);

        lingcancel.setOnClickListener(new View.OnClickListener() {//零钱付款窗口的关闭按钮
            @Override
            public void onClick(View v) {
                payzhezhao.setVisibility(View.GONE);
                payling.setVisibility(View.GONE);

            }
        });

        // Closing the method chooser goes back to the payment sheet for the current pay_type.
        chosecancel.setOnClickListener(new View.OnClickListener() {//改变支付方式窗口的关闭按钮
            @Override
            public void onClick(View v) {
                chosemoneyway.setVisibility(View.GONE);
                show_pay();

            }
        });

        // Each of the six password cells only refocuses the hidden field and opens the keyboard;
        // the digits go into payPassHide.
        pass1 = (TextView) findViewById(R.id.pay_pass_1);
        pass1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                show_or_check_board();
            }
        });
        pass2 = (TextView) findViewById(R.id.pay_pass_2);
        pass2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                show_or_check_board();
            }
        });
        pass3 = (TextView) findViewById(R.id.pay_pass_3);
        pass3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                show_or_check_board();
            }
        });
        pass4 = (TextView) findViewById(R.id.pay_pass_4);
        pass4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                show_or_check_board();
            }
        });
        pass5 = (TextView) findViewById(R.id.pay_pass_5);
        pass5.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                show_or_check_board();
            }
        });
        pass6 = (TextView) findViewById(R.id.pay_pass_6);
        pass6.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                show_or_check_board();
            }
        });

        //选择支付方式层
        chosemoneyway = (LinearLayout) findViewById(R.id.chose_money_way);

        //零钱支付层
        payling = (LinearLayout) findViewById(R.id.pay_money_ling);//零钱付款子选项
        paylingway = (LinearLayout) findViewById(R.id.pay_money_ling_way);//零钱付款改变付款方式
        payzhezhao = (LinearLayout) findViewById(R.id.pay_zhezhao);

        chosemoneyway.setOnClickListener(new View.OnClickListener() {//点击选择付款方式层
            @Override
            public void onClick(View v) {
                chosemoneyway.setVisibility(View.GONE);
                show_pay();
            }
        });

        // Switching from the payment sheet to the method chooser hides the keyboard so the list is
        // not covered.
        paylingway.setOnClickListener(new View.OnClickListener() {//零钱付款改变付款方式
            @Override
            public void onClick(View v) {
                payling.setVisibility(View.GONE);
                chosemoneyway.setVisibility(View.VISIBLE);
                hideInput();
            }
        });

        tv_lingmoney = (TextView) findViewById(R.id.pay_money_ling_money); //零钱付款金额
        btn_lingsure = (Button) findViewById(R.id.pay_money_ling_sure);//零钱确认付款按钮
        // Sends the payment with whatever is in pay_pass at that moment, which may be fewer than
        // six characters or empty.
        btn_lingsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //零钱付款需要调用扫码网络请求
                request(SCAN_PAY, true);
            }
        });

        xinfus = new ArrayList<>();
        xinfuAdapter = new XinFuPayListAdapter(MyWalletMeShopPayActivity.this, xinfus);
        chosePayList = (ListView) findViewById(R.id.chose_pay_list);

        chosePayList.setAdapter(xinfuAdapter);
        xinfuAdapter.setMethod(new XinFuPayListAdapter.IJieKou() {
            @Override
            public void get_position(int pos) {
               // Position 0 is always the balance row inserted before the cards, so any larger
               // position is a card.
               if(pos>0){ //选择卡付款
                   pay_type = 1;
                   card_no = xinfus.get(pos).getCard_no();
               } else {//选择的余额支付
                   pay_type = 0;
                   card_no = "";
               }
               chosemoneyway.setVisibility(View.GONE);
               // Marks only the tapped row as checked, so exactly one method shows as selected
               // after the refresh.
               for (int i = 0; i < xinfus.size(); ++i) {
                        if(i == pos){
                            xinfus.get(i).setIs_check(1);
                        } else {
                            xinfus.get(i).setIs_check(0);
                        }
               }
               xinfuAdapter.notifyDataSetChanged();
               show_pay();
            }
        });

        //切割输入的金额，保留两位小数
        randPayMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Cuts input to two decimal places, e.g. "12.345" becomes "12.34" with the cursor
                // at the end.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        randPayMoney.setText(s);
                        randPayMoney.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0.", and the cursor goes after it.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    randPayMoney.setText(s);
                    randPayMoney.setSelection(2);
                }

                // A leading zero may only be followed by a decimal point, so "05" is reset to "0"
                // while "0.5" is kept.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        randPayMoney.setText(s.subSequence(0, 1));
                        randPayMoney.setSelection(1);
                        return;
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        payPassHide = (EditText) findViewById(R.id.pay_pass_hide);
        payPassHide.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Shows one dot per typed character, so the six cells mirror the length of the
                // hidden field.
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
                // The sixth character completes the password: it is stored, the keyboard closes
                // and the payment is sent without a confirm tap.
                if (s.length() == 6) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("●");
                    pass6.setText("●");
                    pay_pass = s.toString(); //获取支付密码
                    hideInput();
                    request(SCAN_PAY, true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        request(GET_WALLET_INFO, true); //获取新福钱包余额

    }

    /**
     * Double.parseDouble throws NumberFormatException on text that is not a number; the result
     * uses the China locale currency format.
     */
    public static String getMoneyType(String str) {
        Double money = Double.parseDouble(str);
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.CHINA);
        return format.format(money);
    }

    /**
     * Shows the dimmed background and the payment sheet with the formatted amount and a label for
     * the current method. For a card only its last four characters are shown, e.g. "...1234" gives
     * (1234). It ends by clearing any partial password and opening the keyboard for a new entry.
     */
    public void show_pay() { //显示零钱界面
        payzhezhao.setVisibility(View.VISIBLE);
        tv_lingmoney.setText(p_money);
        payling.setVisibility(View.VISIBLE);
        if (pay_type == 0) {
            mcPayDesc.setText("幸福钱包零钱(￥" + yue_money_str + ")");
            mcPayImg.setImageResource(R.drawable.jrmf_w_ic_change);
        } else {
            String card_last_no = card_no.substring(card_no.length()-4, card_no.length());
            mcPayDesc.setText("幸福卡(" + card_last_no + ")");
            mcPayImg.setImageResource(R.drawable.jrmf_w_bank_setting);
        }
        clear_reset_pass(); //重置支付密码控件
        show_or_check_board(); //弹出键盘
    }

    /**
     * Uses the decor view's window token; if no decor view exists yet, nothing is hidden.
     */
    protected void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * The hidden field has to be focusable and focused before showSoftInput, or the keyboard would
     * not send keys to it.
     */
    public void show_or_check_board() {
        payPassHide.setFocusable(true);
        payPassHide.setFocusableInTouchMode(true);
        payPassHide.requestFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(payPassHide, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Clearing payPassHide also fires its watcher, which blanks the dots; the cells are blanked
     * here too.
     */
    public void clear_reset_pass() { //重置支付密码控件
        payPassHide.setText("");
        pay_pass = "";
        pass1.setText("");
        pass2.setText("");
        pass3.setText("");
        pass4.setText("");
        pass5.setText("");
        pass6.setText("");
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case GET_BIND_CARD_LIST: {
                return action.getCards(xinfu_toke);
            }
            case SCAN_PAY:{
                // Converts yuan to whole cents; Math.round absorbs floating-point error, e.g.
                // "12.34" times 100 is near 1234 but not exactly, and rounds to 1234.
                Double moneyDouble = Double.parseDouble(p_money_origin) * 100; //金额转换为分
                int curr_total_int = (int) Math.round(moneyDouble);
                String curr_total = String.valueOf(curr_total_int);
                // The MD5 hex digest of the password is sent, not the typed characters.
                String general_pay_pass = md5Decode32(pay_pass);
                return action.scanPay(xinfu_toke, card_no, mchid, curr_total, general_pay_pass);
            }
            case GET_XINFU_TOKEN: {
                return action.getXinFuToken(user_id);
            }
            case GET_MCH: {
                return action.getMch(xinfu_toke,mchid);
            }
            case GET_WALLET_INFO: {
                return action.getWalletInfo(xinfu_toke);
            }
        }
        // Codes with no case return null, which onSuccess ignores.
        return null;


    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        if (result != null) {
            switch (requestCode) {
                case GET_BIND_CARD_LIST:
                    try {
                        XinFuCardResponse xinResponse = (XinFuCardResponse) result;
                        if (xinResponse.getCode() == 0) {//请求成功
                            // The balance entry is inserted before the cards, which is why
                            // position 0 means balance in the list callback.
                            xinfus.add(new XinfuCardData(yue_money_str, 1, -1));
                            xinfus.addAll(xinResponse.data.cards);
                            xinfuAdapter.notifyDataSetChanged();
                        }

                        // Codes 1003 or 1004, either sign, queue this request and fetch a new
                        // token; the same check follows every response below.
                        if (Math.abs(xinResponse.getCode()) == 1003 || Math.abs(xinResponse.getCode()) == 1004) {
                            retry_requests.add(GET_BIND_CARD_LIST);
                            request(GET_XINFU_TOKEN, true); //token过期或无效再次获取token并执行本请求
                        }
                    } catch (Exception e) {
                        NLog.d("", "MyWalletMeShopPayActivity onSuccess" + e.toString());
                    }

                    break;

                case SCAN_PAY:
                    try {
                        XinFuJsapiPayResponse xinPayResponse = (XinFuJsapiPayResponse) result;
                        // On success, opens the end page with both the formatted and the typed
                        // amount and closes this screen; the break leaves the switch so no retry
                        // or toast follows.
                        if (xinPayResponse.getCode() == 0) {//跳转付款结束页面
                            Intent intent = new Intent(this, MyWalletMePayEndActivity.class);
                            intent.putExtra("pay_money", p_money);
                            intent.putExtra("p_money_origin", p_money_origin);
                            startActivity(intent);
                            finish();
                            break;
                        }

                        if (Math.abs(xinPayResponse.getCode()) == 1003 || Math.abs(xinPayResponse.getCode()) == 1004) {
                            retry_requests.add(SCAN_PAY);
                            request(GET_XINFU_TOKEN, true);
                            break;
                        }

                        //支付失败，提示后重置支付密码
                        NToast.shortToast(mContext, xinPayResponse.getMsg());
                        clear_reset_pass();
                    } catch (Exception e) {
                        NLog.d("", "MyWalletMeShopPayActivity onSuccess" + e.toString());
                    }
                    break;

                case GET_XINFU_TOKEN:
                    try {
                        XinFuTokenResponse xinToeknResponse = (XinFuTokenResponse) result;
                        if (xinToeknResponse.getCode() == 0) { //请求成功
                            // Replaces the stored token before sending the queued requests again,
                            // so they use the new one and the next launch reads it from storage.
                            xinfu_toke = xinToeknResponse.data.token;
                            comDeleteData();
                            comInsertData(xinToeknResponse.data.token, xinToeknResponse.data.expires_in, user_id);
                            for (int code : retry_requests) {
                                request(code, true);
                            }
                        }
                    } catch (Exception e) {
                        NLog.d("", "MyWalletMeShopPayActivity onSuccess" + e.toString());
                    }
                    // Runs even when the token response has a non-zero code or parsing throws, so
                    // queued requests are dropped rather than kept for a later token.
                    retry_requests.clear();
                    break;

                case GET_MCH:
                    try {
                        XinFuGetMchResponse xinMchResponse = (XinFuGetMchResponse) result;
                        if (xinMchResponse.getCode() == 0) {
                            tvpaymoney.setText(xinMchResponse.data.mch_name);
                            mchLogo.setImageURL(xinMchResponse.data.logo);
                        }

                        if (Math.abs(xinMchResponse.getCode()) == 1003 || Math.abs(xinMchResponse.getCode()) == 1004) {
                            retry_requests.add(GET_MCH);
                            request(GET_XINFU_TOKEN, true);
                        }
                    } catch (Exception e) {
                        NLog.d("", "MyWalletMeShopPayActivity onSuccess" + e.toString());
                    }
                    break;

                case GET_WALLET_INFO:
                    try {
                        XinFuGetWalletInfoResponse xinInfoResponse = (XinFuGetWalletInfoResponse)result;
                        if (xinInfoResponse.getCode() == 0) {
                            // A zero flag means no payment password, so the pay button opens the
                            // set-password dialog instead of the sheet.
                            if (xinInfoResponse.data.is_paypassword == 0) {
                                has_pass = false; //没有设置支付密码
                            } else {
                                has_pass = true; //设置了支付密码
                            }

                            yue_money = xinInfoResponse.data.balance;

                            // Balance 12345 gives 123.45 and then "123.45"; balance 5 gives 0.05
                            // and "0.05".
                            double show_money = Double.parseDouble(String.valueOf(div_double(yue_money, 100.00, 2)));
                            yue_money_str = new DecimalFormat("0.00").format(show_money);
                            // Cards are requested only after the balance string exists, because
                            // the balance row built from it goes first in the list.
                            request(GET_BIND_CARD_LIST, true);
                        }
                        if (Math.abs(xinInfoResponse.getCode()) == 1003 || Math.abs(xinInfoResponse.getCode()) == 1004) {
                            retry_requests.add(GET_WALLET_INFO);
                            request(GET_XINFU_TOKEN, true);
                        }
                    } catch(Exception e) {
                        NLog.d("", "MyWalletMeShopPayActivity onSuccess" + e.toString());
                    }
                    break;

            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        if (result == null) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            NToast.shortToast(mContext, result.toString());
        }
        switch (requestCode) {
            case GET_XINFU_TOKEN:
                retry_requests.clear();
                break;
            default: {
            }
            break;
        }
    }

    @Override
    public void OnItemClick(int flag) {
        finish();
    }

    //精确除法，结果保留scale位小数并四舍五入
    public static double div_double(double v1, double v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as lowercase hex, always 32 characters, because
     * bytes below 0x10 get a leading zero: 0x0a becomes "0a", not "a".
     */
    public String md5Decode32(String content) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }




}
