/*
 * Lists the user's bound cards and links to the add and activate screens. On create it builds an
 * adapter over an empty list, then reads the login id and stored token and requests the bound-card
 * list. A code-0 list answer replaces the list contents and refreshes the adapter. A 1003/1004
 * answer asks for a new token, and a successful token answer stores it and requests the list again
 * directly, with no retry queue.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.XinfuCardData;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuCardResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.adapter.XinFuCardAdapter;
import com.valnotor.machat.ui.widget.custom.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class MyWalletMeAddCardActivity extends BaseActivity {

    private ImageView backImage;
    private TextView navtitle;
    private LinearLayout myaddcard,myActiveCard;
    /**
     * The adapter holds this same list object, so updates must change its contents in place.
     * Assigning a new list would leave the adapter showing the old one.
     */
    private List<XinfuCardData> xinfus ;
    private final static int GET_XINFU_TOKEN = 289;
    /**
     * Request codes that choose the call in doInBackground and the branch in onSuccess.
     */
    private final static int GET_BIND_CARD_LIST = 273;

    private String xinfu_toke;
    private SharedPreferences sp;
    private String user_id ;

    private XinFuCardAdapter xinfuAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywalletme_addcard);
        setHeadVisibility(View.GONE);

        backImage = (ImageView) findViewById(R.id.titleBar_tv_left);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyWalletMeAddCardActivity.this.finish();
            }
        });

        navtitle =  (TextView) findViewById(R.id.titleBar_title);
        navtitle.setText("幸福卡");

        // 添加幸福卡
        myaddcard =  (LinearLayout) findViewById(R.id.mywallet_add_card);
        myaddcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyWalletMeAddCardActivity.this,MyWalletMeAddCardNextActivity.class);
                startActivity(intent);
            }
        });

        // 激活幸福卡
        myActiveCard =  (LinearLayout) findViewById(R.id.mywallet_active_card);
        myActiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyWalletMeAddCardActivity.this,MyWalletMeAddCardActiveActivity.class);
                startActivity(intent);
            }
        });


        // 初始化列表
        xinfus = new ArrayList<>();
        // The adapter is set on the list view before any data arrives, so the view starts empty
        // and fills when the list answer comes.
        xinfuAdapter = new XinFuCardAdapter(MyWalletMeAddCardActivity.this,xinfus);
        ListViewForScrollView listView = (ListViewForScrollView) findViewById(R.id.mywallet_xinfu_list);
        listView.setAdapter(xinfuAdapter);

        // initData runs last, once xinfus and xinfuAdapter are set, since the list branch in
        // onSuccess uses both.
        initData();
    }

    private void initData() {
        // Both fields are set before the request is made, because doInBackground reads user_id and
        // xinfu_toke when the call runs. user_id is empty when no login id is stored.
        sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        xinfu_toke = comGetTokenData(user_id);
        request(GET_BIND_CARD_LIST,true);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        Object result = null;
        switch (requestCode) {
            case GET_XINFU_TOKEN:
                result = action.getXinFuToken(user_id);
                break;
            case GET_BIND_CARD_LIST:
                // Sends whatever token is in the field: the stored one at start, and the refreshed
                // one after a token answer with code 0.
                result = action.getCards(xinfu_toke);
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
                        // On code 0 the stored token is replaced and the list is requested again
                        // with it. Codes -1 and -1000 show fixed messages, other codes show the
                        // server message, and in those cases no list request follows.
                        if (xinToeknResponse.getCode() == 0) {
                            xinfu_toke = xinToeknResponse.data.token;
                            comDeleteData();
                            comInsertData(xinToeknResponse.data.token, xinToeknResponse.data.expires_in, user_id);
                            request(GET_BIND_CARD_LIST, true);
                        } else if (xinToeknResponse.getCode() == -1) {
                            NToast.shortToast(mContext, "用户非法");
                        } else if (xinToeknResponse.getCode() == -1000) {
                            NToast.shortToast(mContext, "非法调用");
                        } else {
                            NToast.shortToast(mContext, xinToeknResponse.getMsg());
                        }
                    } catch (Exception e) {
                        NLog.d("", "MyWalletMeAddCard onSuccess" + e.toString());
                    }
                    break;
                case GET_BIND_CARD_LIST:
                    try {
                        XinFuCardResponse xinResponse = (XinFuCardResponse) result;
                        if ((xinResponse.getCode() == 0)) {
                            // clear then addAll keeps the same list object the adapter holds, and
                            // cards from the previous answer are dropped.
                            xinfus.clear();
                            xinfus.addAll(xinResponse.data.cards);
                            xinfuAdapter.notifyDataSetChanged();
                        }

                        // This check is separate from the code-0 branch, so only 1003/1004 trigger
                        // a token refresh and a list reload once the new token has come; other
                        // codes leave the list unchanged.
                        if (Math.abs(xinResponse.getCode()) == 1003 || Math.abs(xinResponse.getCode()) == 1004) {
                            request(GET_XINFU_TOKEN, true);
                        }

                    } catch (Exception e) {
                        NLog.d("", "MyWalletMeAddCard onSuccess" + e.toString());
                    }
                    break;
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Failures of either request do nothing, so the list keeps its last contents and no toast
        // is shown.
        switch (requestCode) {
            case GET_XINFU_TOKEN:
                break;
            case GET_BIND_CARD_LIST:
                break;
        }
    }
}
