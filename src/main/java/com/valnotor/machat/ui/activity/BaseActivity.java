/*
 * Base page that wraps each subclass layout inside a shared header layout and routes network work
 * through AsyncTaskManager. onCreate installs layout_base and finds the header views; the
 * overridden setContentView then inflates the subclass layout into the container, so subclasses
 * must call super.onCreate before setContentView. request hands a code to AsyncTaskManager with
 * this page as the listener. Subclasses override doInBackground and onSuccess, while onFailure
 * closes the loading dialog and shows a toast. The com* methods delegate storage of the wallet
 * token to HttpTestDataUtils.
 */
package com.valnotor.machat.ui.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.network.async.AsyncTaskManager;
import com.valnotor.machat.server.network.async.OnDataListener;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.utils.CommonUtils;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.utils.HttpTestDataUtils;

/**
 * 页面基类：标题栏、网络请求、钱包 token 的本地存取
 */
public abstract class BaseActivity extends FragmentActivity implements OnDataListener {

    protected Context mContext;
    /**
     * Created in onCreate with this page as its argument.
     */
    protected SealAction action;
    protected Button mBtnLeft;
    protected TextView mHeadRightText;
    private View mHeadLayout;
    private TextView mTitle;
    private Button mBtnRight;
    private ViewGroup mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls super because this class overrides setContentView to fill the container instead.
        super.setContentView(R.layout.layout_base);
        mContext = this;
        action = new SealAction(this);
        mContentView = (ViewGroup) findViewById(R.id.layout_container);
        mHeadLayout = findViewById(R.id.layout_head);
        mTitle = (TextView) findViewById(R.id.text_title);
        mHeadRightText = (TextView) findViewById(R.id.text_right);
        mBtnRight = (Button) findViewById(R.id.btn_right);
        mBtnLeft = (Button) findViewById(R.id.btn_left);
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Clearing first lets a page swap its layout. Calling this before super.onCreate would hit
        // a null mContentView.
        mContentView.removeAllViews();
        View.inflate(this, layoutResID, mContentView);
    }

    public void setHeadVisibility(int visibility) {
        mHeadLayout.setVisibility(visibility);
    }

    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public Button getHeadRightButton() {
        // Fetching the right button also makes it visible, so only pages that fetch it show it.
        mBtnRight.setVisibility(View.VISIBLE);
        return mBtnRight;
    }

    /**
     * 状态栏透明，内容延伸到状态栏下
     */
    public void setStatusBarTranslucent() {
        // A translucent status bar needs API 19 (KitKat); on older versions the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 把占位的 view 设成状态栏的高度
     */
    public void initStatusBar(View statusBar) {
        // Looks up the platform's status bar height resource by name. If it is not found, the id
        // is 0 and the view gets height 0.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        ViewGroup.LayoutParams params = statusBar.getLayoutParams();
        params.height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        statusBar.setLayoutParams(params);
    }

    public void request(int requestCode) {
        // Checks the network first by default.
        request(requestCode, true);
    }

    public void request(int requestCode, boolean isCheckNetwork) {
        // The manager gets the application context, while this page is passed as the listener for
        // the callbacks.
        AsyncTaskManager.getInstance(getApplicationContext()).request(requestCode, isCheckNetwork, this);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        // Returns null and does no work by default, so pages that call request must override this
        // for their request codes.
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Closes the loading dialog shown for this page so the spinner does not stay up after a
        // failure.
        LoadDialog.dismiss(mContext);
        // A null result or no connection shows the generic network message; otherwise the result's
        // text is shown, such as a server error message.
        if (result == null || !CommonUtils.isNetworkConnected(mContext)) {
            NToast.shortToast(mContext, R.string.network_not_available);
        } else {
            NToast.shortToast(mContext, result.toString());
        }
    }

    /**
     * Returns whatever HttpTestDataUtils has stored for userId, read with this page as the
     * context.
     */
    public String comGetTokenData(String userId) {
        return HttpTestDataUtils.comHttpGetTokenData(this, userId);
    }

    public void comDeleteData() {
        HttpTestDataUtils.comHttpDeleteData(this);
    }

    /**
     * Stores token, expiresIn and userId together through HttpTestDataUtils, passing the values on
     * unchanged.
     */
    public void comInsertData(String token, int expiresIn, String userId) {
        HttpTestDataUtils.comHttpInsertData(this, token, expiresIn, userId);
    }
}
