/*
 * Recharges the user's wallet from a bound card: on create it reads the stored login id and a
 * locally kept token, then asks for the bound card list. The user enters an amount and opens the
 * payment panel. Typing six digits into a hidden password field then sends the charge request.
 * Each request is started through request() with an integer code, built in doInBackground and
 * handled by code in onSuccess or onFailure. A card-list or charge reply carrying code 1003 or
 * 1004, of either sign, queues that code in retry_requests and fetches a new token, after which
 * every queued code is sent again. The overlay panels are shown and hidden by visibility, and
 * clear_reset_pass wipes the typed password whenever a panel is dismissed or the card changes.
 */
package com.valnotor.machat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.XinfuCardData;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuCardResponse;
import com.valnotor.machat.server.response.XinFuChargeResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.adapter.XinFuPayListAdapter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 充值
 */

public class MyWalletMeChargeActivity extends BaseActivity {
    private ImageView backImage;//返回
    private TextView navtitle;//标题
    private EditText setRecharge;//设置充值金额
    private EditText payPassHide;//支付密码隐藏 输入框
    private TextView pass1;
    private TextView pass2;
    private TextView pass3;
    private TextView pass4;
    private TextView pass5;
    private TextView pass6;
    private ListView chosePayList;
    private Button btnNext;//下一步 充值
    private ImageView payMoneyCancel;//取消按钮
    private ImageView choseMoneyWayCancel;//取消
    private LinearLayout llAddCard;//添加银行卡 可不显示 在有数据 被动显示
    private RelativeLayout rechargeLayout;//正常显示
    private String user_id;
    private String xinfu_toke;//信付通token
    /**
     * Request codes whose reply reported an expired token; they are replayed once a
     * GET_XINFU_TOKEN reply arrives, and the list is emptied after that reply or after a token
     * failure.
     */
    private final List<Integer> retry_requests = new ArrayList<>();//token失效的请求，新token到后重发
    private List<XinfuCardData> xinfus;//信付通 所有银行卡列表
    private XinFuPayListAdapter xinfuAdapter;//信付通 银行卡列表 适配器


    private LinearLayout choseMoneyWay;//选择充值方式
    private LinearLayout payMoney;//充值
    private LinearLayout payZhezhao;//充值阴影

    private String pay_pass;//支付密码
    /**
     * Amount formatted as yuan currency for display and for the result screen, e.g. "1234.5"
     * becomes "¥1,234.50"; p_money_origin keeps the raw text that the charge request converts to
     * cents.
     */
    private String p_money;//充值金额符号
    private String p_money_origin;//充值金额
    /**
     * Stays empty until the card list loads with at least one card; the next-step button refuses
     * to continue while it is empty.
     */
    private String card_no;//信付通 银行卡号  默认第一个
    private TextView payMoneyRecharge;//充值 金额
    private TextView rechargeDesc;//充值方式 结果

    /**
     * 273 equals 0x111, so the three request codes are distinct values for the switch statements
     * below.
     */
    private final static int GET_BIND_CARD_LIST = 273;//获取信付通绑定银行卡列表
    private final static int GET_XINFU_TOKEN = 0x121;//信付通token
    private final static int CHARGE_WALLET = 0x124;//充值钱包
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletme_charge);
        setHeadVisibility(View.GONE);

        backImage = (ImageView) findViewById(R.id.titleBar_tv_left);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        navtitle = (TextView) findViewById(R.id.titleBar_title);
        navtitle.setText("充值");

        //信付通
        setRecharge = (EditText) findViewById(R.id.set_recharge);//充值金额
        payPassHide = (EditText) findViewById(R.id.pay_pass_hide);//支付密码隐藏 输入框
        choseMoneyWay = (LinearLayout) findViewById(R.id.chose_money_way);//选择充值方式
        payMoney = (LinearLayout) findViewById(R.id.pay_money);//充值
        payZhezhao = (LinearLayout) findViewById(R.id.pay_zhezhao);//充值阴影
        payMoneyCancel = (ImageView) findViewById(R.id.pay_money_cancel);//充值取消按钮
        choseMoneyWayCancel = (ImageView) findViewById(R.id.chose_money_way_cancel);//选择充值方式取消按钮
        payMoneyRecharge = (TextView) findViewById(R.id.pay_money_recharge);//充值金额
        rechargeDesc = (TextView) findViewById(R.id.recharge_desc);//充值方式  银行卡号


        pay_pass = "";//支付密码
        card_no = "";//信付通银行卡号 默认 第一个卡号
        //获取token
        sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        // The cached token is read before the card list request because GET_BIND_CARD_LIST sends
        // xinfu_toke; if it has expired, the 1003/1004 branch in onSuccess refreshes it and
        // resends.
        xinfu_toke = comGetTokenData(user_id);
        request(GET_BIND_CARD_LIST, true);
        //下一步 充值
        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String recharge_money = setRecharge.getText().toString().trim();
                // The amount is checked before the card, so an empty amount is reported first even
                // when no card is bound.
                if (TextUtils.isEmpty(recharge_money)) {
                    NToast.shortToast(mContext, "请输入充值金额");
                } else if (TextUtils.isEmpty(card_no)) {
                    NToast.shortToast(mContext, "请先绑定幸福卡");
                } else {
                    p_money_origin = recharge_money;
                    // Safe to parse because the amount watcher below turns a lone "." into "0."
                    // and keeps at most two decimals.
                    p_money = getMoneyType(recharge_money);
                    payMoneyRecharge.setText(p_money);//充值 金额
                    payZhezhao.setVisibility(View.VISIBLE);
                    payMoney.setVisibility(View.VISIBLE);

                    // Focuses the hidden password field and raises the keyboard so digits can be
                    // typed straight away; the six boxes only mirror what is typed there.
                    show_or_check_board();
                }
            }
        });
        llAddCard = (LinearLayout) findViewById(R.id.ll_add_card);
        llAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            //添加银行卡
            public void onClick(View v) {
                Intent intent = new Intent(MyWalletMeChargeActivity.this, MyWalletMeAddCardActiveActivity.class);
                startActivity(intent);
            }
        });
        payZhezhao.setOnClickListener(new View.OnClickListener() {
            @Override
            //关闭选择充值方式
            public void onClick(View v) {
                // The shade only closes the card chooser; while the payment panel is open the
                // shade stays visible and this click does nothing.
                if (choseMoneyWay.getVisibility() == v.VISIBLE) {
                    choseMoneyWay.setVisibility(v.GONE);
                    payZhezhao.setVisibility(View.GONE);
                }
            }
        });
        // Each of the six digit boxes just refocuses the hidden field, so tapping any box reopens
        // the keyboard.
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

        xinfus = new ArrayList<>();
        xinfuAdapter = new XinFuPayListAdapter(this, xinfus);
        chosePayList = (ListView) findViewById(R.id.chose_pay_list);
        chosePayList.setAdapter(xinfuAdapter);
        //设置选中的银行卡
        xinfuAdapter.setMethod(new XinFuPayListAdapter.IJieKou() {
            @Override
            public void get_position(int position) {
                // The tapped card becomes the charge card, the chooser closes, and the loop below
                // leaves exactly one item marked with is_check 1.
                card_no = xinfus.get(position).getCard_no();
                choseMoneyWay.setVisibility(View.GONE);
                payZhezhao.setVisibility(View.GONE);
                for (int i = 0; i < xinfus.size(); i++) {
                    if (i == position) {
                        xinfus.get(i).setIs_check(1);
                    } else {
                        xinfus.get(i).setIs_check(0);
                    }
                }
                xinfuAdapter.notifyDataSetChanged();
                // Only the last four digits are shown, so a card number ending in 1234 is
                // displayed as 幸福卡(1234).
                String card_last_no = card_no.substring(card_no.length() - 4, card_no.length());
                rechargeDesc.setText("幸福卡" + "(" + card_last_no + ")");
                // Clears any partly typed password so that digits entered before the card change
                // are not sent with the new card.
                clear_reset_pass();
            }
        });

        payMoneyCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payZhezhao.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                choseMoneyWay.setVisibility(View.GONE);
                clear_reset_pass();
            }
        });
        choseMoneyWayCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payZhezhao.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                choseMoneyWay.setVisibility(View.GONE);
                clear_reset_pass();
            }
        });
        rechargeLayout = (RelativeLayout) findViewById(R.id.recharge_layout);
        rechargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and resets the password before opening the card chooser, so
                // the hidden field does not keep capturing input behind the chooser.
                hideInput();
                clear_reset_pass();
                payZhezhao.setVisibility(View.VISIBLE);
                choseMoneyWay.setVisibility(View.VISIBLE);
            }
        });

        setRecharge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Cuts the text to two digits after the point: for "12.345" the point is at index
                // 2 and 6 - 1 - 2 = 3 > 2, so the text becomes subSequence(0, 5) = "12.34".
                // Calling setText here fires this watcher again with the shortened text.
                if (charSequence.toString().contains(".")) {
                    if (charSequence.length() - 1 - charSequence.toString().indexOf(".") > 2) {
                        charSequence = charSequence.toString().subSequence(0,
                                charSequence.toString().indexOf(".") + 3);
                        setRecharge.setText(charSequence);
                        setRecharge.setSelection(charSequence.length());
                    }
                }
                // A text made only of "." becomes "0.", and the cursor is placed after the point
                // at index 2.
                if (charSequence.toString().trim().substring(0).equals(".")) {
                    charSequence = "0" + charSequence;
                    setRecharge.setText(charSequence);
                    setRecharge.setSelection(2);
                }

                // A leading zero may only be followed by a point: "05" is cut back to "0", while
                // "0.5" is kept. The early return skips nothing further because this is the last
                // check.
                if (charSequence.toString().startsWith("0") && charSequence.toString().trim().length() > 1) {
                    if (!charSequence.toString().substring(1, 2).equals(".")) {
                        setRecharge.setText(charSequence.subSequence(0, 1));
                        setRecharge.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        payPassHide.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each branch sets all six boxes, so deleting a digit also clears the dots after
                // it; e.g. going from length 3 to 2 blanks the third box.
                if (charSequence.length() == 0) {
                    pass1.setText("");
                    pass2.setText("");
                    pass3.setText("");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (charSequence.length() == 1) {
                    pass1.setText("●");
                    pass2.setText("");
                    pass3.setText("");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (charSequence.length() == 2) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (charSequence.length() == 3) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (charSequence.length() == 4) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (charSequence.length() == 5) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("●");
                    pass6.setText("");
                }
                if (charSequence.length() == 6) {
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("●");
                    pass6.setText("●");
                    // The password is captured only when the sixth digit arrives; the keyboard is
                    // hidden and the charge request uses pay_pass together with card_no and
                    // p_money_origin.
                    pay_pass = charSequence.toString();
                    hideInput();
                    //请求 信付通 充值钱包
                    request(CHARGE_WALLET, true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Throws NumberFormatException for text that is not a number. The Locale.CHINA currency format
     * adds the yuan sign, thousands grouping and two fraction digits.
     */
    public static String getMoneyType(String string) {
        Double numDouble = Double.parseDouble(string);//金额
        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.CHINA);//格式化货币
        return formatter.format(numDouble);
    }

    /**
     * Uses the window's decor view token to close the keyboard whichever view holds focus; if the
     * decor view does not exist yet, nothing is done.
     */
    protected void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * SHOW_FORCED raises the keyboard even when the field was focused from code rather than by a
     * touch.
     */
    public void show_or_check_board() {
        //自动打开软键盘
        payPassHide.setFocusable(true);
        payPassHide.setFocusableInTouchMode(true);
        payPassHide.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(payPassHide, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Setting the hidden field to "" also fires its watcher with length 0, which blanks the boxes
     * again; pay_pass is reset directly so an old value cannot be resent.
     */
    public void clear_reset_pass() {
        payPassHide.setText("");
        pay_pass = "";//重置支付密码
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
            case GET_XINFU_TOKEN:
                return action.getXinFuToken(user_id);

            case GET_BIND_CARD_LIST:
                return action.getCards(xinfu_toke);

            case CHARGE_WALLET:
                // Converts yuan to whole cents. Rounding matters because binary doubles drift:
                // 0.29 * 100 gives 28.999999999999996, which a plain cast would truncate to 28,
                // whereas Math.round gives 29.
                Double moneyDouble = Double.parseDouble(p_money_origin) * 100;
                int moneyInt = (int) Math.round(moneyDouble);
                String moneyStr = String.valueOf(moneyInt);
                // The password is sent as its MD5 hex digest, never as the typed digits.
                String pay_passmd5 = md5Decode32(pay_pass);
                return action.chargeWallet(xinfu_toke, card_no, moneyStr, pay_passmd5);//充值钱包
        }
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        if (result != null) {
            try {
                switch (requestCode) {
                    case GET_XINFU_TOKEN:
                        XinFuTokenResponse xinToeknResponse = (XinFuTokenResponse) result;
                        // On code 0, the stored token is deleted and the new one inserted with its
                        // expiry. The queued requests are then resent so they use the new
                        // xinfu_toke. The queue is cleared even when the token reply fails.
                        if (xinToeknResponse.getCode() == 0) {
                            //获取token成功
                            xinfu_toke = xinToeknResponse.data.token;
                            comDeleteData();//删除token 数据
                            comInsertData(xinToeknResponse.data.token, xinToeknResponse.data.expires_in, user_id);
                            for (int code : retry_requests) {
                                request(code, true);
                            }
                        }
                        retry_requests.clear();
                        break;

                    case GET_BIND_CARD_LIST:
                        XinFuCardResponse xinResponse = (XinFuCardResponse) result;
                        Log.e("result", "result=" + result);
                        if (xinResponse.getCode() == 0) {
                            // The first returned card becomes the default charge card and is
                            // marked as selected before the list is added to the adapter. An empty
                            // list shows the add-card row instead of the recharge row.
                            if (xinResponse.data.cards.size() > 0) {
                                llAddCard.setVisibility(View.GONE);
                                rechargeLayout.setVisibility(View.VISIBLE);
                                card_no = xinResponse.data.cards.get(0).getCard_no();
                                xinResponse.data.cards.get(0).setIs_check(1);
                                String card_last_no = card_no.substring(card_no.length() - 4, card_no.length());
                                rechargeDesc.setText("幸福卡" + "(" + card_last_no + ")");
                                xinfus.addAll(xinResponse.data.cards);
                                xinfuAdapter.notifyDataSetChanged();
                            } else {
                                llAddCard.setVisibility(View.VISIBLE);
                                rechargeLayout.setVisibility(View.GONE);
                            }
                        }
                        // Checked separately from code 0, and by absolute value so that 1003,
                        // -1003, 1004 and -1004 all trigger a token refresh followed by a resend
                        // of the card list.
                        if (Math.abs(xinResponse.getCode()) == 1003 || Math.abs(xinResponse.getCode()) == 1004) {
                            //用户token失效，新token到后重发
                            retry_requests.add(GET_BIND_CARD_LIST);
                            request(GET_XINFU_TOKEN, true);
                        }
                        break;

                    case CHARGE_WALLET:
                        XinFuChargeResponse xinChargeResponse = (XinFuChargeResponse) result;
                        // On success, the result screen receives both the formatted and the raw
                        // amount, and this activity finishes so it cannot be submitted again with
                        // Back.
                        if (xinChargeResponse.getCode() == 0) {
                            //充值成功 界面
                            Intent intent = new Intent(this, MyWalletMeRechargeEndActivity.class);
                            intent.putExtra("pay_money", p_money);
                            intent.putExtra("p_money_origin",p_money_origin);
                            startActivity(intent);
                            finish();
                        } else {
                            // An expired token queues the charge for a resend; pay_pass, card_no
                            // and p_money_origin are kept, so the resend uses the same values.
                            if (Math.abs(xinChargeResponse.getCode()) == 1003 || Math.abs(xinChargeResponse.getCode()) == 1004) {
                                //用户token失效，新token到后重发
                                retry_requests.add(CHARGE_WALLET);
                                request(GET_XINFU_TOKEN, true);
                            } else {
                                // For any other error, the password is wiped, the keyboard is
                                // reopened for a new attempt and the server message is shown.
                                clear_reset_pass();
                                show_or_check_board();
                                NToast.shortToast(mContext, xinChargeResponse.getMsg());
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                NLog.d("", "MyWalletMeChargeActivity onSuccess" + e.toString());
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // If the token request fails, the queued requests are dropped so a later token reply does
        // not resend stale requests; other failures are not handled here.
        switch (requestCode) {
            case GET_XINFU_TOKEN:
                retry_requests.clear();
                break;

            case GET_BIND_CARD_LIST:
                break;
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes; both checked exceptions are
     * wrapped in RuntimeException.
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
            // Bytes below 0x10 get a leading zero because toHexString omits it; e.g. 0x0a gives
            // "a", so "0" is added first to keep two characters per byte.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
}
