/*
 * Drives Amy's app under Robolectric through Screens, while Ben, the other side of each scenario,
 * acts on MaChatServer with SealAction calls or sends IM messages through ImCloud. setUp registers
 * both users under fresh phone numbers and leaves Amy logged in. Ben acts in one of two ways:
 * asBen swaps his access token into PreferenceHelper for a single call, or startLoggedIn logs the
 * whole app in as him. The button on Ben's profile shows the friendship state: 加为好友 before, 发消息
 * after.
 */
package com.valnotor.machat;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valnotor.machat.db.Friend;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.ui.activity.MainActivity;
import com.valnotor.machat.ui.activity.NewFriendListActivity;
import com.valnotor.machat.ui.activity.NotificationActivity;
import com.valnotor.machat.ui.activity.UserDetailActivity;
import com.valnotor.machat.ui.widget.UserDetailMoreDialog;
import com.valnotor.machat.utils.PreferenceHelper;
import com.valnotor.machat.utils.QrcodeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import io.rong.imkit.ConversationActivity;
import io.rong.imlib.ImCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.CommandNotificationMessage;
import io.rong.message.TextMessage;
import machat.standin.MaChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What Amy's app hears through the IM stand-in: Ben accepting her request (J08, J09, J15, J57), a
 * comment on her post (J20), Ben deleted as a friend from either side (J13), also when it came
 * while her app was away.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    private final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    private MaChatServer server;
    private String n;
    private String amy;
    private String ben;
    private String benToken;

    @Before
    public void setUp() throws Exception {
        server = MaChatServer.start();
        // Eight zero-padded digits from the clock give eleven-digit phone numbers that vary
        // between runs; a remainder of 4521 gives "00004521", so Amy's number is "13700004521".
        n = String.format("%08d", System.nanoTime() % 100000000L);
        amy = server.addUser("137" + n, "123456", "Amy", "");
        ben = server.addUser("136" + n, "123456", "Ben", "");
        // Ben's token is fetched once, before Amy logs in, so asBen can swap it in later without
        // another login.
        benToken = new SealAction(app).login2("1", "136" + n, "123456", "", "").data.userInfo.access_token;
        screens.startLoggedIn("137" + n, "123456");
    }

    /** Ben's part, done with his own login as his phone would. */
    private <T> T asBen(Callable<T> call) throws Exception {
        // The saved token is Amy's here; it goes back in finally, so a call that throws still
        // leaves her token for the next step.
        String amyToken = PreferenceHelper.getToken();
        PreferenceHelper.saveToken(benToken);
        try {
            return call.call();
        } finally {
            PreferenceHelper.saveToken(amyToken);
        }
    }

    /** Ben's profile, opened from his QR code. */
    private UserDetailActivity openBensProfile(String button) throws Exception {
        // QrcodeUtils resolves the prefix plus "u/" and Ben's id into the same intent a scan of
        // his code would give.
        Intent intent = new QrcodeUtils(screens.top(), Config.QRCODEPREFIX + "u/" + ben).getIntent();
        UserDetailActivity profile = screens.launch(UserDetailActivity.class, intent);
        // Waiting for this particular button also checks whether the app sees Ben as a friend.
        screens.until(() -> screens.texts().contains(button), 20000);
        return profile;
    }

    /** Amy asks Ben from his profile, Ben accepts on his phone. */
    private void befriendBen() throws Exception {
        openBensProfile("加为好友");
        screens.click("加为好友");
        screens.untilToast(app.getString(R.string.request_success));
        final SealAction action = new SealAction(app);
        // Amy's request is the first entry of ask_me, and "1" answers it; a code of 0 means the
        // server accepted.
        assertEquals(0, asBen(() -> action.handleAddFriend(action.getAddFriendMessage("0").data.ask_me.get(0).id, "1")).getCode());
    }

    @Test
    public void aFriendWhoAcceptsIsAFriendInTheApp() throws Exception {
        befriendBen();
        screens.top().finish();
        screens.until(MainActivity.class);
        screens.click("新朋友");
        screens.until(() -> screens.top() instanceof NewFriendListActivity && screens.texts().contains("Ben"), 20000);
        screens.top().findViewById(R.id.new_header).performClick();
        UserDetailActivity profile = screens.until(UserDetailActivity.class);
        screens.until(() -> screens.texts().contains("发消息"), 20000);
        // The profile must be for Ben's id, read from the Friend in the intent, and the add button
        // must be gone.
        assertEquals(ben, ((Friend) profile.getIntent().getParcelableExtra("friend")).getUserId());
        assertFalse(screens.texts().contains("加为好友"));
        screens.click("发消息");
        screens.until(ConversationActivity.class);
        screens.click(app.getString(R.string._s_telphone));
        screens.until(() -> !screens.external.isEmpty(), 20000);
        // The call button leaves the app, so Screens records the intent in external; the dialled
        // number is Ben's, "136" plus the same suffix.
        assertEquals("tel:136" + n, screens.external.get(0).getData().toString());
    }

    @Test
    public void aCommentOnMyPostShowsTheUnreadBar() throws Exception {
        final String post = server.addPost(amy, "sunny day", 1);
        screens.click("朋友圈");
        // Ben comments while Amy already shows the 朋友圈 tab, so the unread bar must appear without
        // a restart.
        asBen(() -> new SealAction(app).addPostComment("", post, "nice"));
        screens.until(() -> {
            View bar = screens.top().findViewById(R.id.message_layout);
            return bar != null && bar.isShown();
        }, 20000);
        screens.top().findViewById(R.id.message_layout).performClick();
        // With 0 as the default, a missing extra fails, so the notification screen must open with
        // type 1.
        assertEquals(1, screens.until(NotificationActivity.class).getIntent().getIntExtra("notice_type", 0));
    }

    /** Ben acts while his app runs and Amy's is away: Amy's app hears it when it starts again. */
    @Test
    public void whatCameWhileMyAppWasAwayArrivesWhenItStarts() throws Exception {
        final String post = server.addPost(amy, "sunny day", 1);
        openBensProfile("加为好友");
        screens.click("加为好友");
        screens.untilToast(app.getString(R.string.request_success));
        // From here the app runs as Ben, so his calls use his own login, and Amy's app learns
        // nothing until it starts again.
        screens.startLoggedIn("136" + n, "123456");
        SealAction action = new SealAction(app);
        assertEquals(0, action.handleAddFriend(action.getAddFriendMessage("0").data.ask_me.get(0).id, "1").getCode());
        assertEquals(0, action.getAddPraise(post, 0).getCode());
        assertEquals(0, action.addPostComment("", post, "nice").getCode());
        screens.startLoggedIn("137" + n, "123456");
        screens.click("朋友圈");
        screens.until(() -> {
            View bar = screens.top().findViewById(R.id.message_layout);
            return bar != null && bar.isShown();
        }, 20000);
        // 2 is the like plus the comment, both made while Amy's app was away; the profile check
        // after it shows Ben's accept arrived too.
        assertEquals("2", ((TextView) screens.top().findViewById(R.id.message_count_tv)).getText().toString());
        openBensProfile("发消息");

        screens.startLoggedIn("136" + n, "123456");
        // Ben removes Amy while her app is away again, so her next start must bring back 加为好友.
        assertEquals(0, new SealAction(app).deleteFriend(amy).getCode());
        screens.startLoggedIn("137" + n, "123456");
        openBensProfile("加为好友");
    }

    @Test
    public void deleteAFriendFromTheProfile() throws Exception {
        befriendBen();
        // Ben's message gives Amy a private conversation, which deleting the friend must remove.
        ImCloud.send(ben, Conversation.ConversationType.PRIVATE, amy, TextMessage.obtain("hi amy"), null);
        UserDetailActivity profile = openBensProfile("发消息");
        profile.findViewById(R.id.user_more).performClick();
        screens.until(() -> ShadowDialog.getLatestDialog() instanceof UserDetailMoreDialog, 20000);
        // Delete in the more dialog asks for confirmation; the AlertDialog's positive button
        // performs it.
        ShadowDialog.getLatestDialog().findViewById(R.id.type_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.until(profile::isFinishing, 20000);
        // Ben must leave the friend cache, the friend flag, Amy's conversations and the server's
        // view from his side, and he must get friend_del as the last system message from Amy.
        assertNull(SealUserInfoManager.getInstance().getFriendByID(ben));
        assertFalse(PreferenceHelper.getIsFriend(ben));
        assertTrue(ImCloud.conversations(amy, Conversation.ConversationType.PRIVATE).isEmpty());
        assertFalse(asBen(() -> new SealAction(app).searchUserByPhoneNumber("137" + n)).data.is_friend);
        List<Message> toBen = ImCloud.messages(ben, Conversation.ConversationType.SYSTEM, amy);
        assertEquals("friend_del", ((CommandNotificationMessage) toBen.get(toBen.size() - 1).getContent()).getName());
    }

    @Test
    public void aFriendWhoDeletesMeLeavesMyFriends() throws Exception {
        befriendBen();
        assertTrue(PreferenceHelper.getIsFriend(ben));
        assertEquals(0, asBen(() -> new SealAction(app).deleteFriend(amy)).getCode());
        // Checked right after the call with no waiting, so the app must already have dropped Ben
        // when deleteFriend returns.
        assertNull(SealUserInfoManager.getInstance().getFriendByID(ben));
        assertFalse(PreferenceHelper.getIsFriend(ben));
    }
}
