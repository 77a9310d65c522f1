/*
 * Robolectric UI tests for the contact flows, each run as Amy through Screens against a fresh
 * MaChatServer. Each test creates only the users it needs, with phone numbers built from the
 * per-run suffix n. Results are checked on screen and through server-side state read with ImCloud
 * or SealAction. openBensRequestAsAmy is the shared start of the request tests. It saves Ben's
 * token and sends his invitation before Amy's app starts, then hands the two ids and the open
 * new-friends screen back in a Request. PhoneBook serves a one-contact address book that
 * FeedTest's Gallery also builds on.
 */
package com.valnotor.machat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.ui.activity.AddFriendActivity;
import com.valnotor.machat.ui.activity.GroupInfoActivity;
import com.valnotor.machat.ui.activity.NewFriendListActivity;
import com.valnotor.machat.ui.activity.QrcodeCardActivity;
import com.valnotor.machat.ui.activity.UserDetailActivity;
import com.valnotor.machat.ui.widget.UserDetailMoreDialog;
import com.valnotor.machat.utils.PreferenceHelper;
import com.valnotor.machat.utils.QrcodeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import io.rong.imkit.ConversationActivity;
import io.rong.imlib.ImCloud;
import machat.standin.MaChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J06 add a friend by phone, J07 sync contacts, J08/J09 accept a request, J10 delete a request,
 * J11 my QR card, J12 join a group by QR, J13 blacklist.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    private MaChatServer server;
    private String n;

    @Before
    public void setUp() {
        server = MaChatServer.start();
        // Zero-padded to eight digits, so "137" + n and "136" + n are always 11 digits. setUp
        // itself creates no users.
        n = String.format("%08d", System.nanoTime() % 100000000L);
    }

    @Test
    public void addAFriendByPhoneNumber() throws Exception {
        server.addUser("137" + n, "123456", "Amy", "");
        String ben = server.addUser("136" + n, "123456", "Ben", "");
        screens.startLoggedIn("137" + n, "123456");
        screens.click("新朋友");
        NewFriendListActivity list = screens.until(NewFriendListActivity.class);
        list.getHeadRightButton().performClick();
        AddFriendActivity add = screens.until(AddFriendActivity.class);
        ((EditText) add.findViewById(R.id.search_edit)).setText("12345678901");
        // An 11-digit string the app must reject; the invalid-number toast is the check.
        screens.untilToast(app.getString(R.string.invaild_phone_num));
        ((EditText) add.findViewById(R.id.search_edit)).setText("136" + n);
        // Searching Ben's real number must show his name before the add button is used.
        screens.until(() -> screens.texts().contains("Ben"), 20000);
        add.findViewById(R.id.add_friend).performClick();
        screens.untilToast(app.getString(R.string.request_success));
        // The invitation arrives as a SYSTEM message in Ben's store, keyed by Amy's id, which is
        // looked up from her phone.
        assertTrue(ImCloud.messages(ben, io.rong.imlib.model.Conversation.ConversationType.SYSTEM, server.userIdByPhone("137" + n)).size() > 0);
    }

    /** Ben asks Amy to be friends; Amy logs in and opens her new-friends list. */
    private Request openBensRequestAsAmy() throws Exception {
        Request request = new Request();
        request.amy = server.addUser("137" + n, "123456", "Amy", "");
        request.ben = server.addUser("136" + n, "123456", "Ben", "");
        SealAction action = new SealAction(app);
        // Logging in as Ben saves his token, so the invitation below is sent from him;
        // startLoggedIn then starts the app as Amy.
        PreferenceHelper.saveToken(action.login2("1", "136" + n, "123456", "", "").data.userInfo.access_token);
        assertEquals(0, action.sendFriendInvitation2(request.amy, "I am Ben").getCode());
        screens.startLoggedIn("137" + n, "123456");
        screens.click("新朋友");
        request.list = screens.until(NewFriendListActivity.class);
        // The request text appearing proves the list has loaded Ben's invitation.
        screens.until(() -> screens.texts().contains("I am Ben"), 20000);
        return request;
    }

    /**
     * A holder that lets one setup call hand back both user ids and the open new-friends screen.
     */
    private static class Request {
        String amy;
        String ben;
        NewFriendListActivity list;
    }

    @Test
    public void acceptAFriendRequest() throws Exception {
        String ben = openBensRequestAsAmy().ben;
        screens.click(app.getString(R.string.agree));
        screens.untilToast(app.getString(R.string.agreed_friend));
        // Accepting must update both the local friend cache and the saved is-friend flag.
        assertNotNull(SealUserInfoManager.getInstance().getFriendByID(ben));
        assertTrue(PreferenceHelper.getIsFriend(ben));
    }

    /** The phone's address book: one contact, Ben. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Must be set before the provider is queried, since query reads it on every call.
         */
        static String benPhone;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever projection is asked for, one row is returned with the name first and the
            // number second, so the projection must have exactly two columns. The number is split
            // after three digits, so 13601234567 becomes "136 01234567".
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ben", benPhone.substring(0, 3) + " " + benPhone.substring(3)});
            return cursor;
        }

        /**
         * This and the methods below do nothing; the provider only answers queries.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void syncPhoneContactsAndAddOne() throws Exception {
        server.addUser("137" + n, "123456", "Amy", "");
        String ben = server.addUser("136" + n, "123456", "Ben", "");
        PhoneBook.benPhone = "136" + n;
        // Registers PhoneBook under the contacts authority, so the app's address-book queries
        // reach it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screens.startLoggedIn("137" + n, "123456");
        screens.click("新朋友");
        screens.until(NewFriendListActivity.class).getHeadRightButton().performClick();
        screens.until(AddFriendActivity.class);
        // Ben shows with an add button once the address-book sync has matched his number.
        screens.until(() -> screens.texts().contains("Ben") && screens.texts().contains("添加"), 20000);
        // A non-empty saved contacts hash shows that the sync ran and recorded the phone book's
        // state.
        assertFalse(PreferenceHelper.getContactsMd5().isEmpty());
        screens.click("添加");
        screens.untilToast(app.getString(R.string.request_success));
        // Exactly one invitation must reach Ben, so the add button sent once.
        assertEquals(1, ImCloud.messages(ben, io.rong.imlib.model.Conversation.ConversationType.SYSTEM, server.userIdByPhone("137" + n)).size());
        // syncing again with the phone book unchanged has nothing to send
        screens.top().findViewById(R.id.show_sync_contacts).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void syncAnEmptyPhoneBook() throws Exception {
        server.addUser("137" + n, "123456", "Amy", "");
        // Only the permission is granted here; no address-book rows are set up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screens.startLoggedIn("137" + n, "123456");
        screens.click("新朋友");
        screens.until(NewFriendListActivity.class).getHeadRightButton().performClick();
        screens.until(AddFriendActivity.class);
        // The dialog shown on opening must be closed before the manual sync is tried.
        screens.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
        screens.top().findViewById(R.id.show_sync_contacts).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newFriendsOpenedOfflineShowTheRequestsOnceOnline() throws Exception {
        server.addUser("137" + n, "123456", "Amy", "");
        screens.startLoggedIn("137" + n, "123456");
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // Clearing the active network makes the new-friends screen open with no connection; the
        // network is restored after the toast.
        shadowOf(net).setActiveNetworkInfo(null);
        screens.click("新朋友");
        NewFriendListActivity list = screens.until(NewFriendListActivity.class);
        screens.untilToast(app.getString(R.string.check_network));
        shadowOf(net).setActiveNetworkInfo(online);
        // a reply with no answer_me list
        server.replyNext("friend/messages", "{\"code\":0,\"data\":{\"ask_me\":[{\"id\":\"m1\",\"user_id\":\"u1\","
                + "\"nick_name\":\"Ben\",\"avatar\":\"\",\"msg\":\"I am Ben\",\"status\":0}]}}");
        // Going to the add-friend screen and back makes the list load again, now online, and
        // receive the reply set just above.
        list.getHeadRightButton().performClick();
        screens.until(AddFriendActivity.class).finish();
        screens.until(() -> screens.texts().contains("I am Ben"), 20000);
    }

    @Test
    public void deleteAFriendRequest() throws Exception {
        NewFriendListActivity list = openBensRequestAsAmy().list;
        ListView rows = (ListView) list.findViewById(R.id.shiplistview);
        // Calls the long-click listener directly for row 0, Ben's request, to open its options
        // dialog.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        // The dialog's content root holds the menu ListView as its first child, and item 0 is
        // clicked as the delete action.
        ListView menu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        screens.until(() -> !screens.texts().contains("I am Ben"), 20000);
        // The server side is checked too: no requests remain for Amy, and Ben is not her friend.
        assertTrue(new SealAction(app).getAddFriendMessage("0").data.ask_me.isEmpty());
        assertFalse(new SealAction(app).searchUserByPhoneNumber("136" + n).data.is_friend);
    }

    @Test
    public void showAndSaveMyQrCard() throws Exception {
        server.addUser("137" + n, "123456", "Amy", "");
        screens.startLoggedIn("137" + n, "123456");
        screens.top().findViewById(R.id.main_qrcode).performClick();
        QrcodeCardActivity card = screens.until(QrcodeCardActivity.class);
        assertTrue(((ImageView) card.findViewById(R.id.my_card)).getDrawable() != null);
        card.findViewById(R.id.tv_title_right).performClick();
        // In the card's menu dialog, the save action sits on the view with id type_delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.type_delete).performClick();
        // The save is observed through the media scanner, which receives the saved file's path.
        screens.until(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty(), 20000);
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        // The picture must land in the app's picture folder as a non-empty .jpg.
        assertEquals(new File(SealConst.MC_DIRECTORY_PICTURE_FOLD_PATH), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
    }

    @Test
    public void blacklistAUserFromTheProfileAndTakeThemOff() throws Exception {
        Request request = openBensRequestAsAmy();
        String amy = request.amy;
        String ben = request.ben;
        // Tapping new_header on the request list opens Ben's profile.
        request.list.findViewById(R.id.new_header).performClick();
        UserDetailActivity profile = screens.until(UserDetailActivity.class);
        profile.findViewById(R.id.user_more).performClick();
        screens.until(() -> ShadowDialog.getLatestDialog() instanceof UserDetailMoreDialog, 20000);
        // type_black toggles. The first tap asks for confirmation in an AlertDialog; the second
        // tap, further down, removes Ben with no confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.type_black).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.untilToast("加入成功");
        // Checked both on the IM side and in the local user cache.
        assertTrue(ImCloud.isInBlacklist(amy, ben));
        assertTrue(SealUserInfoManager.getInstance().isInBlackList(ben));
        profile.findViewById(R.id.user_more).performClick();
        screens.until(() -> ShadowDialog.getLatestDialog() instanceof UserDetailMoreDialog, 20000);
        ShadowDialog.getLatestDialog().findViewById(R.id.type_black).performClick();
        screens.untilToast("移除成功");
        assertFalse(ImCloud.isInBlacklist(amy, ben));
        assertFalse(SealUserInfoManager.getInstance().isInBlackList(ben));
    }

    @Test
    public void joinAGroupFromItsQrCode() throws Exception {
        server.addUser("137" + n, "123456", "Amy", "");
        String ben = server.addUser("136" + n, "123456", "Ben", "");
        String group = server.createGroup(ben, "Hikers");
        screens.startLoggedIn("137" + n, "123456");
        // Builds the intent that scanning a group QR code gives: the prefix, then g/<group
        // id>/iu/<inviter id>.
        Intent intent = new QrcodeUtils(screens.top(), Config.QRCODEPREFIX + "g/" + group + "/iu/" + ben).getIntent();
        GroupInfoActivity info = screens.launch(GroupInfoActivity.class, intent);
        screens.until(() -> screens.texts().contains("Hikers"), 20000);
        info.findViewById(R.id.join_group).performClick();
        screens.until(ConversationActivity.class);
        // Joining must add Amy, found by her phone, to the group's members.
        assertTrue(ImCloud.getGroupMembers(group).contains(server.userIdByPhone("137" + n)));
    }
}
