/*
 * Shows the wallet page. It reads the login id from the "config" preferences, takes the stored
 * token for that id, and asks for wallet info as soon as the screen is created. Each request code
 * picks the server call made in doInBackground and the branch that handles its answer in
 * onSuccess. Those branches share the token field and the retry list: a 1003/1004 answer queues
 * its own code and asks for a token, and the token branch stores the new token, re-sends every
 * queued code, then empties the list.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuBalanceResponse;
import com.valnotor.machat.server.response.XinFuGetWalletInfoResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyWalletMeActivity extends BaseActivity {

	private ImageView backImage;
	private final static int GET_XINFU_TOKEN = 289;
	private final static int GET_WALLET_INFO = 290;
	private final static int GET_WALLET_BALANCE = 291;
	private RelativeLayout rlmybank,rlSecureSetting,rlTradeDetail;
	private TextView tvChange,tvRecharge; // 零钱，充值

	/**
	 * Token sent with the wallet calls. It starts as the stored value and is replaced whenever a
	 * token request returns code 0.
	 */
	private String xinfu_toke;
	// Requests answered 1003/1004, re-sent once a new token has come.
	private final List<Integer> retry_requests = new ArrayList<>();
	/**
	 * True when the wallet info reports is_paypassword other than 0. It is false otherwise, and
	 * before any info has arrived.
	 */
	private boolean has_pass = false;

	private SharedPreferences sp;
	private String user_id ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mywalletme);
		setHeadVisibility(View.GONE);

		sp = getSharedPreferences("config", MODE_PRIVATE);
		user_id = sp.getString("loginid", "");

		// 返回
		backImage = (ImageView) findViewById(R.id.titleBar_tv_left);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MyWalletMeActivity.this.finish();
			}
		});

		// 我的银行卡
		rlmybank = (RelativeLayout) findViewById(R.id.rl_mybank);
		rlmybank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyWalletMeActivity.this,MyWalletMeAddCardActivity.class);
				startActivity(intent);
			}
		});

		// 安全设置
		rlSecureSetting = (RelativeLayout) findViewById(R.id.rl_secureSetting);
		rlSecureSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyWalletMeActivity.this,MyWalletPassSetActivity.class);
				startActivity(intent);
			}
		});

		// 零钱明细
		rlTradeDetail = (RelativeLayout) findViewById(R.id.rl_tradeDetail);
		rlTradeDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		// 零钱
		tvChange = (TextView) findViewById(R.id.tv_change);
		// 充值
		tvRecharge = (TextView) findViewById(R.id.tv_recharge);
		tvRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MyWalletMeActivity.this,MyWalletMeChargeActivity.class);
				startActivity(intent);
			}
		});

		// 获取信付金额
		xinfu_toke = comGetTokenData(user_id);
		request(GET_WALLET_INFO,true);
	}

	@Override
	public Object doInBackground(int requestCode, String id) throws HttpException {
		Object result = null;
		switch (requestCode) {
			case GET_XINFU_TOKEN:
				// Only this call is keyed by the login id. The other two send the token field, so
				// they use whatever value the token branch last stored.
				result = action.getXinFuToken(user_id);
				break;
			case GET_WALLET_INFO:
				result = action.getWalletInfo(xinfu_toke);
				break;
			case GET_WALLET_BALANCE:
				result = action.getWalletBalance(xinfu_toke);
				break;
		}
		return result;
	}

	@Override
	public void onSuccess(int requestCode, Object result) {
		if (result != null) {
			// 结果判断成功
			switch (requestCode) {
				case GET_XINFU_TOKEN:
					try {
						XinFuTokenResponse xinToeknResponse = (XinFuTokenResponse) result;
						// Only code 0 stores a token. The stored entry is deleted before the new
						// token and its expires_in are written. Queued requests are re-sent only
						// after xinfu_toke holds the new value, because doInBackground reads that
						// field.
						if (xinToeknResponse.getCode() == 0) {
							xinfu_toke = xinToeknResponse.data.token;
							comDeleteData();
							comInsertData(xinToeknResponse.data.token, xinToeknResponse.data.expires_in, user_id);
							for (int code : retry_requests) {
								request(code, true);
							}
						}
					} catch (Exception e) {
						NLog.d("", "MyWalletMeActivity onSuccess" + e.toString());
					}
					// Runs after success, after a non-zero code and after an exception alike. A
					// failed refresh therefore drops the queued requests instead of keeping them
					// for a later token.
					retry_requests.clear();
					break;
				case GET_WALLET_INFO:
					try {
						XinFuGetWalletInfoResponse xinInfoResponse = (XinFuGetWalletInfoResponse) result;
						if (xinInfoResponse.getCode() == 0) {
							// For example, a balance of 12345 becomes 123.45. String.valueOf and
							// getMoneyType then turn it into a currency string for the change
							// label.
							double show_money = div_double(xinInfoResponse.data.balance, 100, 2);
							String real_money = getMoneyType(String.valueOf(show_money));
							tvChange.setText(real_money);
							if(xinInfoResponse.data.is_paypassword == 0){
								has_pass = false;
							}else{
								has_pass = true;
							}
						}
						// Codes 1003 and 1004, in either sign, mean the token must be renewed; the
						// token is requested, and the info request is re-sent once it has come.
						if ((Math.abs(xinInfoResponse.getCode()) == 1003) || Math.abs(xinInfoResponse.getCode()) == 1004) {
							retry_requests.add(GET_WALLET_INFO);
							request(GET_XINFU_TOKEN, true);
						}
					} catch (Exception e) {
						NLog.d("", "MyWalletMeActivity onSuccess" + e.toString());
					}
					break;
				case GET_WALLET_BALANCE:
					try {
						XinFuBalanceResponse xinBalanceResponse = (XinFuBalanceResponse) result;
						if (xinBalanceResponse.getCode() == 0) {
							double show_money = div_double(xinBalanceResponse.data.balance, 100, 2);
							String real_money = getMoneyType(String.valueOf(show_money));
							tvChange.setText(real_money);
						}
						if ((Math.abs(xinBalanceResponse.getCode()) == 1003) || Math.abs(xinBalanceResponse.getCode()) == 1004) {
							retry_requests.add(GET_WALLET_BALANCE);
							request(GET_XINFU_TOKEN, true);
						}
					} catch (Exception e) {
						NLog.d("", "MyWalletMeActivity onSuccess" + e.toString());
					}
					break;
			}
		}
	}

	@Override
	public void onFailure(int requestCode, int state, Object result) {
		// A failed token request empties the queue, so a later, separate token success does not
		// re-send stale codes. Failures of the other two requests change nothing.
		switch (requestCode) {
			case GET_XINFU_TOKEN:
				retry_requests.clear();
				break;
			case GET_WALLET_INFO:
				break;
			case GET_WALLET_BALANCE:
				break;
		}
	}

	/**
	 * 数字转货币形式
	 */
	public static String getMoneyType(String string){
		// A non-numeric string throws NumberFormatException, which onSuccess catches and logs. The
		// currency instance for Locale.CHINA adds the currency sign and digit grouping.
		Double money = Double.parseDouble(string);
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.CHINA);
		return nf.format(money);
	}

	/**
	 * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
	 * 定精度，以后的数字四舍五入。
	 *
	 * @param v1 被除数
	 * @param v2 除数
	 * @param scale 表示表示需要精确到小数点以后几位。
	 * @return 两个参数的商
	 */
	public static double div_double(double v1, double v2, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}
		// Double.toString gives BigDecimal the short decimal form, so 0.1 stays exactly 0.1 rather
		// than its binary expansion. Rounding is half up at the scale: 1234.5 / 100 = 12.345 gives
		// 12.35. A zero divisor makes divide throw ArithmeticException.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
