/*
 * Each test starts the MaChatServer, adds a user under a phone number made from the clock and logs
 * in through Screens, then works the wallet screens by tapping views by id or text, typing into
 * EditTexts and waiting with Screens.until for the next activity, text or toast. The server's own
 * accessors then check that what the screens did reached it. Amounts on the server are in
 * hundredths of a yuan: 100000 is the ¥1,000.00 a new card shows and 5000 the ¥50.00 of a
 * recharge. The static helpers take a Screens so they can run any Screens instance through the
 * same steps.
 */
package com.valnotor.machat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.ui.activity.ContentActivity;
import com.valnotor.machat.ui.activity.GroupInfoActivity;
import com.valnotor.machat.ui.activity.MainActivity;
import com.valnotor.machat.ui.activity.MyWalletMeActivity;
import com.valnotor.machat.ui.activity.MyWalletMeAddCardActiveActivity;
import com.valnotor.machat.ui.activity.MyWalletMeAddCardActivity;
import com.valnotor.machat.ui.activity.MyWalletMeAddCardNextActivity;
import com.valnotor.machat.ui.activity.MyWalletMeAddCardPhoneActivity;
import com.valnotor.machat.ui.activity.MyWalletMeAddCardPhonecheckActivity;
import com.valnotor.machat.ui.activity.MyWalletMeChargeActivity;
import com.valnotor.machat.ui.activity.MyWalletMePayActivity;
import com.valnotor.machat.ui.activity.MyWalletMePayEndActivity;
import com.valnotor.machat.ui.activity.MyWalletMeRechargeEndActivity;
import com.valnotor.machat.ui.activity.MyWalletMeShopPayActivity;
import com.valnotor.machat.ui.activity.MyWalletMeXinfuCardDetailActivity;
import com.valnotor.machat.ui.activity.MyWalletPassSetActivity;
import com.valnotor.machat.ui.activity.ShowPhotoActivity;
import com.valnotor.machat.ui.activity.UserDetailActivity;
import com.valnotor.machat.ui.widget.PhotoSaveDialog;
import com.valnotor.machat.utils.HttpTestDataUtils;
import com.valnotor.machat.utils.QrcodeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import machat.standin.MaChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J46 wallet balance, J47 card list, J48 bind a card by SMS, J49 activate a card, J50 card balance
 * and unbind, J51 pay password, J52 recharge, J53 QR code in a picture, J54 shop pay, J55 personal
 * payment QR.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /** The pay password the person sets (J51) before paying. */
    static final String PAY_PASS = "135790";
    /** The card password the card issuer gives with every new card. */
    static final String CARD_PASS = "654321";

    /**
     * JUnit builds a new instance for each test method, so each test gets an empty Screens.
     */
    private final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    private MaChatServer server;
    private String phone;
    /**
     * The id addUser returns; the server's balance and owner queries and the wallet-token lookups
     * take it.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        // Started before each test, so the user and login below have a server to talk to.
        server = MaChatServer.start();
        phone = newPhone("137");
        me = server.addUser(phone, "123456", "Amy", "");
        screens.startLoggedIn(phone, "123456");
    }

    /** A phone number that no user of the run has. */
    static String newPhone(String prefix) {
        // nanoTime modulo 10^8 gives 0 to 99999999, padded to eight digits: "137" and 42117 make
        // "13700042117".
        return String.format(prefix + "%08d", System.nanoTime() % 100000000L);
    }

    /** A new card of the issuer holding 1000 yuan, sent by SMS to phone or bound with CARD_PASS. */
    static String newCard(String phone) {
        // "6688" plus twelve padded digits makes a sixteen-digit number; its last four digits
        // label the chosen card on the recharge screen and its last three the masked list entry.
        String cardNo = "6688" + String.format("%012d", System.nanoTime() % 1000000000000L);
        // 100000 hundredths is 1000 yuan, which the card detail shows as ¥1,000.00.
        MaChatServer.start().addCard(cardNo, CARD_PASS, phone, 100000);
        return cardNo;
    }

    static void tap(Screens screens, int id) {
        // Looks only on the top activity; an id it does not hold gives a NullPointerException
        // here.
        screens.top().findViewById(id).performClick();
    }

    static void type(Screens screens, int id, String text) {
        ((EditText) screens.top().findViewById(id)).setText(text);
    }

    static void untilShown(final Screens screens, final int id) throws Exception {
        // The view can exist yet be hidden, so both are checked, and the top is looked up anew on
        // each round since it may change.
        screens.until(() -> screens.top().findViewById(id) != null && screens.top().findViewById(id).isShown(), 20000);
    }

    /** From the main screen: 钱包, once it shows the balance. */
    static void openWallet(final Screens screens) throws Exception {
        screens.click("钱包");
        screens.until(MyWalletMeActivity.class);
        // The balance reads exactly "0.00" until the server answers; the loaded value carries the
        // ¥ sign, so even an empty wallet passes.
        screens.until(() -> !screens.texts().contains("0.00"), 20000);
    }

    /**
     * From the wallet screen, as a person with no card and no pay password does: 安全设置 sets
     * PAY_PASS; 充值 offers "+ 添加幸福卡", which binds cardNo; back on 充值 again the card is
     * chosen and yuan goes from it into the wallet. Ends on the wallet screen.
     */
    static void fundWallet(final Screens screens, String cardNo, String yuan) throws Exception {
        // The pay password is set first because the recharge below asks for it.
        tap(screens, R.id.rl_secureSetting);
        screens.until(MyWalletPassSetActivity.class);
        type(screens, R.id.set_pass, PAY_PASS);
        type(screens, R.id.set_passSure, PAY_PASS);
        screens.click("完成");
        screens.untilToast("设置成功");
        screens.until(MyWalletMeActivity.class);
        tap(screens, R.id.tv_recharge);
        screens.until(MyWalletMeChargeActivity.class);
        // The add-card row shows only once the screen has loaded its cards and found none.
        untilShown(screens, R.id.ll_add_card);
        tap(screens, R.id.ll_add_card);
        screens.until(MyWalletMeAddCardActiveActivity.class);
        enterCard(screens, cardNo, CARD_PASS);
        screens.until(MyWalletMeAddCardActivity.class);
        // The back button finishes the screen; Screens.follow restarts and resumes the one below.
        // Leaving 充值 and opening it again makes it load the new card.
        tap(screens, R.id.titleBar_tv_left);
        screens.until(MyWalletMeChargeActivity.class);
        tap(screens, R.id.titleBar_tv_left);
        screens.until(MyWalletMeActivity.class);
        tap(screens, R.id.tv_recharge);
        screens.until(MyWalletMeChargeActivity.class);
        // A card ending in 1234 shows as "幸福卡(1234)"; waiting for that text means the card has
        // been chosen.
        final String chosen = "幸福卡(" + cardNo.substring(cardNo.length() - 4) + ")";
        screens.until(() -> screens.texts().contains(chosen), 20000);
        type(screens, R.id.set_recharge, yuan);
        tap(screens, R.id.btn_next);
        // No confirm tap follows: typing the full password is what leads to the end screen.
        type(screens, R.id.pay_pass_hide, PAY_PASS);
        screens.until(MyWalletMeRechargeEndActivity.class);
        screens.click("完成");
        screens.until(MyWalletMeActivity.class);
    }

    /** On the activation screen: the card's number and password, 下一步. */
    static void enterCard(Screens screens, String cardNo, String cardPass) {
        type(screens, R.id.set_cardNum, cardNo);
        type(screens, R.id.set_cardNumPass, cardPass);
        tap(screens, R.id.btn_next);
    }

    /** From the main screen: 钱包, 幸福卡. */
    private void openCards() throws Exception {
        openWallet(screens);
        tap(screens, R.id.rl_mybank);
        screens.until(MyWalletMeAddCardActivity.class);
    }

    /** From the card list: 激活幸福卡 with the card's number and password; ends on the new list. */
    private void activateCard(String cardNo) throws Exception {
        tap(screens, R.id.mywallet_active_card);
        screens.until(MyWalletMeAddCardActiveActivity.class);
        enterCard(screens, cardNo, CARD_PASS);
        // Activation returns to the card list, which must then show the card.
        untilListed(cardNo);
    }

    /** Runs the app until the card list shows the card, masked. */
    private void untilListed(String cardNo) throws Exception {
        screens.until(MyWalletMeAddCardActivity.class);
        // All but the last three digits are masked: "6688000000012345" shows as "*** *** 345".
        final String shown = "*** *** " + cardNo.substring(cardNo.length() - 3);
        screens.until(() -> screens.texts().contains(shown), 20000);
    }

    @Test
    public void walletShowsItsBalanceFromTheMainScreen() throws Exception {
        // No wallet token yet: the first call is refused (1004), a new token is fetched, the call retried.
        openWallet(screens);
        screens.until(() -> screens.texts().contains("¥0.00"), 20000);
        // The saved wallet token for this user; not empty means the refused first call led to a
        // fetched token.
        String token = HttpTestDataUtils.comHttpGetTokenData(app, me);
        assertFalse(token.isEmpty());
        // An expired token (1003) is renewed the same way.
        server.expireWalletTokens(me);
        // Leaving and reopening the wallet makes it call the server again with the expired token.
        tap(screens, R.id.titleBar_tv_left);
        screens.until(MainActivity.class);
        openWallet(screens);
        // A token different from the old one shows the expired one was renewed.
        screens.until(() -> !HttpTestDataUtils.comHttpGetTokenData(app, me).equals(token), 20000);
        screens.until(() -> screens.texts().contains("¥0.00"), 20000);
        // A refresh that fails is not tried again and again.
        server.expireWalletTokens(me);
        server.refuseWalletTokens(me);
        tap(screens, R.id.titleBar_tv_left);
        screens.until(MainActivity.class);
        screens.click("钱包");
        // Runs the app for three seconds; exactly one refused refresh means the app did not keep
        // retrying.
        final long end = System.currentTimeMillis() + 3000;
        screens.until(() -> System.currentTimeMillis() > end, 10000);
        assertEquals(1, server.refusedWalletTokens(me));
    }

    @Test
    public void cardListShowsTheBoundCards() throws Exception {
        String first = newCard(phone);
        String second = newCard(phone);
        openCards();
        activateCard(first);
        // Each activation ends on the list; the second must not replace the first.
        activateCard(second);
        untilListed(first);
        // Two rows, one per bound card.
        assertEquals(2, ((ListView) screens.top().findViewById(R.id.mywallet_xinfu_list)).getAdapter().getCount());
    }

    @Test
    public void bindACardBySms() throws Exception {
        String cardNo = newCard(phone);
        openCards();
        tap(screens, R.id.mywallet_add_card);
        screens.until(MyWalletMeAddCardNextActivity.class);
        type(screens, R.id.set_cardNum, cardNo);
        tap(screens, R.id.btn_next);
        // Only the card number was typed, so the empty cardholder field stops the next step.
        screens.untilToast("持卡人、幸福卡号不能为空");
        type(screens, R.id.set_cardOwner, "Amy");
        tap(screens, R.id.btn_next);
        screens.until(MyWalletMeAddCardPhoneActivity.class);
        type(screens, R.id.set_cardPhone, phone);
        tap(screens, R.id.btn_phone);
        screens.until(MyWalletMeAddCardPhonecheckActivity.class);
        // The code the server sent to this phone for the card.
        type(screens, R.id.set_cardPhonecheck, server.lastCardSmsCode(phone));
        tap(screens, R.id.btn_phonecheck);
        // The confirm button shows only after the code was accepted.
        untilShown(screens, R.id.phonecheck_sure);
        tap(screens, R.id.phonecheck_sure);
        untilListed(cardNo);
        // Binding by SMS makes the logged-in user the card's owner on the server.
        assertEquals(me, server.cardOwner(cardNo));
    }

    @Test
    public void activateACardWithItsPassword() throws Exception {
        String cardNo = newCard(phone);
        openCards();
        tap(screens, R.id.mywallet_active_card);
        screens.until(MyWalletMeAddCardActiveActivity.class);
        // Both fields still empty.
        tap(screens, R.id.btn_next);
        screens.untilToast("幸福卡号、密码不能为空");
        // A password other than CARD_PASS must be refused.
        enterCard(screens, cardNo, "000000");
        screens.untilToast("卡号或卡密码错误");
        enterCard(screens, cardNo, CARD_PASS);
        untilListed(cardNo);
        assertEquals(me, server.cardOwner(cardNo));
    }

    @Test
    public void cardBalanceAndUnbind() throws Exception {
        String cardNo = newCard(phone);
        openCards();
        activateCard(cardNo);
        ListView list = (ListView) screens.top().findViewById(R.id.mywallet_xinfu_list);
        // Row 0 is the only card; the list has rows because Screens let the looper lay it out.
        list.getChildAt(0).findViewById(R.id.xinfu_card_click).performClick();
        screens.until(MyWalletMeXinfuCardDetailActivity.class);
        // 100000 hundredths, with thousands grouping, shows as ¥1,000.00.
        screens.until(() -> screens.texts().contains("¥1,000.00"), 20000);
        tap(screens, R.id.show_unbind_card);
        // The unbind button sits in the dialog that show_unbind_card opens, not on the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.xinfu_card_unbind).performClick();
        // Back on the list, with no rows, and the server no longer lists an owner for the card.
        screens.until(() -> screens.top() instanceof MyWalletMeAddCardActivity
                && ((ListView) screens.top().findViewById(R.id.mywallet_xinfu_list)).getAdapter().getCount() == 0
                && server.cardOwner(cardNo) == null, 20000);
    }

    @Test
    public void setThePayPassword() throws Exception {
        openWallet(screens);
        tap(screens, R.id.rl_secureSetting);
        screens.until(MyWalletPassSetActivity.class);
        // The fields take six digits at most.
        type(screens, R.id.set_pass, PAY_PASS + "1");
        // Seven digits were typed; only the first six remain.
        assertEquals(PAY_PASS, ((TextView) screens.top().findViewById(R.id.set_pass)).getText().toString());
        // A different confirmation must be refused before anything is sent.
        type(screens, R.id.set_passSure, "246801");
        screens.click("完成");
        screens.untilToast("两次密码不一致");
        type(screens, R.id.set_passSure, PAY_PASS);
        screens.click("完成");
        screens.untilToast("设置成功");
        screens.until(MyWalletMeActivity.class);
        // Asks the server directly with the saved wallet token; 1 means a pay password is now set.
        assertEquals(1, new SealAction(app).getWalletInfo(HttpTestDataUtils.comHttpGetTokenData(app, me)).data.is_paypassword);
    }

    @Test
    public void rechargeRaisesTheBalanceByTheAmount() throws Exception {
        String cardNo = newCard(phone);
        openWallet(screens);
        tap(screens, R.id.tv_recharge);
        screens.until(MyWalletMeChargeActivity.class);
        // No amount typed yet.
        tap(screens, R.id.btn_next);
        screens.untilToast("请输入充值金额");
        type(screens, R.id.set_recharge, "50");
        // An amount but no bound card.
        tap(screens, R.id.btn_next);
        screens.untilToast("请先绑定幸福卡");
        tap(screens, R.id.titleBar_tv_left);
        screens.until(MyWalletMeActivity.class);
        fundWallet(screens, cardNo, "50");
        screens.until(() -> screens.texts().contains("¥50.00"), 20000);
        // 50 yuan is 5000 hundredths in the wallet, leaving 100000 - 5000 = 95000 on the card.
        assertEquals(5000, server.walletBalance(me));
        assertEquals(100000 - 5000, server.cardBalance(cardNo));
    }

    /** Shows the picture in ShowPhotoActivity and long-presses it; returns the dialog it opens. */
    private PhotoSaveDialog longPress(Bitmap picture) throws Exception {
        // A new file name for each call, so each picture gets its own file.
        File file = new File(app.getCacheDir(), System.nanoTime() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ShowPhotoActivity show = screens.launch(ShowPhotoActivity.class,
                new Intent(app, ShowPhotoActivity.class).putExtra("show_photo", Uri.fromFile(file).toString()));
        // The first child of the content view holds the pictures; its first child is the
        // ImageView.
        final ViewGroup pager = (ViewGroup) ((ViewGroup) show.findViewById(android.R.id.content)).getChildAt(0);
        // Waits for the picture to load into the ImageView before touching it.
        screens.until(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable, 20000);
        // getLatestDialog keeps returning the last dialog shown, so the new one is told apart from
        // this one.
        final Dialog before = ShadowDialog.getLatestDialog();
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no UP; the press turns long as Screens.until moves the
        // clock on 100 ms each round.
        pager.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screens.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof PhotoSaveDialog, 20000);
        return (PhotoSaveDialog) ShadowDialog.getLatestDialog();
    }

    /** A picture as big as the screen (so that it is shown unscaled) holding the QR code of text, or none. */
    private Bitmap picture(String text) throws Exception {
        // A picture the size of the screen, so the QR code reaches the app at the size it was
        // drawn.
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        int[] pixels = new int[width * height];
        // With no text the matrix is all unset, so the picture is plain white.
        BitMatrix code = text == null ? new BitMatrix(width, height) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Row-major: with width 320, index 650 is x = 650 % 320 = 10, y = 650 / 320 = 2.
            pixels[i] = code.get(i % width, i / width) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void qrCodesInPicturesOpenTheirScreens() throws Exception {
        // A picture holding no code must not offer the QR item.
        assertFalse(longPress(picture(null)).findViewById(R.id.qrtv).isShown());
        String ben = server.addUser(newPhone("136"), "123456", "Ben", "");
        String group = server.createGroup(ben, "Hikers");
        // Kept in step with opens: user, group invite, amount and shop codes open their screens; a
        // prefix with nothing after it, a shop prefix not at the start and plain text open
        // ContentActivity.
        String[] codes = {Config.QRCODEPREFIX + "u/" + ben, Config.QRCODEPREFIX + "g/" + group + "/iu/" + ben,
                Config.QRCODEPREFIX + "p/8.8", Config.SHOPGET_QRCODEPREFIX + "10001", Config.QRCODEPREFIX + "u",
                "pay at " + Config.SHOPGET_QRCODEPREFIX + "10001", "see you at noon"};
        Class<?>[] opens = {UserDetailActivity.class, GroupInfoActivity.class, MyWalletMePayActivity.class,
                MyWalletMeShopPayActivity.class, ContentActivity.class, ContentActivity.class, ContentActivity.class};
        for (int i = 0; i < codes.length; i++) {
            View item = longPress(picture(codes[i])).findViewById(R.id.qrtv);
            assertTrue(item.isShown());
            item.performClick();
            // Each round launches a new ShowPhotoActivity on top of the screen the last code
            // opened.
            screens.until(opens[i].asSubclass(Activity.class));
        }
        // The last code is plain text, handed to ContentActivity as an extra.
        assertEquals("see you at noon", screens.top().getIntent().getStringExtra("qr_text"));
    }

    @Test
    public void shopPayLowersTheBalanceAndPaysTheMerchant() throws Exception {
        openWallet(screens);
        fundWallet(screens, newCard(phone), "50");
        // Read before paying so the check below does not depend on earlier payments to this
        // merchant.
        int merchant = server.merchantBalance("10001");
        // QrcodeUtils turns the scanned shop code into the intent that opens the shop pay screen.
        screens.launch(MyWalletMeShopPayActivity.class, new QrcodeUtils(app, Config.SHOPGET_QRCODEPREFIX + "10001").getIntent());
        // Waits for the merchant's name and at least one way to pay, both loaded from the server.
        screens.until(() -> screens.texts().contains("MaChat Coffee")
                && ((ListView) screens.top().findViewById(R.id.chose_pay_list)).getAdapter().getCount() > 0, 20000);
        screens.click("立即支付");
        // No amount typed yet.
        screens.untilToast("请输入付款金额");
        type(screens, R.id.rand_pay_money, "12.5");
        screens.click("立即支付");
        // The password panel shows once an amount is given.
        untilShown(screens, R.id.pay_money_ling);
        // A wrong pay password must be refused before any money moves.
        type(screens, R.id.pay_pass_hide, "000000");
        screens.untilToast("支付密码错误");
        type(screens, R.id.pay_pass_hide, PAY_PASS);
        screens.until(MyWalletMePayEndActivity.class);
        // 12.5 yuan is 1250 hundredths: the wallet goes from 5000 to 3750 and the merchant gains
        // 1250.
        assertEquals(5000 - 1250, server.walletBalance(me));
        assertEquals(merchant + 1250, server.merchantBalance("10001"));
    }

    @Test
    public void personalPaymentQrHasNoChannelYet() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("machat://pay?payMoney=8.8")).setPackage(app.getPackageName());
        // The manifest must map this link to MyWalletMePayActivity within the app's own package.
        assertEquals(MyWalletMePayActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        screens.launch(MyWalletMePayActivity.class, link);
        // Checked right after launch: the 100 ms Screens idles while starting lets the amount 8.8
        // show as ¥8.80.
        assertTrue(screens.texts().contains("¥8.80"));
        screens.click("立即支付");
        untilShown(screens, R.id.pay_money_ling);
        screens.click("确认支付");
        // Confirming ends on this toast and opens no further screen.
        screens.untilToast("支付通道暂未开通");
    }
}
