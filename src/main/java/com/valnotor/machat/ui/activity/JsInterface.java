/*
 * Exposes the signed-in user's profile and tokens to a web page's JavaScript, and forwards payment
 * requests from the page to the web activity.
 */
package com.valnotor.machat.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
class JsInterface {
	private  String user_id;
	private String username;
	private String userPortrait;
	private String userphone;
	private String jstoken;
	private Context mContext;
	private String xinfu_token;
	// Stores each value as given; getUserInfo reads them on every call.
	public JsInterface(Context context, String user_id,String username,String userPortrait,String userphone,String jstoken,String xinfu_token) {
		mContext = context;
		this.user_id = user_id;
		this.username = username;
		this.userPortrait = userPortrait;
		this.userphone = userphone;
		this.jstoken = jstoken;
		this.xinfu_token = xinfu_token;
	}
	// Builds one JSON object with keys user_id, user_phone, user_name, wallet_token, user_portrait
	// and token; String.valueOf turns a null field into the text null before it is quoted.
	@JavascriptInterface
	public String getUserInfo(){

		// values are escaped so quotes in them cannot break the JSON
		return "{\"user_id\":"+JSONObject.quote(String.valueOf(user_id))+",\"user_phone\":"+JSONObject.quote(String.valueOf(userphone))+",\"user_name\":"+JSONObject.quote(String.valueOf(username))+
				",\"wallet_token\":"+JSONObject.quote(String.valueOf(xinfu_token))+",\"user_portrait\":"+JSONObject.quote(String.valueOf(userPortrait))+",\"token\":"+JSONObject.quote(String.valueOf(jstoken))+"}";
	}

	// Passes the four arguments unchanged to show_macaht_pay on the static
	// SealWebActivity.instance, which must be non-null when the page calls this.
	@JavascriptInterface
	public void showMachatPay(String money,String order_sn,String transaction_id,String appid){
		SealWebActivity.instance.show_macaht_pay(money,order_sn,transaction_id,appid);
	}

}
