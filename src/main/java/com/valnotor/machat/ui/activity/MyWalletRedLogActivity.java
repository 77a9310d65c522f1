/*
 * Shows a wallet's red-packet history as two tabbed lists, received and sent, each filled from an
 * in-memory list of RedLogData through its own MyWalletRedLogAdapter. onCreate reads a stored
 * token with comGetTokenData and then asks for the bound card list. doInBackground and onSuccess
 * switch on the same request codes that this class passes to request. When the card reply reports
 * code 1003 or 1004, a token request follows. A successful token reply replaces the field and the
 * stored record, then repeats the card request, so the card and token requests can alternate until
 * a card reply carries neither code.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.RedLogData;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuCardResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.adapter.MyWalletRedLogAdapter;
import com.velnetor.rplib.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

//我的钱包红包记录
public class MyWalletRedLogActivity extends BaseActivity {
    //获取银行卡列表
    private static final int GET_BIND_CARD_LIST = 273;
    /**
     * Request code for fetching a new token. It must differ from GET_BIND_CARD_LIST, since both
     * switches pick the branch by this value alone.
     */
    private static final int GET_XINFU_TOKEN = 289;
    private ActionBarView actionbar;
    private LinearLayout receive_baobao,send_baobao,ll_in,ll_out;
    private ImageView tab_left_line,tab_right_line;
    private TextView tv_in,tv_out;
    private MyWalletRedLogAdapter redLogAdapter,sendRedLogAdapter;
    private ListView walletRedlog,sendRedlog;
    private List<RedLogData> redLogList;
    private List<RedLogData> sendRedLogList;
    /**
     * xinfu_toke is the token sent with each card request and is overwritten after a successful
     * refresh. user_id comes from the "loginid" preference and is an empty string when that key is
     * absent.
     */
    private String targetId,xinfu_toke,user_id;
    /**
     * Read from the intent with a default of 0 when the extra is missing.
     */
    private int send_type;
    private SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletred_log);
        setHeadVisibility(View.GONE);
        Intent intent = getIntent();
        targetId = intent.getStringExtra("targetId");
        send_type = intent.getIntExtra("send_type",0);
        // Private "config" preferences, read here only for the login id.
        sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        actionbar = (ActionBarView) findViewById(R.id.actionbar);
        // The listener is set on the whole action bar, so a tap anywhere on it closes the
        // activity, not just a back button.
        actionbar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        receive_baobao = (LinearLayout) findViewById(R.id.receive_baobao);
        send_baobao = (LinearLayout) findViewById(R.id.send_baobao);
        ll_in = (LinearLayout) findViewById(R.id.ll_in);
        ll_out = (LinearLayout) findViewById(R.id.ll_out);
        tv_in = (TextView) findViewById(R.id.tv_in);
        tv_out = (TextView) findViewById(R.id.tv_out);
        tab_left_line = (ImageView) findViewById(R.id.id_tab_left_line);
        tab_right_line = (ImageView) findViewById(R.id.id_tab_right_line);
        // The two tab headers switch panels. Each handler sets colours and visibility on all four
        // views, so the tabs never show a mixed state.
        ll_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                left_show();
            }
        });
        ll_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                right_show();
            }
        });
        // Received records are built here in memory before the adapter is created, so the list
        // already holds its 23 rows when the ListView first lays out.
        redLogList = new ArrayList<>();
        redLogList.add(new RedLogData("2019-10-31 10:10:10","99.99","好的包",1,0));
        redLogList.add(new RedLogData("2019-10-31 12:12:12","88.77","红眼包",2,1));
        redLogList.add(new RedLogData("2019-10-31 11:11:11","77.99","顶级包",3,2));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",0,3));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","小小锋",1,0));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","哈哈哈",2,1));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","呵呵呵",3,2));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","嘻嘻嘻",0,3));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","啦啦啦",1,0));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","哒哒哒",2,1));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","吗吗吗",3,2));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","哦哦哦",0,3));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","嗯嗯嗯",1,0));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",2,1));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",3,2));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",0,3));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",1,0));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",2,1));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",3,2));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",0,3));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",1,0));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",2,1));
        redLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",3,2));
        redLogAdapter = new MyWalletRedLogAdapter(this,redLogList);
        walletRedlog = (ListView) findViewById(R.id.wallet_redlog);
        walletRedlog.setAdapter(redLogAdapter);
        // This only reacts when scrolling stops. Moving through the list triggers nothing, and
        // onScroll is left empty.
        walletRedlog.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                    switch (scrollState) {

                        case OnScrollListener.SCROLL_STATE_IDLE:
                            // The check passes when the last visible position is the final index.
                            // With the 23 received rows, that is position 22, and only then is the
                            // message logged.
                            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            Log.e("dddd", "已到底部,加载更多数据");
                            }
                            break;
                        default:
                            break;
                    }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // The sent list holds 12 records, so its scroll check below fires once position 11 is
        // visible after scrolling stops.
        sendRedLogList = new ArrayList<>();
        sendRedLogList.add(new RedLogData("2019-10-31 10:10:10","99.99","好的包",1,0));
        sendRedLogList.add(new RedLogData("2019-10-31 12:12:12","88.77","红眼包",2,1));
        sendRedLogList.add(new RedLogData("2019-10-31 11:11:11","77.99","顶级包",3,2));
        sendRedLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",0,3));
        sendRedLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",1,0));
        sendRedLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",1,1));

        sendRedLogList.add(new RedLogData("2019-10-31 10:10:10","99.99","好的包",1,0));
        sendRedLogList.add(new RedLogData("2019-10-31 12:12:12","88.77","红眼包",2,1));
        sendRedLogList.add(new RedLogData("2019-10-31 11:11:11","77.99","顶级包",3,2));
        sendRedLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",0,3));
        sendRedLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",1,0));
        sendRedLogList.add(new RedLogData("2019-10-31 13:13:13","99.88","大头包",1,1));
        // Each tab gets its own adapter over its own list, so changes to one list do not affect
        // the other tab.
        sendRedLogAdapter = new MyWalletRedLogAdapter(this,sendRedLogList);
        sendRedlog = (ListView) findViewById(R.id.send_redlog);
        sendRedlog.setAdapter(sendRedLogAdapter);
        sendRedlog.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                    switch (scrollState) {
                        case OnScrollListener.SCROLL_STATE_IDLE:
                            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                                Log.e("dddd", "已到底部,send加载更多数据");
                            }
                            break;
                        default:
                            break;
                    }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // The token must be read before the card request is queued, because doInBackground passes
        // the field's current value to getCards.
        xinfu_toke = comGetTokenData(user_id);
        // The first network call made by this screen. A token refresh follows only if the card
        // reply reports 1003 or 1004.
        request(GET_BIND_CARD_LIST, true);
    }
    /**
     * Selects the received tab by giving its label and underline the title-bar colour, greying the
     * other label and whitening its underline, then showing only the receive panel.
     */
    public void left_show(){
        tv_in.setTextColor(getResources().getColor(R.color.jrmf_rp_title_bar));
        tv_out.setTextColor(getResources().getColor(R.color.color_535353));
        tab_left_line.setBackgroundColor(getResources().getColor(R.color.jrmf_rp_title_bar));
        tab_right_line.setBackgroundColor(getResources().getColor(R.color.white));
        receive_baobao.setVisibility(View.VISIBLE);
        send_baobao.setVisibility(View.GONE);
    }
    /**
     * Mirrors left_show for the sent tab: it swaps the colours and shows only the send panel.
     */
    public void right_show(){
        tv_out.setTextColor(getResources().getColor(R.color.jrmf_rp_title_bar));
        tv_in.setTextColor(getResources().getColor(R.color.color_535353));
        tab_right_line.setBackgroundColor(getResources().getColor(R.color.jrmf_rp_title_bar));
        tab_left_line.setBackgroundColor(getResources().getColor(R.color.white));
        receive_baobao.setVisibility(View.GONE);
        send_baobao.setVisibility(View.VISIBLE);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case GET_BIND_CARD_LIST:
                // Reads xinfu_toke at call time, so a retry queued after a refresh sends the new
                // token.
                return action.getCards(xinfu_toke);
            case GET_XINFU_TOKEN:
                return action.getXinFuToken(user_id);
        }
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // A null result is dropped without any message, unlike onFailure, which always shows a
        // toast.
        if (result != null) {
            switch (requestCode) {
                case GET_BIND_CARD_LIST:
                    try {
                        // A result of the wrong type throws ClassCastException here. The catch
                        // below logs it, and the screen does not react.
                        XinFuCardResponse xinResponse = (XinFuCardResponse) result;
                        Log.e("result", "result=" + result);
                        if (xinResponse.getCode() == 0) {

                        }
                        // An error code of 1003 or 1004 counts as an invalid token whatever its
                        // sign, so both 1003 and -1003 start a refresh. The card request is
                        // retried only when the refresh answers with a new token.
                        if(Math.abs(xinResponse.getCode())==1003||Math.abs(xinResponse.getCode())==1004){
                            request(GET_XINFU_TOKEN,true);
                        }
                    } catch (Exception e) {
                        NLog.d("", "MyWalletRedLogActivity onSuccess" + e.toString());
                    }
                    break;
                case  GET_XINFU_TOKEN:
                    try {
                        XinFuTokenResponse xinToeknResponse = (XinFuTokenResponse) result;
                        // Code 0 means a new token arrived. The field is set first so the repeated
                        // card request uses it, and the stored record is replaced with the token,
                        // its expires_in and the user id.
                        if (xinToeknResponse.getCode() == 0) {
                            xinfu_toke = xinToeknResponse.data.token;
                            // The old record is deleted before the new one is inserted, so only
                            // the latest token is kept for this user.
                            comDeleteData();
                            comInsertData(xinToeknResponse.data.token,xinToeknResponse.data.expires_in,user_id);
                            request(GET_BIND_CARD_LIST,true);
                        } else if(xinToeknResponse.getCode() == -1){
                            NToast.shortToast(mContext,"用户非法");
                        }else if(xinToeknResponse.getCode() == -1000){
                            NToast.shortToast(mContext,"非法调用");
                        }else{
                            // Every other non-zero code shows the message text returned by the
                            // server.
                            NToast.shortToast(mContext,xinToeknResponse.getMsg());
                        }
                    } catch (Exception e) {
                        NLog.d("", "MyWalletRedLogActivity onSuccess" + e.toString());
                    }
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // A failure with no result is treated as a lost connection and shows the
        // network-unavailable string. Otherwise the result's toString is shown as given, whatever
        // the request code.
        if (result == null) {
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            NToast.shortToast(mContext, result.toString());
        }
        switch (requestCode) {
        }
    }
}
