/*
 * Robolectric UI tests that drive the chat screens as Amy. Before each test Ben has already sent
 * her a text and a friend request. setUp creates both users on a fresh MaChatServer, sends the
 * text through ImCloud, logs in as Ben through SealAction to save his token, and sends the
 * invitation as him. Only then does it start the app as Amy, so both items exist before her
 * screens load. Tests move through the shared Screens helper and check results on screen and in
 * ImCloud's stored messages. findList and findText are depth-first view searches used to reach
 * list rows.
 */
package com.valnotor.machat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.valnotor.machat.ui.activity.AboutChatList;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.ui.activity.MainActivity;
import com.valnotor.machat.ui.activity.NewFriendListActivity;
import com.valnotor.machat.ui.activity.SightPlayerActivity;
import com.valnotor.machat.ui.fragment.PlaybackVideoFragment;
import com.valnotor.machat.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import io.rong.imkit.ConversationActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.ImCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import machat.standin.MaChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J14 conversation list, J15 call a friend, J16 short video, forwarding with AboutChatList. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Screens screens = new Screens();
    private MaChatServer server;
    private String amy;
    private String ben;

    @Before
    public void setUp() throws Exception {
        server = MaChatServer.start();
        // Eight digits from the nanosecond clock, zero-padded, give each run its own 11-digit
        // numbers. For example, 1234567 becomes 01234567, giving 13701234567 for Amy and
        // 13601234567 for Ben.
        String n = String.format("%08d", System.nanoTime() % 100000000L);
        amy = server.addUser("137" + n, "123456", "Amy", "");
        ben = server.addUser("136" + n, "123456", "Ben", "");
        // Sent before Amy logs in, so her conversation list already has a row with this text to
        // open.
        ImCloud.send(ben, Conversation.ConversationType.PRIVATE, amy, TextMessage.obtain("hello amy"), null);
        SealAction action = new SealAction(RuntimeEnvironment.getApplication());
        // The saved token is Ben's, so the invitation below goes out from him; startLoggedIn
        // afterwards starts the app as Amy.
        PreferenceHelper.saveToken(action.login2("1", "136" + n, "123456", "", "").data.userInfo.access_token);
        assertEquals(0, action.sendFriendInvitation2(amy, "let me in").getCode());
        screens.startLoggedIn("137" + n, "123456");
    }

    private void openConversationRow() throws Exception {
        // The conversation list fills in asynchronously, so the greeting must appear before the
        // list is looked up.
        screens.until(() -> screens.texts().toString().contains("hello amy"), 20000);
        MainActivity main = (MainActivity) screens.top();
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView().findViewWithTag("conversations");
        // When no view carries the conversations tag, the first ListView found depth-first in the
        // whole window is used instead.
        if (list == null) {
            list = findList(main.getWindow().getDecorView());
        }
        // Row 0 is clicked, on the basis that Ben's conversation is the first one listed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        screens.until(ConversationActivity.class);
    }

    /**
     * Searches depth-first with children in index order and returns the first ListView reached, or
     * null when the tree has none.
     */
    static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void chatsTabListsConversationsAndOpensOne() throws Exception {
        openConversationRow();
        // The invitation text must not appear among the texts of the opened conversation.
        assertFalse(screens.texts().toString().contains("let me in"));
        List<String> texts = screens.texts();
        assertTrue(texts.toString(), texts.contains("hello amy"));
        // The conversation must offer the phone-call entry, matched by its string resource.
        assertTrue(texts.toString(), texts.contains(RuntimeEnvironment.getApplication().getString(R.string._s_telphone)));
    }

    @Test
    public void callAFriendButNotOneself() throws Exception {
        // Amy first accepts Ben's request, so they are friends before she tries to call him.
        screens.click("新朋友");
        screens.until(NewFriendListActivity.class);
        screens.until(() -> screens.texts().contains("let me in"), 20000);
        screens.click(RuntimeEnvironment.getApplication().getString(R.string.agree));
        screens.untilToast(RuntimeEnvironment.getApplication().getString(R.string.agreed_friend));
        screens.top().finish();
        screens.until(MainActivity.class);
        openConversationRow();
        screens.click(RuntimeEnvironment.getApplication().getString(R.string._s_telphone));
        // The call leaves the app, so it is checked through the first intent recorded in
        // screens.external rather than on screen.
        screens.until(() -> !screens.external.isEmpty(), 20000);
        Intent dial = screens.external.get(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // substring(7) drops the seven characters of "tel:136" and the rest is rebuilt behind
        // "tel:136". For example, "tel:13601234567" gives "01234567", so the URI must be tel:
        // followed by a 136 number.
        assertEquals("tel:136" + dial.getData().toString().substring(7), dial.getData().toString());
        // substring(4) drops only "tel:", leaving the whole number, which must map back to Ben's
        // user id.
        assertEquals(server.userIdByPhone(dial.getData().toString().substring(4)), ben);

        // A private chat with Amy herself checks that the call entry refuses the user's own
        // number.
        RongIM.getInstance().startPrivateChat(screens.top(), amy, "Amy");
        screens.until(() -> screens.top() instanceof ConversationActivity && screens.texts().contains("Amy"), 20000);
        screens.click(RuntimeEnvironment.getApplication().getString(R.string._s_telphone));
        screens.untilToast("不能打给自己");
    }

    @Test
    public void forwardAMessageToAnotherConversation() throws Exception {
        // Carl is a third user; his message gives Amy a second conversation to forward into.
        String carl = server.addUser(String.format("135%08d", System.nanoTime() % 100000000L), "123456", "Carl", "");
        ImCloud.send(carl, Conversation.ConversationType.PRIVATE, amy, TextMessage.obtain("hi from carl"), null);
        // Ben's greeting, taken from Amy's stored private messages with Ben, is the message to
        // forward.
        Message hello = ImCloud.messages(amy, Conversation.ConversationType.PRIVATE, ben).get(0);
        screens.launch(AboutChatList.class, new Intent(RuntimeEnvironment.getApplication(), AboutChatList.class).putExtra("Message", hello));
        screens.until(() -> screens.texts().contains(carl), 20000);
        ListView list = findList(screens.top().getWindow().getDecorView());
        // Clicks each laid-out row holding a TextView exactly equal to Carl's id. Rows that are
        // not laid out give null from getChildAt and are skipped.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getChildAt(i) != null && findText(list.getChildAt(i), carl)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        screens.top().findViewById(R.id.chat_send).performClick();
        // Sending asks for confirmation in an AlertDialog, which is reached through the latest
        // shadowed dialog.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.untilToast("已发送");
        List<Message> toCarl = ImCloud.messages(carl, Conversation.ConversationType.PRIVATE, amy);
        // The forwarded copy must be the newest message in Carl's conversation with Amy and keep
        // the original text.
        assertEquals("hello amy", ((TextMessage) toCarl.get(toCarl.size() - 1).getContent()).getContent());
    }

    /**
     * Searches depth-first. A TextView matches only when its whole text equals the given one;
     * containing it is not enough.
     */
    static boolean findText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (findText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void watchAShortVideoMessage() throws Exception {
        // The video is 4096 zero bytes in a temp file, which Ben sends to Amy as a 3-second sight
        // message.
        File video = File.createTempFile("sight", ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);
        }
        SightMessage sight = new SightMessage();
        sight.setMediaUrl(Uri.fromFile(video));
        sight.setDuration(3);
        ImCloud.send(ben, Conversation.ConversationType.PRIVATE, amy, sight, null);
        List<Message> messages = ImCloud.messages(amy, Conversation.ConversationType.PRIVATE, ben);
        Message message = messages.get(messages.size() - 1);
        // Sets the extras the player is launched with: the content, the whole message, progress 0
        // and fromList false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SightPlayerActivity.class)
                .putExtra("SightMessage", message.getContent()).putExtra("Message", message)
                .putExtra("Progress", 0).putExtra("fromList", false);
        SightPlayerActivity player = screens.launch(SightPlayerActivity.class, intent);
        screens.until(() -> player.getFragmentManager().findFragmentById(R.id.container) instanceof PlaybackVideoFragment, 20000);
        // Re-reads the same message by its index to see the local path that the player's download
        // set.
        SightMessage downloaded = (SightMessage) ImCloud.messages(amy, Conversation.ConversationType.PRIVATE, ben).get(messages.size() - 1).getContent();
        assertTrue(new File(downloaded.getLocalPath().getPath()).exists());

        // opened with the progress of a download the chat already runs: it plays too
        SightMessage again = new SightMessage();
        again.setMediaUrl(Uri.fromFile(video));
        ImCloud.send(ben, Conversation.ConversationType.PRIVATE, amy, again, null);
        messages = ImCloud.messages(amy, Conversation.ConversationType.PRIVATE, ben);
        Message second = messages.get(messages.size() - 1);
        // Copies the first intent's extras and overrides only the message and progress 40. The
        // second launch therefore differs from the first only in those.
        SightPlayerActivity later = screens.launch(SightPlayerActivity.class, new Intent(intent)
                .putExtra("SightMessage", second.getContent()).putExtra("Message", second).putExtra("Progress", 40));
        screens.until(() -> later.getFragmentManager().findFragmentById(R.id.container) instanceof PlaybackVideoFragment, 20000);
    }
}
