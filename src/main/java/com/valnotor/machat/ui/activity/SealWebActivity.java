/*
 * Hosts a web page in a WebView and lets that page start an in-app wallet payment. onCreate reads
 * the logged-in user from the "config" preferences, sets up the WebView, exposes a JsInterface to
 * the page as "AndroidWebView", loads the URL from the intent and wires a share menu and a six-box
 * password pad. show_macaht_pay, given an order's ids, resets the payment state and fires a
 * card-list request and an order query. The query's result sets the amount and opens either the
 * pay sheet or a set-password dialog. Typing the sixth digit sends the pay request, and a success
 * calls the page's payCallback; network steps are request codes that doInBackground and onSuccess
 * both switch on.
 */
package com.valnotor.machat.ui.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.XinfuCardData;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.XinFuCardResponse;
import com.valnotor.machat.server.response.XinFuGetWalletInfoResponse;
import com.valnotor.machat.server.response.XinFuJsapiPayResponse;
import com.valnotor.machat.server.response.XinFuJsapiQueryOrderResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.adapter.XinFuPayListAdapter;
import com.valnotor.machat.ui.widget.MyWalletSetPassDialog;
import com.valnotor.machat.ui.widget.ShareDialog;
import com.valnotor.machat.ui.widget.linkpreview.LinkPreviewCallback;
import com.valnotor.machat.ui.widget.linkpreview.SourceContent;
import com.valnotor.machat.ui.widget.linkpreview.TextCrawler;
import com.velnetor.tools.fragment.DialogDisplay;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;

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
 * 融云内置WebView
 */
public class SealWebActivity extends BaseActivity {
    /**
     * Holds the most recently created activity; onCreate assigns it before super.onCreate runs.
     */
    public static SealWebActivity instance = null;

    private ImageView lingcancel;

    private LinearLayout chosemoneyway;

    private ImageView chosecancel;

    private LinearLayout payling;

    private LinearLayout payzhezhao;

    private LinearLayout paylingway;

    private TextView tv_lingmoney;

    private TextView mch_name;

    private ListView chosePayList;

    /**
     * Backs the payment-method list: after a successful card fetch, index 0 is the balance entry
     * and the bound cards follow. show_macaht_pay rebuilds it for each order.
     */
    private List<XinfuCardData> xinfus;

    private XinFuPayListAdapter xinfuAdapter;

    /**
     * Request codes handed to request() and matched in doInBackground, onSuccess and onFailure;
     * the values only need to differ from each other.
     */
    private static final int GET_BIND_CARD_LIST = 273;

    private static final int GET_XINFU_TOKEN = 274;

    private static final int GET_WALLET_INFO = 275;

    private static final int JSAPI_QUERY_ORDER = 276;

    private static final int JSAPI_PAY = 277;

    private WebView mWebView;

    /**
     * Last URL this activity loaded; shouldOverrideUrlLoading compares each new URL with it.
     */
    private String mPrevUrl;

    private ProgressBar mProgressBar;

    private Button mRightButton;

    private ShareDialog shareDialog;

    /**
     * imageString, description and titleString are filled by the link-preview callback and stay
     * null until it reports; the share actions read them.
     */
    private String imageString;

    private String description;

    private String titleString;

    /**
     * Token sent with every wallet request; read from comGetTokenData in onCreate and replaced
     * when GET_XINFU_TOKEN succeeds.
     */
    private String xinfu_toke;

    private TextView pass1;

    private TextView pass2;

    private TextView pass3;

    private TextView pass4;

    private TextView pass5;

    private TextView pass6;

    /**
     * Hidden field that actually receives the password digits; pass1 to pass6 only mirror its
     * length as dots.
     */
    private EditText payPassHide;

    /**
     * Balance as the integer the wallet info returns; yue_money_str is that value divided by 100
     * with two decimals, e.g. 12345 becomes "123.45".
     */
    private int yue_money;

    private String yue_money_str;

    private SharedPreferences sp;

    private String user_id;

    private String jstoken = "machat_2019";

    private String username;

    private String userPortrait;

    private String userphone;

    private boolean has_pass = false;

    /**
     * p_money is the formatted amount shown on the pay sheet; p_money_fen is the integer amount
     * sent with the pay request.
     */
    private String p_money;

    private int p_money_fen;

    private String pay_pass;

    /**
     * 0 pays from the balance with an empty card_no, 1 pays with the card whose number is in
     * card_no.
     */
    private int pay_type;

    private String card_no;

    private TextView mcPayDesc;

    private ImageView mcPayImg;

    private String orderSn;

    private String transaction_id;

    private String appid;

    private String mchid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the field is already assigned while the base class
        // initialises.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rong_web);
        // Logged-in user fields default to an empty string when the preference is missing.
        sp = getSharedPreferences("config", MODE_PRIVATE);
        user_id = sp.getString("loginid", "");
        username = sp.getString("loginnickname", "");
        userPortrait = sp.getString("loginPortrait", "");
        userphone = sp.getString("loginphone", "");
        Intent intent = getIntent();
        mWebView = (WebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // setDisplayZoomControls only hides the on-screen zoom buttons; pinch zoom from
        // setBuiltInZoomControls stays active. The check skips API 11 and below.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB)
        {
            mWebView.getSettings().setDisplayZoomControls(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, a page loaded over HTTPS may also load HTTP subresources.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }


        mWebView.getSettings().setSupportZoom(true);
        mWebView.setWebViewClient(new RongWebviewClient());
        mWebView.setWebChromeClient(new RongWebChromeClient());
        mWebView.setDownloadListener(new RongWebViewDownLoadListener());
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // The token is read before the wallet request and before the JS interface is created,
        // because both take it as a value at this point.
        xinfu_toke = comGetTokenData(user_id);
        // The wallet info sets has_pass and the balance string that the pay sheet and the balance
        // entry show later.
        request(GET_WALLET_INFO, true);
        mWebView.addJavascriptInterface(new JsInterface(this, user_id, username, userPortrait, userphone, jstoken, xinfu_toke), "AndroidWebView");
        Uri data = intent.getData();
        // The "url" extra wins; the intent data is used only without it, and url is null when
        // neither is present.
        String url = intent.getStringExtra("url") == null && data != null ? data.toString() : intent.getStringExtra("url");
        // A title is set only with the "url" extra; pages opened from intent data get theirs from
        // onReceivedTitle.
        if (intent.getStringExtra("url") != null) {
            mPrevUrl = url;
            mWebView.loadUrl(url);
            String title = intent.getStringExtra("title");
            setTitle(title);
        } else if (data != null) {
            mPrevUrl = data.toString();
            mWebView.loadUrl(data.toString());
        }
        TextCrawler textCrawler = new TextCrawler();
        // The preview runs on the same url and fills imageString and description, so sharing
        // before it reports sends null image and text.
        textCrawler.makePreview(callback, url);
        mRightButton = getHeadRightButton();
        mRightButton.setBackground(getResources().getDrawable(R.drawable.contact_more_title));
        ShareInterface shareInterface;
        // Each share action ends by dismissing shareDialog, which the right-button listener
        // creates just before showing it.
        shareInterface = new ShareInterface() {
            @Override
            public void shareFriend() {//发送给好友
                RichContentMessage richContentMessage = new RichContentMessage();
                richContentMessage.setUrl(url);
                richContentMessage.setImgUrl(imageString);
                richContentMessage.setContent(description);
                // The rich message uses the page description for both its content and its title.
                richContentMessage.setTitle(description);
                Message message = new Message();
                message.setContent(richContentMessage);
                message.setConversationType(Conversation.ConversationType.PRIVATE);
                Intent intent = new Intent(mContext, AboutChatList.class);
                intent.putExtra("Message", message);
                startActivity(intent);
                shareDialog.dismiss();
            }

            @Override
            public void shareTopic() {//分享到朋友圈
                Intent intent = new Intent(mContext, CreatePostActivity.class);
                intent.putExtra("Post_Type", 3);
                PostListItemBean.LinkBean linkBean = new PostListItemBean.LinkBean(description, imageString, url);
                intent.putExtra("link", linkBean);
                startActivity(intent);
                shareDialog.dismiss();
            }

            @Override
            public void shareCopy() {//复制链接

                android.content.ClipboardManager myClipboard;
                myClipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                ClipData myClip = ClipData.newPlainText("text", url);
                myClipboard.setPrimaryClip(myClip);
                NToast.shortToast(SealWebActivity.this, "已复制");
                shareDialog.dismiss();
            }

            @Override
            public void shareBrowser() {//在浏览器打开
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                shareDialog.dismiss();
            }
        };
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap and kept in shareDialog so the share actions
                // can dismiss that instance.
                shareDialog = new ShareDialog(mContext, shareInterface);
                shareDialog.show();
            }
        });

        mcPayDesc = (TextView) findViewById(R.id.mc_pay_desc);
        mch_name = (TextView) findViewById(R.id.mch_name);
        mcPayImg = (ImageView) findViewById(R.id.mc_pay_img);

        lingcancel = (ImageView) findViewById(R.id.pay_money_ling_cancel);
        chosecancel = (ImageView) findViewById(R.id.chose_money_way_cancel);

        // Closing the pay sheet hides the dim overlay as well and drops the keyboard; the chosen
        // method stays as it was.
        lingcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payzhezhao.setVisibility(View.GONE);
                payling.setVisibility(View.GONE);
                hideInput();
            }
        });

        // Leaving the method chooser goes back to the pay sheet through show_pay, which also
        // clears any digits typed so far.
        chosecancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chosemoneyway.setVisibility(View.GONE);
                show_pay();
            }
        });

        pass1 = (TextView) findViewById(R.id.pay_pass_1);
        // All six boxes behave the same: a tap only refocuses the hidden field and raises the
        // keyboard.
        pass1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_or_check_board();
            }
        });
        pass2 = (TextView) findViewById(R.id.pay_pass_2);
        pass2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_or_check_board();
            }
        });
        pass3 = (TextView) findViewById(R.id.pay_pass_3);
        pass3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_or_check_board();
            }
        });
        pass4 = (TextView) findViewById(R.id.pay_pass_4);
        pass4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_or_check_board();
            }
        });
        pass5 = (TextView) findViewById(R.id.pay_pass_5);
        pass5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_or_check_board();
            }
        });
        pass6 = (TextView) findViewById(R.id.pay_pass_6);
        pass6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_or_check_board();
            }
        });


        chosemoneyway = (LinearLayout) findViewById(R.id.chose_money_way);
        payling = (LinearLayout) findViewById(R.id.pay_money_ling);
        paylingway = (LinearLayout) findViewById(R.id.pay_money_ling_way);
        payzhezhao = (LinearLayout) findViewById(R.id.pay_zhezhao);


        // A tap on the chooser's own area closes it and reopens the pay sheet, the same as its
        // cancel icon.
        chosemoneyway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chosemoneyway.setVisibility(View.GONE);
                show_pay();
            }
        });

        // Swaps the pay sheet for the method chooser; the overlay stays visible.
        paylingway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payling.setVisibility(View.GONE);
                chosemoneyway.setVisibility(View.VISIBLE);
                hideInput();
            }
        });
        tv_lingmoney = (TextView) findViewById(R.id.pay_money_ling_money);

        payPassHide = (EditText) findViewById(R.id.pay_pass_hide);

        payPassHide.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Redraws the dots from the current length only, so deleting a digit clears the last
            // box; a length above six matches no branch.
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
                    //text view 展示
                    pass1.setText("●");
                    pass2.setText("");
                    pass3.setText("");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (s.length() == 2) {
                    //text view 展示
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (s.length() == 3) {
                    //text view 展示
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (s.length() == 4) {
                    //text view 展示
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("");
                    pass6.setText("");
                }
                if (s.length() == 5) {
                    //text view 展示
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("●");
                    pass6.setText("");
                }
                // At six digits the password is stored, the keyboard hidden and a loading dialog
                // shown before paying; onSuccess and onFailure for JSAPI_PAY close that dialog.
                if (s.length() == 6) {
                    //text view 展示
                    pass1.setText("●");
                    pass2.setText("●");
                    pass3.setText("●");
                    pass4.setText("●");
                    pass5.setText("●");
                    pass6.setText("●");
                    pay_pass = s.toString();
                    hideInput();
                    DialogDisplay.getInstance().dialogLoading(SealWebActivity.this, "加载中...");
                    request(JSAPI_PAY, true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Resets the method to the balance and clears the password and card for a new order. Both
     * requests are issued here, and the pay sheet opened by the order query does not wait for the
     * card list.
     */
    public void show_macaht_pay(String money, String order_sn, String transactionId, String appId) {
        pay_type = 0;
        pay_pass = "";
        card_no = "";
        mchid = "2";
        xinfus = new ArrayList<>();
        xinfuAdapter = new XinFuPayListAdapter(this, xinfus);
        chosePayList = (ListView) findViewById(R.id.chose_pay_list);
        chosePayList.setAdapter(xinfuAdapter);
        request(GET_BIND_CARD_LIST, true);
        xinfuAdapter.setMethod(new XinFuPayListAdapter.IJieKou() {
            @Override
            public void get_position(int position) {
                // Position 0 is the balance entry added first in the card-list response; any later
                // position pays with that card.
                if (position > 0) {
                    pay_type = 1;
                    card_no = xinfus.get(position).getCard_no();
                } else {
                    pay_type = 0;
                    card_no = "";
                }
                chosemoneyway.setVisibility(View.GONE);
                // Marks exactly the tapped row as checked and every other row as unchecked before
                // redrawing.
                for (int i = 0; i < xinfus.size(); i++) {
                    if (i == position) {
                        xinfus.get(i).setIs_check(1);
                    } else {
                        xinfus.get(i).setIs_check(0);
                    }
                }
                xinfuAdapter.notifyDataSetChanged();
                show_pay();
            }
        });
        // These must be set before JSAPI_QUERY_ORDER runs, because doInBackground reads
        // transaction_id and appid for both the query and the payment.
        orderSn = order_sn;
        transaction_id = transactionId;
        appid = appId;
        request(JSAPI_QUERY_ORDER, true);
    }

    /**
     * Parses the text as a double and formats it as Chinese currency, e.g. "19.99" becomes a yuan
     * sign followed by 19.99; text that is not a number throws NumberFormatException.
     */
    public static String getMoneyType(String nums) {
        Double money = Double.parseDouble(nums);
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.CHINA);
        return format.format(money);
    }

    /**
     * Opens the overlay and the pay sheet with the amount and a label for the chosen method, then
     * starts a fresh password entry.
     */
    public void show_pay() {
        payzhezhao.setVisibility(View.VISIBLE);
        tv_lingmoney.setText(p_money);
        payling.setVisibility(View.VISIBLE);
        if (pay_type == 0) {
            mcPayDesc.setText("幸福钱包零钱(￥" + yue_money_str + ")");
            mcPayImg.setImageResource(R.drawable.jrmf_w_ic_change);
        } else {
            // Shows only the last four characters of the card number, so card_no needs at least
            // four characters here.
            String card_last_no = card_no.substring(card_no.length() - 4, card_no.length());
            mcPayDesc.setText("幸福卡(" + card_last_no + ")");
            mcPayImg.setImageResource(R.drawable.jrmf_w_bank_setting);
        }
        // Clearing comes before focusing so a reopened sheet never keeps digits typed earlier.
        clear_reset_pass();
        show_or_check_board();
    }


    protected void hideInput() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView may return null before the window has a decor view; in that case nothing
        // is hidden.
        View v = this.getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void show_or_check_board() {
        payPassHide.setFocusable(true);
        payPassHide.setFocusableInTouchMode(true);
        payPassHide.requestFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED raises the keyboard even though the focus change came from code rather than
        // a tap on the field.
        imm.showSoftInput(payPassHide, InputMethodManager.SHOW_FORCED);
    }

    public void clear_reset_pass() {
        // Emptying the field also fires onTextChanged with length 0; pay_pass is reset separately
        // because only six digits write it.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first and leaves the activity only when there is
        // none left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * True when at least one installed activity can handle the intent.
     */
    public boolean checkIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        return apps.size() > 0;
    }


    private class RongWebviewClient extends WebViewClient {


        /**
         * A URL equal to mPrevUrl returns false so the WebView loads it itself. Other http or
         * https URLs are loaded through loadUrl and recorded, and any other scheme is handed to
         * the system as ACTION_VIEW; an exception from starting it is only printed. In these two
         * cases true is returned.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean shouldOverride = true;

            if (mPrevUrl != null) {
                if (mPrevUrl.equals(url)) {
                    shouldOverride = false;
                } else if (url.toLowerCase().startsWith("http://") ||
                        url.toLowerCase().startsWith("https://")) {
                    mPrevUrl = url;
                    mWebView.loadUrl(url);
                } else {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mPrevUrl = url;
                mWebView.loadUrl(url);
            }
            return shouldOverride;

        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SealWebActivity.this);

            builder.setMessage("error");
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * onPos keeps the first image when the preview found any, plus the description and title; a
     * null SourceContent leaves the fields as they were.
     */
    private LinkPreviewCallback callback = new LinkPreviewCallback() {
        @Override
        public void onPre() {
        }

        @Override
        public void onPos(SourceContent sourceContent, boolean isNull) {
            if (sourceContent != null) {
                if (sourceContent.getImages().size() > 0) {
                    imageString = sourceContent.getImages().get(0);
                }
                description = sourceContent.getDescription();
                titleString = sourceContent.getTitle();
            }

        }
    };


    private class RongWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Hides the bar when loading completes and shows it again as soon as a new load
            // reports progress below 100.
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                if (mProgressBar.getVisibility() == View.GONE)
                    mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page's own title replaces the one set from the intent.
            setTitle(title);
        }
    }

    /**
     * Hands a download URL to any activity that can view it; nothing happens when none can. After
     * opening a file URL ending in ".txt" the activity finishes itself.
     */
    private class RongWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            if (checkIntent(SealWebActivity.this, intent)) {
                startActivity(intent);

                if (uri.getScheme().equals("file") && uri.toString().endsWith(".txt")) {
                    SealWebActivity.this.finish();
                }
            }
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case GET_XINFU_TOKEN:
                return action.getXinFuToken(user_id);
            case GET_WALLET_INFO:
                return action.getWalletInfo(xinfu_toke);
            case GET_BIND_CARD_LIST:
                return action.getCards(xinfu_toke);
            case JSAPI_QUERY_ORDER:
                return action.jsapiQueryOrder(xinfu_toke, transaction_id, appid);
            case JSAPI_PAY:
                // The six-digit password is sent as its MD5 hex string, the amount as the integer
                // p_money_fen in text and the method as "0" or "1".
                final String pay_passmd5 = md5Decode32(pay_pass);
                return action.jsapiPay(xinfu_toke, appid, transaction_id, String.valueOf(p_money_fen), String.valueOf(pay_type), card_no, pay_passmd5);
        }
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // A null result is ignored, and any exception while handling a response, such as a failed
        // cast, is only logged.
        if (result != null) {
            try {
                switch (requestCode) {
                    case GET_XINFU_TOKEN:
                        XinFuTokenResponse xinToeknResponse = (XinFuTokenResponse) result;
                        // The new token replaces the stored one, with its expiry, and is used by
                        // every later request.
                        if (xinToeknResponse.getCode() == 0) {
                            xinfu_toke = xinToeknResponse.data.token;
                            comDeleteData();
                            comInsertData(xinToeknResponse.data.token, xinToeknResponse.data.expires_in, user_id);
                        }
                        break;
                    case GET_WALLET_INFO:
                        XinFuGetWalletInfoResponse xinInfoResponse = (XinFuGetWalletInfoResponse) result;
                        if (xinInfoResponse.getCode() == 0) {
                            mWebView.addJavascriptInterface(new JsInterface(this, user_id, username, userPortrait, userphone, jstoken, xinfu_toke), "AndroidWebView");
                            // A zero is_paypassword means no payment password is set, which later
                            // opens the set-password dialog instead of the pay sheet.
                            if (xinInfoResponse.data.is_paypassword == 0) {
                                has_pass = false;
                            } else {
                                has_pass = true;
                            }
                            yue_money = xinInfoResponse.data.balance;
                            // The balance goes through div_double with two decimals and is then
                            // formatted, e.g. 5 becomes 0.05 and then "0.05".
                            double show_money = Double.parseDouble(String.valueOf(div_double(yue_money, 100, 2)));
                            DecimalFormat moneyFormat = new DecimalFormat("0.00");
                            yue_money_str = moneyFormat.format(show_money);
                        } else if (Math.abs(xinInfoResponse.getCode()) == 1003 || Math.abs(xinInfoResponse.getCode()) == 1004) {
                            request(GET_XINFU_TOKEN, true);
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        sleep(1000);
                                        request(GET_WALLET_INFO, true);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                        break;
                    case GET_BIND_CARD_LIST:
                        XinFuCardResponse xinResponse = (XinFuCardResponse) result;
                        if (xinResponse.getCode() == 0) {
                            // The balance entry goes first so that position 0 in get_position
                            // means paying from the balance.
                            xinfus.add(new XinfuCardData(yue_money_str, 1, -1));
                            xinfus.addAll(xinResponse.data.cards);
                            xinfuAdapter.notifyDataSetChanged();
                        } else if (Math.abs(xinResponse.getCode()) == 1003 || Math.abs(xinResponse.getCode()) == 1004) {
                            request(GET_XINFU_TOKEN, true);
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        sleep(1000);
                                        request(GET_BIND_CARD_LIST, true);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                        break;
                    case JSAPI_QUERY_ORDER:
                        XinFuJsapiQueryOrderResponse xinJsapiOrderResponse = (XinFuJsapiQueryOrderResponse) result;
                        if (xinJsapiOrderResponse.getCode() == 0) {
                            p_money_fen = xinJsapiOrderResponse.data.pay_fee;
                            // The integer fee is divided by 100 and formatted, e.g. 1999 gives
                            // 19.99 and 1000 gives 10.0, shown as 10.00 with a yuan sign.
                            Double moneyDouble = (p_money_fen / 100.00);
                            String moneyStr = String.valueOf(moneyDouble);
                            p_money = getMoneyType(moneyStr);
                            mch_name.setText(xinJsapiOrderResponse.data.mch_name);
                            // has_pass comes from the wallet info; if that response has not been
                            // handled yet it is still false and the set-password dialog opens.
                            if (has_pass) {
                                show_pay();
                            } else {
                                MyWalletSetPassDialog cDialog = new MyWalletSetPassDialog(mContext);
                                cDialog.show();
                            }

                        } else if (Math.abs(xinJsapiOrderResponse.getCode()) == 1003 || Math.abs(xinJsapiOrderResponse.getCode()) == 1004) {
                            request(GET_XINFU_TOKEN, true);
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        sleep(1000);
                                        request(JSAPI_QUERY_ORDER, true);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                        break;
                    case JSAPI_PAY:
                        DialogDisplay.getInstance().dialogCloseLoading(this);
                        XinFuJsapiPayResponse xinPayResponse = (XinFuJsapiPayResponse) result;
                        if (xinPayResponse.getCode() == 0) {
                            // The page's payCallback receives {"error_code":0}; in this class only
                            // a successful payment calls it.
                            String str_json = "{\"error_code\":" + 0 + "}";
                            mWebView.loadUrl("javascript:payCallback('" + str_json + "')");
                            payzhezhao.setVisibility(View.GONE);
                            payling.setVisibility(View.GONE);
                            chosemoneyway.setVisibility(View.GONE);
                        } else if (Math.abs(xinPayResponse.getCode()) == 1003 || Math.abs(xinPayResponse.getCode()) == 1004) {
                            request(GET_XINFU_TOKEN, true);
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        sleep(1000);
                                        request(JSAPI_PAY, true);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        } else {
                            // Any other code shows the server message and clears the boxes so the
                            // user can type the password again.
                            NToast.shortToast(mContext, xinPayResponse.getMsg());
                            clear_reset_pass();
                            show_or_check_board();
                        }
                        break;
                }
            } catch (Exception e) {
                NLog.d("", "SealWebActivityActivity onSuccess" + e.toString());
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
            case JSAPI_PAY:
                DialogDisplay.getInstance().dialogCloseLoading(this);
                clear_reset_pass();
                show_or_check_board();
                break;
        }
    }

    /**
     * 除法运算
     *
     * @param d1    double
     * @param d2    double
     * @param scale int
     * @return d double
     */
    public static double div_double(double d1, double d2, int scale) {
        // Divides through BigDecimal built from Double.toString, rounding half up to scale
        // decimals, e.g. div_double(1, 3, 2) gives 0.33. A negative scale throws
        // IllegalArgumentException, and a zero divisor makes BigDecimal.divide throw
        // ArithmeticException.
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        BigDecimal b1 = new BigDecimal(Double.toString(d1));
        BigDecimal b2 = new BigDecimal(Double.toString(d2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    /**
     * md5加密32位
     *
     * @param content：待加密的字符串
     *
     * @return md5:返回加密后的字符串（小写）
     */
    public String md5Decode32(String content) {
        // Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, padding values
        // below 0x10 with a zero, e.g. 0x0a becomes "0a", so the result always has 32 characters.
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
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }


    /**
     * Implemented inline in onCreate and passed to ShareDialog; each method handles one share
     * choice.
     */
    public interface ShareInterface {
        void shareFriend();

        void shareTopic();

        void shareCopy();

        void shareBrowser();
    }


}
