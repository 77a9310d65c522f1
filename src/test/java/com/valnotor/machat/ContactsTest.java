package com.valnotor.machat;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.ui.activity.AddFriendActivity;
import com.valnotor.machat.ui.activity.ContentActivity;
import com.valnotor.machat.ui.activity.GroupInfoActivity;
import com.valnotor.machat.ui.activity.NewFriendListActivity;
import com.valnotor.machat.ui.activity.UserDetailActivity;
import com.valnotor.machat.utils.PreferenceHelper;
import com.valnotor.machat.utils.QrcodeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.rong.imkit.ConversationActivity;
import io.rong.imlib.ImCloud;
import machat.standin.MaChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J06 add a friend by phone, J08/J09 accept a request, J12 join a group by QR, J53 QR routing. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    private MaChatServer server;
    private String n;

    @Before
    public void setUp() {
        server = MaChatServer.start();
        n = String.valueOf(System.nanoTime() % 100000000L);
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
        screens.untilToast(app.getString(R.string.invaild_phone_num));
        ((EditText) add.findViewById(R.id.search_edit)).setText("136" + n);
        screens.until(() -> screens.texts().contains("Ben"), 20000);
        add.findViewById(R.id.add_friend).performClick();
        screens.untilToast(app.getString(R.string.request_success));
        assertTrue(ImCloud.messages(ben, io.rong.imlib.model.Conversation.ConversationType.SYSTEM, server.userIdByPhone("137" + n)).size() > 0);
    }

    @Test
    public void acceptAFriendRequest() throws Exception {
        String amy = server.addUser("137" + n, "123456", "Amy", "");
        String ben = server.addUser("136" + n, "123456", "Ben", "");
        SealAction action = new SealAction(app);
        PreferenceHelper.saveToken(action.login2("1", "136" + n, "123456", "", "").data.userInfo.access_token);
        assertEquals(0, action.sendFriendInvitation2(amy, "I am Ben").getCode());
        screens.startLoggedIn("137" + n, "123456");
        screens.click("新朋友");
        screens.until(NewFriendListActivity.class);
        screens.until(() -> screens.texts().contains("I am Ben"), 20000);
        screens.click(app.getString(R.string.agree));
        screens.untilToast(app.getString(R.string.agreed_friend));
        assertNotNull(SealUserInfoManager.getInstance().getFriendByID(ben));
        assertTrue(PreferenceHelper.getIsFriend(ben));
    }

    @Test
    public void joinAGroupFromItsQrCode() throws Exception {
        server.addUser("137" + n, "123456", "Amy", "");
        String ben = server.addUser("136" + n, "123456", "Ben", "");
        String group = server.createGroup(ben, "Hikers");
        screens.startLoggedIn("137" + n, "123456");
        Intent intent = new QrcodeUtils(screens.top(), Config.QRCODEPREFIX + "g/" + group + "/iu/" + ben).getIntent();
        GroupInfoActivity info = screens.launch(GroupInfoActivity.class, intent);
        screens.until(() -> screens.texts().contains("Hikers"), 20000);
        info.findViewById(R.id.join_group).performClick();
        screens.until(ConversationActivity.class);
        assertTrue(ImCloud.getGroupMembers(group).contains(server.userIdByPhone("137" + n)));
    }

    @Test
    public void scannedTextsGoToTheirScreens() {
        assertEquals(UserDetailActivity.class.getName(),
                new QrcodeUtils(app, Config.QRCODEPREFIX + "u/abc").getIntent().getComponent().getClassName());
        assertEquals(GroupInfoActivity.class.getName(),
                new QrcodeUtils(app, Config.QRCODEPREFIX + "g/0123456789abcdef01234567/iu/x").getIntent().getComponent().getClassName());
        Intent text = new QrcodeUtils(app, "just words").getIntent();
        assertEquals(ContentActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("just words", text.getStringExtra("qr_text"));
    }
}
