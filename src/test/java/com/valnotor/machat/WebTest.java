/*
 * Drives the app's in-app web screen and the screens that lead to it under Robolectric, against a
 * server started before each test. Each test logs a new phone number in through the shared Screens
 * helper and launches an activity with an Intent. It then plays the page's part by finding the
 * JavaScript object the screen registered on its WebView and calling its methods by reflection.
 * Results are read from the shadow WebView's last loaded URL, broadcast and outgoing intents,
 * dialogs, toasts, the clipboard, and the server's own balances and messages.
 */
package com.valnotor.machat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.ui.activity.AboutChatList;
import com.valnotor.machat.ui.activity.AuthActivity;
import com.valnotor.machat.ui.activity.LoginActivity;
import com.valnotor.machat.ui.activity.LoginPassActivity;
import com.valnotor.machat.ui.activity.SealWebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import io.rong.imlib.ImCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import machat.standin.MaChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J04 user agreement, J05 log in to another app, J56 pay an order inside a page, J66 the in-app
 * browser, J67 share a page, J68 the page reads who is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned a new MaChatServer.start() result in setUp before each test.
     */
    private MaChatServer server;
    private String phone;
    private String page;

    @Before
    public void setUp() {
        server = MaChatServer.start();
        // Each test gets its own number from newPhone, which login and the friend-sharing test
        // register with the server.
        phone = WalletTest.newPhone("137");
        page = Config.getServerUrl() + "news.html";
    }

    /**
     * Registers the test phone with a fixed password, logs in through the screens, and returns the
     * user id the server gave.
     */
    private String login() throws Exception {
        String me = server.addUser(phone, "123456", "Amy", "");
        screens.startLoggedIn(phone, "123456");
        return me;
    }

    /**
     * SealWebActivity takes the address from the url extra here; the tests that open it from a
     * VIEW link pass the address as the intent's data instead.
     */
    private SealWebActivity open(String url) {
        return screens.launch(SealWebActivity.class, new Intent(app, SealWebActivity.class).putExtra("url", url));
    }

    private static ShadowWebView webOf(SealWebActivity web) {
        // The shadow keeps the last URL loaded and the registered WebViewClient and JavaScript
        // objects, which the tests read back.
        return shadowOf((WebView) web.findViewById(R.id.webview));
    }

    /** What the page's script does: window.AndroidWebView.method(args). */
    private static Object page(SealWebActivity web, String method, String... args) throws Exception {
        // The object registered under AndroidWebView is the one page script reaches as
        // window.AndroidWebView.
        Object bridge = webOf(web).getJavascriptInterface("AndroidWebView");
        Class<?>[] types = new Class<?>[args.length];
        // Bridge methods are looked up with String parameters only, one per argument, so calling
        // with no arguments finds the no-argument method, as getUserInfo does below.
        java.util.Arrays.fill(types, String.class);
        Method call = bridge.getClass().getMethod(method, types);
        // Lets the call go through when the bridge's class is not public, where invoking even its
        // public methods by reflection would be refused.
        call.setAccessible(true);
        return call.invoke(bridge, (Object[]) args);
    }

    private String resolve(Intent intent) {
        // Limiting the intent to this app's package asks which of its own activities the manifest
        // routes the intent to; setPackage also changes the caller's intent, and resolveActivity
        // gives null when nothing matches, so this throws.
        return app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0).activityInfo.name;
    }

    @Test
    public void agreementOpensFromTheLoginScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screens.launch(LoginActivity.class, new Intent()).findViewById(R.id.login_pass_btn).performClick();
        screens.until(LoginPassActivity.class).findViewById(R.id.agreeTV).performClick();
        assertEquals(Config.kAgreementURL, webOf(screens.until(SealWebActivity.class)).getLastLoadedUrl());
    }

    @Test
    public void anotherAppAsksToLogInAndIsConfirmedOrRefused() throws Exception {
        login();
        // The type=1 request can be confirmed; the type=2 request below leaves the confirm button
        // disabled.
        Intent ask = new Intent(Intent.ACTION_VIEW, Uri.parse("machat://auth?type=1&package=com.zwq.view&app_name=Zwq"));
        assertEquals(AuthActivity.class.getName(), resolve(ask));
        screens.launch(AuthActivity.class, ask);
        assertTrue(screens.texts().contains("Zwq"));
        screens.click("确认登录");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The reply is the newest broadcast, so it is read from the end of the recorded list.
        Intent confirmed = sent.get(sent.size() - 1);
        assertEquals("machat.com.hlwy.machat.auth", confirmed.getAction());
        assertEquals("com.zwq.view", confirmed.getPackage());
        // The default 1 passed to getIntExtra makes a missing code extra fail this check for 0.
        assertEquals(0, confirmed.getIntExtra("code", 1));
        assertEquals("xxxx-xxxx-xxxxx", confirmed.getStringExtra("token"));

        AuthActivity other = screens.launch(AuthActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("machat://auth?type=2&package=com.zwq.view&app_name=Zwq")));
        assertFalse(other.findViewById(R.id.bt_confirm_login).isEnabled());
        other.findViewById(R.id.btn_left).performClick();
        // Read from the same list object as before, which now holds the refusal as its newest
        // entry.
        Intent refused = sent.get(sent.size() - 1);
        assertEquals(-1001, refused.getIntExtra("code", 1));
        // Unlike the confirmation, the refusal has code -1001 and no target package, and the left
        // button also finishes the screen.
        assertNull(refused.getPackage());
        assertTrue(other.isFinishing());
    }

    @Test
    public void payAnOrderInsideThePage() throws Exception {
        String me = login();
        WalletTest.openWallet(screens);
        WalletTest.fundWallet(screens, WalletTest.newCard(phone), "50");
        int merchant = server.merchantBalance("10001");
        String order = server.createOrder("shop-app", "10001", 2000);
        final SealWebActivity web = open(page);
        // The person taps the page's pay button once the screen has read the wallet.
        final Field hasPass = SealWebActivity.class.getDeclaredField("has_pass");
        // has_pass is private to SealWebActivity, so it is read by reflection and polled for up to
        // 20000 ms.
        hasPass.setAccessible(true);
        screens.until(() -> hasPass.getBoolean(web), 20000);
        final ShadowWebView shadow = webOf(web);
        // Arguments in bridge order: amount 20.00, a serial, the order id from createOrder and the
        // app id the order was made under; the order's 2000 is the same 20.00 in hundredths.
        page(web, "showMachatPay", "20.00", "sn-1", order, "shop-app");
        WalletTest.untilShown(screens, R.id.pay_money_ling);
        assertTrue(screens.texts().contains("MaChat Coffee"));
        server.breakNext("wallet/jsapiPay"); // the first try fails on the way
        WalletTest.type(screens, R.id.pay_pass_hide, WalletTest.PAY_PASS);
        // After the failed try the dialog closes and the password box is emptied, so the same
        // password can be typed again.
        screens.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
        assertEquals(0, ((EditText) web.findViewById(R.id.pay_pass_hide)).length());
        WalletTest.type(screens, R.id.pay_pass_hide, WalletTest.PAY_PASS);
        // Success shows as the screen loading a javascript: URL that calls payCallback with
        // error_code 0, which the shadow records as its last URL.
        screens.until(() -> "javascript:payCallback('{\"error_code\":0}')".equals(shadow.getLastLoadedUrl()), 20000);
        assertTrue(server.orderPaid(order));
        // Funding 50 gives 5000 hundredths, and the 2000 order leaves 3000; the merchant gains
        // exactly the order amount.
        assertEquals(5000 - 2000, server.walletBalance(me));
        assertEquals(merchant + 2000, server.merchantBalance("10001"));
    }

    @Test
    public void linksStayInsideAndOtherSchemesGoOut() throws Exception {
        login();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
        // A VIEW intent for the server's page resolves to SealWebActivity inside the app.
        assertEquals(SealWebActivity.class.getName(), resolve(link));
        SealWebActivity web = screens.launch(SealWebActivity.class, link);
        ShadowWebView shadow = webOf(web);
        assertEquals(page, shadow.getLastLoadedUrl());
        WebView view = (WebView) web.findViewById(R.id.webview);
        String next = Config.getServerUrl() + "next.html";
        // The client is called directly, as WebView would on a link tap; a link on the same server
        // is loaded in the same view.
        shadow.getWebViewClient().shouldOverrideUrlLoading(view, next);
        assertEquals(next, shadow.getLastLoadedUrl());
        // A tel link is not loaded: it leaves as an outside VIEW intent, and the last loaded URL
        // stays next.html.
        shadow.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086");
        screens.until(() -> !screens.external.isEmpty(), 20000);
        assertEquals(Intent.ACTION_VIEW, screens.external.get(0).getAction());
        assertEquals("tel:10086", screens.external.get(0).getDataString());
        assertEquals(next, shadow.getLastLoadedUrl());
        // a page whose certificate does not check out is not shown, whichever button is tapped
        final boolean[] proceeded = {false};
        // A null SslError is passed, and the handler records only proceed, so the later check
        // fails only if the screen proceeds.
        shadow.getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the button click run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(proceeded[0]);
    }

    @Test
    public void shareAPageToAFriendAndCopyItsLink() throws Exception {
        String me = server.addUser(phone, "123456", "Amy", "");
        String ben = server.addUser(WalletTest.newPhone("136"), "123456", "Ben", "");
        // The message gives the logged-in user one conversation, the single row the chat list is
        // later waited for.
        ImCloud.send(ben, Conversation.ConversationType.PRIVATE, me, TextMessage.obtain("hello amy"), null);
        screens.startLoggedIn(phone, "123456");
        SealWebActivity web = open(page);
        // btn_right opens the share dialog; clickCopy puts the page address on the clipboard and
        // shows a toast.
        web.findViewById(R.id.btn_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.clickCopy).performClick();
        assertTrue(ShadowToast.showedToast("已复制"));
        assertEquals(page, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        web.findViewById(R.id.btn_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.clickFriend).performClick();
        AboutChatList chats = screens.until(AboutChatList.class);
        final ListView list = (ListView) chats.findViewById(R.id.chat_list);
        // The list fills after the screen starts, so the test waits up to 20000 ms for the one row
        // before clicking it.
        screens.until(() -> list.getChildCount() == 1, 20000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        chats.findViewById(R.id.chat_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.untilToast("已发送");
        List<Message> toBen = ImCloud.messages(ben, Conversation.ConversationType.PRIVATE, me);
        // The shared message is the newest in the private conversation between the two users, and
        // its URL must be the page.
        assertEquals(page, ((RichContentMessage) toBen.get(toBen.size() - 1).getContent()).getUrl());
    }

    @Test
    public void shareAPageOpenedFromALink() throws Exception {
        login();
        // Opened from a VIEW link with the page as data, so sharing is checked with the address
        // taken from the link rather than the url extra.
        SealWebActivity web = screens.launch(SealWebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        web.findViewById(R.id.btn_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.clickCopy).performClick();
        assertEquals(page, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        web.findViewById(R.id.btn_right).performClick();
        // clickBrowser hands the page to an outside VIEW intent rather than loading it here.
        ShadowDialog.getLatestDialog().findViewById(R.id.clickBrowser).performClick();
        screens.until(() -> !screens.external.isEmpty(), 20000);
        assertEquals(Intent.ACTION_VIEW, screens.external.get(0).getAction());
        assertEquals(page, screens.external.get(0).getDataString());
    }

    @Test
    public void thePageReadsTheLoggedInUser() throws Exception {
        String me = login();
        final SealWebActivity web = open(page);
        // The wallet token is filled in after the screen starts, so getUserInfo is polled until
        // wallet_token is non-empty.
        screens.until(() -> !new JSONObject((String) page(web, "getUserInfo")).getString("wallet_token").isEmpty(), 20000);
        JSONObject user = new JSONObject((String) page(web, "getUserInfo"));
        assertEquals(me, user.getString("user_id"));
        assertEquals(phone, user.getString("user_phone"));
        assertEquals("Amy", user.getString("user_name"));
        // The token handed to the page must be one the server accepts: getWalletInfo with it
        // returns code 0.
        assertEquals(0, new SealAction(app).getWalletInfo(user.getString("wallet_token")).getCode());
    }
}
