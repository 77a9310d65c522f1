/*
 * Tests red packets: Amy drives the app through Screens, while Ben and Carl act from outside.
 * Their wallet calls go through the shared SealAction with their own wallet tokens, and their
 * packet messages go out through ImCloud. bensPacket funds and pays Ben's packets; Amy sends hers
 * from the send screens with putIn and pay, after fundAmy has funded her wallet. tapBubble and
 * open take a packet from its bubble to the details screen. Amounts are in fen, so a 50-yuan
 * charge is 5000, and server.walletBalance is checked against that.
 */
package com.valnotor.machat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.valnotor.machat.model.RedBaoData;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.response.XinFuGetRedInfoResponse;
import com.valnotor.machat.ui.activity.MainActivity;
import com.valnotor.machat.ui.activity.MyWalletRedGroupActivity;
import com.valnotor.machat.ui.activity.MyWalletRedLogActivity;
import com.valnotor.machat.ui.activity.MyWalletRedPackageActivity;
import com.valnotor.machat.ui.activity.MyWalletRedSingleActivity;
import com.valnotor.machat.ui.activity.NewFriendListActivity;
import com.valnotor.machat.ui.widget.MyWalletRedOpenDialog;
import com.valnotor.machat.utils.HttpTestDataUtils;
import com.valnotor.machat.utils.MD5Util;
import com.valnotor.machat.utils.PreferenceHelper;
import com.valnotor.machat.utils.extend.JrmfRedPacketMessage;
import com.velnetor.rplib.JrmfRpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.rong.imkit.ConversationActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.ImCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import machat.standin.MaChatServer;

import static io.rong.imlib.model.Conversation.ConversationType.GROUP;
import static io.rong.imlib.model.Conversation.ConversationType.PRIVATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J57 single red packet, J58 group red packets, J59 the red-packet SDK's plugin, J60 open from
 * the bubble, J61 details, J62 records, J63 opened notices, J18 delete a red-packet message.
 * Amy uses the app; Ben and Carl act from their own phones (their wallet calls, their messages).
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {
    private static final String BLESSING = "恭喜发财，大吉大利！";
    /** A red-packet message's summary, as the chats tab shows it. */
    private static final String SUMMARY = "[小马红包] " + BLESSING;

    private final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One SealAction serves all three users; wallet calls take the user's token as an argument,
     * while sendFriendInvitation2 goes by the token saved in PreferenceHelper.
     */
    private final SealAction action = new SealAction(app);
    private MaChatServer server;
    private String n;
    private String amy;
    private String ben;
    private String carl;

    @Before
    public void setUp() throws Exception {
        server = MaChatServer.start();
        // The same suffix serves all three numbers, which differ only in their 137, 136 and 135
        // prefixes.
        n = String.format("%08d", System.nanoTime() % 100000000L);
        amy = server.addUser("137" + n, "123456", "Amy", "");
        ben = server.addUser("136" + n, "123456", "Ben", "");
        carl = server.addUser("135" + n, "123456", "Carl", "");
        screens.startLoggedIn("137" + n, "123456");
    }

    /** Ben asks Amy from his phone; she agrees in 新朋友. Ends on the main screen. */
    private void befriendBen() throws Exception {
        String amyToken = PreferenceHelper.getToken();
        // Ben's token is saved only around his invitation; Amy's comes back before the UI steps,
        // which run as her.
        PreferenceHelper.saveToken(action.login2("1", "136" + n, "123456", "", "").data.userInfo.access_token);
        action.sendFriendInvitation2(amy, "I am Ben");
        PreferenceHelper.saveToken(amyToken);
        screens.click("新朋友");
        screens.until(NewFriendListActivity.class);
        screens.until(() -> screens.texts().contains("I am Ben"), 20000);
        screens.click(app.getString(R.string.agree));
        screens.untilToast(app.getString(R.string.agreed_friend));
        back(MainActivity.class);
    }

    /** Amy's pay password and 50 yuan from a new card, through 钱包. Ends on the main screen. */
    private void fundAmy() throws Exception {
        WalletTest.openWallet(screens);
        // 50 yuan becomes 5000 fen, the base every balance check subtracts from.
        WalletTest.fundWallet(screens, WalletTest.newCard("137" + n), "50");
        back(MainActivity.class);
    }

    /** The back key, until this screen shows. */
    private void back(final Class<? extends Activity> to) throws Exception {
        screens.until(() -> {
            // Each poll closes at most the one screen on top, so a deeper target is reached over
            // several polls; if it never shows, until gives up at its 20000 limit.
            if (!to.isInstance(screens.top())) {
                screens.top().finish();
            }
            return to.isInstance(screens.top());
        }, 20000);
    }

    /** From the chats tab: the conversation whose row shows this text (its title or last message). */
    private void openChat(final String shown) throws Exception {
        screens.click("消息");
        screens.until(() -> screens.texts().contains(shown), 20000);
        // Every row showing the text is clicked, with its position passed as both position and id.
        ListView list = ChatTest.findList(screens.top().getWindow().getDecorView());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatTest.findText(list.getChildAt(i), shown)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        screens.until(ConversationActivity.class);
    }

    /**
     * Ben's phone: 50 yuan into his wallet from a new card, a packet of fen (in num shares to a
     * group) paid from it, and its message sent. Returns the packet's id.
     */
    private String bensPacket(Conversation.ConversationType type, String targetId, int fen, int num) throws Exception {
        // The wallet token is fetched by Ben's id, not from the saved login, so Amy's session
        // stays as it is.
        String token = action.getXinFuToken(ben).data.token;
        // The wallet API takes the pay password as its MD5 hash.
        String pass = MD5Util.getMD5String(WalletTest.PAY_PASS);
        String card = WalletTest.newCard("136" + n);
        action.setPayPassword(token, pass);
        action.activeCard(card, WalletTest.CARD_PASS, token);
        // "5000" fen is the 50 yuan named above; openARedPacketFromTheBubble expects Ben to hold
        // 5000 minus the packet afterwards.
        action.chargeWallet(token, card, "5000", pass);
        // Both payment calls answer with a transaction_id, which becomes the packet id the message
        // carries.
        String id = (type == GROUP
                ? action.payGroupRedPackage(token, "" + fen, "1", "" + num, "0", "0", "", targetId, BLESSING, "Ben", "", pass)
                : action.paySingleRedPackage(token, "" + fen, "0", "", targetId, BLESSING, "Ben", "", pass)).data.transaction_id;
        // The message carries SUMMARY, the text openChat looks for on the chats tab.
        ImCloud.send(ben, type, targetId, JrmfRedPacketMessage.obtain(id, "小马红包", BLESSING, SUMMARY), null);
        return id;
    }

    /** The red-packet bubble of the conversation on top. */
    private View bubble() throws Exception {
        // findViewById returns the first view with this id, so with several packets it is the
        // earliest in the tree.
        screens.until(() -> screens.top().findViewById(R.id.layout) != null, 20000);
        return screens.top().findViewById(R.id.layout);
    }

    /** Taps the bubble; returns the dialog it opens. */
    private MyWalletRedOpenDialog tapBubble() throws Exception {
        // The dialog from before the tap is kept so that a new one is required; a second tap
        // therefore returns a second dialog.
        final Dialog before = ShadowDialog.getLatestDialog();
        bubble().performClick();
        screens.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MyWalletRedOpenDialog, 20000);
        return (MyWalletRedOpenDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the packet from its dialog; ends on the details once they show this text. */
    private void open(MyWalletRedOpenDialog dialog, final String got) throws Exception {
        dialog.findViewById(R.id.iv_open_rp).performClick();
        screens.until(MyWalletRedPackageActivity.class);
        screens.until(() -> screens.texts().contains(got), 20000);
    }

    /** On a send screen: count (group only), amount, 塞钱进红包. */
    private void putIn(String count, String yuan) {
        if (count != null) {
            WalletTest.type(screens, R.id.et_peak_num, count);
        }
        // A null count means the single-packet screen, whose amount field differs from the group
        // one; putIn("2", "10") types 2 shares and 10 yuan.
        WalletTest.type(screens, count == null ? R.id.rand_pay_money : R.id.et_peak_amount, yuan);
        WalletTest.tap(screens, R.id.btn_putin);
    }

    /** Pays with the pay password; the send screen closes on the conversation. */
    private void pay() throws Exception {
        // Typing the password submits; success shows as the conversation back on top.
        WalletTest.type(screens, R.id.pay_pass_hide, WalletTest.PAY_PASS);
        screens.until(ConversationActivity.class);
    }

    @Test
    public void sendASingleRedPacketToAFriend() throws Exception {
        befriendBen();
        fundAmy();
        ImCloud.send(carl, PRIVATE, amy, TextMessage.obtain("hi, I am Carl"), null);
        openChat("hi, I am Carl");
        screens.click(app.getString(R.string._s_bribery));
        // Carl is no friend, so the send screen is refused with the is_not_friend text before any
        // amount.
        screens.until(() -> screens.texts().contains(app.getString(R.string.is_not_friend)), 20000);
        back(MainActivity.class);
        ImCloud.send(ben, PRIVATE, amy, TextMessage.obtain("hi Amy"), null);
        openChat("hi Amy");
        screens.click(app.getString(R.string._s_bribery));
        screens.until(MyWalletRedSingleActivity.class);
        // Validation first: an empty amount, then 201 yuan over the 200-yuan single limit, each
        // with its own toast.
        putIn(null, "");
        screens.untilToast("请输入红包金额");
        putIn(null, "201");
        screens.untilToast("单个红包金额不能超200");
        putIn(null, "8.88");
        pay();
        bubble();
        // 8.88 yuan is 888 fen, leaving 5000 - 888 = 4112.
        assertEquals(5000 - 888, server.walletBalance(amy));
        List<Message> toBen = ImCloud.messages(ben, PRIVATE, amy);
        assertTrue(toBen.get(toBen.size() - 1).getContent() instanceof JrmfRedPacketMessage);
        // Ben has blocked Amy: the packet is paid but its message is refused.
        ImCloud.addToBlacklist(ben, amy);
        screens.click(app.getString(R.string._s_bribery));
        screens.until(MyWalletRedSingleActivity.class);
        putIn(null, "1");
        pay();
        screens.untilToast("红包消息发送失败");
    }

    @Test
    public void sendGroupRedPacketsLuckyAndNormal() throws Exception {
        // Ben's group holds Ben, Amy and Carl, so the send screen counts 3 members.
        String group = server.createGroup(ben, "Hikers", amy, carl);
        fundAmy();
        ImCloud.send(ben, GROUP, group, TextMessage.obtain("hi all"), null);
        openChat("Hikers");
        screens.click(app.getString(R.string._s_bribery));
        screens.until(MyWalletRedGroupActivity.class);
        screens.until(() -> screens.texts().contains("本群共3人"), 20000);
        // 101 shares exceed the limit of 100 per packet.
        putIn("101", "1");
        screens.untilToast("单次不能发送超100个红包");
        putIn("2", "10");
        pay();
        screens.click(app.getString(R.string._s_bribery));
        screens.until(MyWalletRedGroupActivity.class);
        // After this tap the amount counts per share: 2 shares of 3 yuan show as ¥6.00.
        WalletTest.tap(screens, R.id.tv_peak_typeun_click);
        putIn("2", "3");
        assertTrue(screens.texts().contains("¥6.00"));
        pay();
        // 5000 - 1000 - 600 = 3400 fen.
        assertEquals(5000 - 1000 - 2 * 300, server.walletBalance(amy));
        // lucky: 10 yuan in two; normal: two of 3 yuan
        List<Message> sent = ImCloud.messages(ben, GROUP, group);
        // Amy's wallet token, fetched through HttpTestDataUtils, is used only to look the packets
        // up.
        String token = HttpTestDataUtils.comHttpGetTokenData(app, amy);
        // Walking back from the last message, packType 0 picks the normal packet and 1 the lucky
        // one, so pack_type must match that order; both hold 2 shares.
        for (int packType = 0; packType < 2; packType++) {
            JrmfRedPacketMessage packet = (JrmfRedPacketMessage) sent.get(sent.size() - 1 - packType).getContent();
            XinFuGetRedInfoResponse.DataBean info = action.getRedPackageInfo(token, packet.getBribery_ID()).getData();
            assertEquals(packType, info.getPack_type());
            assertEquals(2, info.getPack_num());
        }
    }

    @Test
    public void theSdkPluginReachesTheSdkWithoutAToken() throws Exception {
        befriendBen();
        ImCloud.send(ben, PRIVATE, amy, TextMessage.obtain("hi Amy"), null);
        openChat("hi Amy");
        // the second 红包 of the panel: RedSingleEnvelopePlugin
        ArrayList<View> buttons = new ArrayList<>();
        screens.top().getWindow().getDecorView().findViewsWithText(buttons, app.getString(R.string._s_bribery), View.FIND_VIEWS_WITH_TEXT);
        // Index 1 is the second button with the 红包 text; index 0 is the one the other tests tap.
        buttons.get(1).performClick();
        screens.untilToast("红包服务在此不可用");
        // DataSecretUtils decodes no secret, so the SDK gets no user token.
        assertArrayEquals(new String[]{ben, amy, null, "Amy"}, Arrays.copyOf(JrmfRpClient.lastSend, 4));
        // Only Ben's greeting is there, so the plugin sent no message.
        assertEquals(1, ImCloud.messages(amy, PRIVATE, ben).size());
    }

    @Test
    public void openARedPacketFromTheBubble() throws Exception {
        bensPacket(PRIVATE, amy, 520, 1);
        openChat(SUMMARY);
        // two quick taps: two dialogs
        MyWalletRedOpenDialog first = tapBubble();
        MyWalletRedOpenDialog second = tapBubble();
        // The first dialog moves 520 fen from Ben's 5000 to Amy.
        open(first, "5.20元");
        assertEquals(520, server.walletBalance(amy));
        assertEquals(5000 - 520, server.walletBalance(ben));
        back(ConversationActivity.class);
        // The second dialog, open since the earlier tap, must report the packet as taken and add
        // nothing to Amy's balance.
        second.findViewById(R.id.iv_open_rp).performClick();
        screens.untilToast("红包已领取");
        assertEquals(520, server.walletBalance(amy));
    }

    @Test
    public void detailsListTheReceivers() throws Exception {
        String group = server.createGroup(ben, "Hikers", amy, carl);
        String id = bensPacket(GROUP, group, 1000, 2);
        // Carl opens his share through the API before Amy, which puts Amy second in the receivers.
        action.openGroupRedPackage(action.getXinFuToken(carl).data.token, id, "Carl", "", group);
        openChat("Hikers");
        open(tapBubble(), "领取 2/2");
        assertTrue(screens.texts().containsAll(Arrays.asList("Ben 的红包", BLESSING, "Carl")));
        // the receivers in the order they opened it
        ListView receivers = (ListView) screens.top().findViewById(R.id.lv_detail);
        // Position 0 is Carl, the first opener; position 1 is Amy.
        assertEquals("Amy", ((RedBaoData) receivers.getAdapter().getItem(1)).get_Nickname());
        // The split is not fixed, but the two shares must add up to the 1000 fen paid.
        assertEquals(1000, server.walletBalance(amy) + server.walletBalance(carl));
    }

    @Test
    public void recordsOpenFromTheDetails() throws Exception {
        bensPacket(PRIVATE, amy, 520, 1);
        openChat(SUMMARY);
        open(tapBubble(), "5.20元");
        // The history link on the details screen opens the records screen.
        WalletTest.tap(screens, R.id.tv_look_rp_history);
        screens.until(MyWalletRedLogActivity.class);
        screens.until(() -> screens.texts().contains("好的包"), 20000);
    }

    @Test
    public void theOpenedNoticeShowsToBoth() throws Exception {
        bensPacket(PRIVATE, amy, 520, 1);
        openChat(SUMMARY);
        open(tapBubble(), "5.20元");
        back(ConversationActivity.class);
        screens.until(() -> screens.texts().contains("你领取了Ben的红包"), 20000);
        // Ben's phone: the IM connected as Ben shows his chat with Amy.
        RongIM.connect(action.login2("1", "136" + n, "123456", "", "").data.userInfo.ry_token, null);
        RongIM.getInstance().startPrivateChat(screens.top(), amy, "Amy");
        screens.until(() -> screens.texts().contains("Amy领取了你的红包"), 20000);
    }

    @Test
    public void deleteARedPacketMessage() throws Exception {
        bensPacket(PRIVATE, amy, 520, 1);
        openChat(SUMMARY);
        // A long press on the bubble opens the message menu as an AlertDialog list, with delete as
        // its first entry.
        bubble().performLongClick();
        screens.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string._de_dialog_item_message_delete), items.getAdapter().getItem(0));
        items.performItemClick(items.getChildAt(0), 0, 0);
        // The bubble leaves the screen, and Amy's stored conversation with Ben becomes empty.
        screens.until(() -> screens.top().findViewById(R.id.layout) == null, 20000);
        assertTrue(ImCloud.messages(amy, PRIVATE, ben).isEmpty());
    }
}
