/*
 * Robolectric UI tests for the post feeds. They drive the app as Amy through Screens and check the
 * results against MaChatServer, which they also use to seed posts and files and to make the next
 * call to a path fail. The fields are set per test instance, so each test gets a new server and
 * two new users, Amy and Ben, whose numbers share the suffix n. The helpers form layers. as and
 * befriend act through SealAction, view, text, scrollTo and row poll the live view tree with first
 * and find, and moments, detail and comments read the server's answers back for assertions.
 */
package com.valnotor.machat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valnotor.machat.model.imageselect.ImageUpload;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.model.post.PostCommentBean;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.ui.activity.ActivityPublic;
import com.valnotor.machat.ui.activity.CreatePostActivity;
import com.valnotor.machat.ui.activity.MainActivity;
import com.valnotor.machat.ui.activity.NotificationActivity;
import com.valnotor.machat.ui.activity.PostDetailActivity;
import com.valnotor.machat.ui.activity.ProfilePostActivity;
import com.valnotor.machat.ui.activity.SealWebActivity;
import com.valnotor.machat.ui.activity.SelectAblumActivity;
import com.valnotor.machat.ui.activity.SharedToFriendActivity;
import com.valnotor.machat.ui.activity.SharedToFriendNewActivity;
import com.valnotor.machat.ui.activity.ShowPhotoActivity;
import com.valnotor.machat.ui.activity.UserDetailActivity;
import com.valnotor.machat.ui.widget.PostTypeDialog;
import com.valnotor.machat.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import machat.standin.MaChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19-J37: the discover and moments feeds, likes, comments, details, reports, timelines, notices,
 * the cover, and new posts of every kind with their uploads, from the main screen after login (the
 * share jobs from their intents).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private final MaChatServer server = MaChatServer.start();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();
    /** Makes this test's phone numbers its own. */
    private final String n = String.valueOf(System.nanoTime() % 100000000L);
    /**
     * The users are created at construction, before any test method runs, in field order after
     * server.
     */
    private final String amy = server.addUser("137" + n, "123456", "Amy", "");
    private final String ben = server.addUser("136" + n, "123456", "Ben", "");

    /** Logs in as that user through the app's own calls, as the user would on another phone. */
    private SealAction as(String userId) throws Exception {
        SealAction action = new SealAction(app);
        // Any id other than Amy's is taken to be Ben's number.
        String phone = (userId.equals(amy) ? "137" : "136") + n;
        // The saved token decides who later SealAction calls act as. Each call to as() therefore
        // switches the user for the read helpers below too, since they build a new SealAction.
        PreferenceHelper.saveToken(action.login2("1", phone, "123456", "", "").data.userInfo.access_token);
        return action;
    }

    /** Ben asks Amy to be friends and she agrees. */
    private void befriend() throws Exception {
        as(ben).sendFriendInvitation2(amy, "hi");
        SealAction action = as(amy);
        // Takes the first pending request's id from page "0" and passes "1" to handleAddFriend to
        // accept it.
        action.handleAddFriend(action.getAddFriendMessage("0").data.ask_me.get(0).id, "1");
    }

    /** Amy starts the app and opens a tab ("朋友圈", "发现"). */
    private MainActivity openAsAmy(String tab) throws Exception {
        MainActivity main = screens.startLoggedIn("137" + n, "123456");
        screens.click(tab);
        return main;
    }

    /** Runs the app until the top screen shows the view with this id. */
    private View view(final int id) throws Exception {
        // The view must be both present and shown; a view that is inflated but hidden does not
        // count.
        screens.until(() -> screens.top().findViewById(id) != null && screens.top().findViewById(id).isShown(), 20000);
        return screens.top().findViewById(id);
    }

    /** Runs the app until the top screen shows a text holding this part. */
    private TextView text(String part) throws Exception {
        return scrollTo(part, 0);
    }

    /** Runs the app until the top screen shows a text holding this part, scrolling its list down by step until it does. */
    private TextView scrollTo(final String part, final int step) throws Exception {
        // A one-element array lets the lambda hand the found view back out.
        final TextView[] found = new TextView[1];
        screens.until(() -> {
            found[0] = find(screens.top().getWindow().getDecorView(), part);
            RecyclerView list = first(RecyclerView.class, screens.top().getWindow().getDecorView());
            // Scrolls only while nothing is found; with step 0, as text() uses it, this just polls
            // without moving.
            if (found[0] == null && list != null) {
                list.scrollBy(0, step);
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /** The first shown view of that type. */
    private static <T extends View> T first(Class<T> type, View view) {
        return type.cast(first(view, type::isInstance));
    }

    /** The first shown view, depth first, that passes the test. */
    private static View first(View view, Predicate<View> test) {
        // Hidden subtrees are skipped whole, so a match inside an invisible view is never
        // returned.
        if (!view.isShown()) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView find(View view, String part) {
        // Matches on a substring, so "noticed" also finds a view showing "noticed again".
        return (TextView) first(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(part));
    }

    /** The list row that shows this text. */
    private View row(String part) throws Exception {
        View view = text(part);
        // Climbs to the direct child of the RecyclerView, which is the row; the text must sit
        // inside a RecyclerView.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private RecyclerView list(int id) throws Exception {
        return (RecyclerView) view(id);
    }

    /** Scrolls the list to its end, which loads the next page; returns the rows it had before. */
    private static int scrollToEnd(RecyclerView list) {
        // Counts the rows before scrolling 100000 px past the end; the caller then waits for the
        // count to grow.
        int rows = list.getAdapter().getItemCount();
        list.scrollBy(0, 100000);
        return rows;
    }

    /** Pulls the list down from its top until it refreshes. */
    private void pullToRefresh(RecyclerView list) throws Exception {
        list.scrollToPosition(0);
        // the list ends its last load a second after the answer
        long loaded = SystemClock.uptimeMillis() + 1500;
        screens.until(() -> SystemClock.uptimeMillis() > loaded, 20000);
        // The touches go to the list's parent, where the pull is handled, not to the list itself.
        View container = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        // Down at y=10, moves to 200 and 400, and up at 400: a 390 px downward drag at x=100, with
        // every event stamped with the same time t.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            container.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
        }
    }

    /** Taps the text as a finger would: the view under it that takes taps gets the click. */
    private void tap(String part) throws Exception {
        View view = text(part);
        // Climbs from the text to the nearest ancestor with a click listener, the view a real tap
        // would reach.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the item of the options dialog (copy, delete, ...) showing. */
    private static void option(String item) {
        ListView options = first(ListView.class, ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < options.getCount(); i++) {
            // Compares the label with the adapter's item using equals, so the adapter must hold
            // plain strings. Every matching row is clicked, with a null view.
            if (item.equals(options.getItemAtPosition(i))) {
                options.performItemClick(null, i, i);
            }
        }
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Presses the phone's back key on an editor: it stays, asking first. */
    private void backAsks() {
        // Sends both halves of the key press, since Android handles back on the key-up event.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            screens.top().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        assertFalse(screens.top().isFinishing());
        AlertDialog asks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.exit_edit), shadowOf(asks).getMessage().toString());
        asks.dismiss();
    }

    /** Taps the camera icon and, asked, allows the camera, storage and microphone. */
    private void cameraIconAllowed() throws Exception {
        // Counts the outgoing intents so far, so the new permission request can be picked out by
        // index.
        int asked = screens.external.size();
        view(R.id.tv_title_right).performClick();
        screens.until(() -> screens.external.size() > asked, 20000);
        Intent request = screens.external.get(asked);
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Grants the permissions after the ask, then reports each requested name's real state
        // back, as the system dialog would.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each result mirrors checkSelfPermission, so any requested name outside the three
            // granted ones comes back denied.
            results[i] = app.checkSelfPermission(names[i]);
        }
        shadowOf(screens.top()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        screens.until(() -> ShadowDialog.getLatestDialog() instanceof PostTypeDialog && ShadowDialog.getLatestDialog().isShowing(), 20000);
    }

    /** Taps send with the phone offline, then with the server failing: each time the editor can post again. */
    private void offlineThenServerError(View send) throws Exception {
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // The editor is usable again when send is enabled and the latest dialog is closed.
        Callable<Boolean> again = () -> send.isEnabled() && !ShadowDialog.getLatestDialog().isShowing();
        shadowOf(net).setActiveNetworkInfo(null);
        send.performClick();
        screens.until(again, 20000);
        shadowOf(net).setActiveNetworkInfo(online);
        // The next post/create call fails on the server. In other tests, breakNext shows as an
        // "HTTP 500" toast, unlike failNext, which yields an error code.
        server.breakNext("post/create");
        send.performClick();
        screens.until(again, 20000);
    }

    /** A photo as the camera leaves it. */
    private static String photo(String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        // A 64x48 blue JPEG at quality 90, the same size the picture posts below declare.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Anything other than a 200 answer fails the test before reading.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1.
            for (int read; (read = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
    }

    /** Amy's moments feed (her own and her friends' posts) as the stand-in lists it now. */
    private List<PostListItemBean> moments() throws Exception {
        // Reads with the token saved last, so it sees the feed of whoever logged in most recently.
        return new SealAction(app).getPostList("", "").getData().getList();
    }

    private PostListItemBean detail(String postId) throws Exception {
        return new SealAction(app).postDetail(postId, "", "", "20").getData().getDetail();
    }

    private List<PostCommentBean> comments(String postId) throws Exception {
        // The tests read index 0 as the newest comment.
        return new SealAction(app).postDetail(postId, "", "", "20").getData().getCommentInfo();
    }

    /** The device's media store: the photos in it, by path (read only, as the phone book). */
    public static class Gallery extends ContactsTest.PhoneBook {
        /**
         * Static, so the provider instance that Robolectric creates sees what gallery() stores.
         */
        static final List<String> photos = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < photos.size(); i++) {
                // A row is returned only for an images URI. If the last segment is not a number,
                // every photo is returned; if the URI ends in i, only photo i is. For example,
                // .../images/media/1 gives the second photo alone.
                if (uri.getPathSegments().contains("images") && (!uri.getLastPathSegment().matches("\\d+") || uri.getLastPathSegment().equals("" + i))) {
                    List<Object> row = new ArrayList<>();
                    for (String column : projection) {
                        // DATA gets the file path, DATE_ADDED gets the index i, and every other
                        // column gets 48.
                        row.add(column.equals(MediaStore.MediaColumns.DATA) ? photos.get(i)
                                : column.equals(MediaStore.MediaColumns.DATE_ADDED) ? i : 48);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
    }

    /** Photos taken earlier with the phone's camera; their content addresses. */
    private static ArrayList<Uri> gallery(int count) throws Exception {
        // Clears photos left by an earlier call, writes each as DCIM/Camera/IMG_i.jpg, and returns
        // EXTERNAL_CONTENT_URI/i, the form Gallery.query matches by index.
        Gallery.photos.clear();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Gallery.photos.add(photo(Environment.getExternalStorageDirectory() + "/DCIM/Camera/IMG_" + i + ".jpg"));
            uris.add(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + i));
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        return uris;
    }

    // ------------------------------------------------------------------ browsing

    /** Ben's posts of that visibility in Amy's tab: listed, the next page at the list's end, refreshed when pulled. */
    private void browse(String tab, int isPublic) throws Exception {
        // Eleven posts with the newest, number 11, shown first; scrolling to the end must then
        // load further rows.
        for (int i = 1; i <= 11; i++) {
            server.addPost(ben, "ben's post " + i, isPublic);
        }
        openAsAmy(tab);
        text("ben's post 11");
        RecyclerView list = list(R.id.rv);
        int rows = scrollToEnd(list);
        // other users' public posts may follow
        screens.until(() -> list.getAdapter().getItemCount() > rows, 20000);
        // Added after the first load, so it can only appear through the refresh.
        server.addPost(ben, "ben's post 12", isPublic);
        pullToRefresh(list);
        text("ben's post 12");
    }

    @Test
    public void browseTheDiscoverFeed() throws Exception {
        browse("发现", 1);
    }

    @Test
    public void browseTheMomentsFeed() throws Exception {
        // browse posts friends-only posts (0), so Amy and Ben become friends first.
        befriend();
        browse("朋友圈", 0);
    }

    @Test
    public void refreshTheMomentsFeedToEmptyAndBack() throws Exception {
        String post = server.addPost(amy, "gone soon", 0);
        openAsAmy("朋友圈");
        text("gone soon");
        // Deleted through the API behind the screen's back, so only a refresh can drop it.
        as(amy).deletePost(post);
        RecyclerView list = list(R.id.rv);
        int rows = list.getAdapter().getItemCount();
        pullToRefresh(list);
        // the empty page shows as it comes
        screens.until(() -> list.getAdapter().getItemCount() < rows, 20000);
        // Runs the main looper 100 ms more, so the list has redrawn before the text is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(find(screens.top().getWindow().getDecorView(), "gone soon"));
        server.addPost(amy, "back again", 0);
        pullToRefresh(list);
        text("back again");
    }

    @Test
    public void likeAndUnlikeAPost() throws Exception {
        String post = server.addPost(ben, "like me", 1);
        openAsAmy("发现");
        row("like me").findViewById(R.id.like_iv).performClick();
        // Polls the server count first, then checks the row's count text and Amy's name among the
        // likers.
        screens.until(() -> detail(post).getLike_count() == 1, 20000);
        assertEquals("1", ((TextView) row("like me").findViewById(R.id.like_count_tv)).getText().toString());
        text("Amy");
        row("like me").findViewById(R.id.like_iv).performClick();
        screens.until(() -> detail(post).getLike_count() == 0, 20000);
    }

    @Test
    public void aLikeThatFailsInTheMomentsFeedIsUndone() throws Exception {
        server.addPost(amy, "like me too", 0);
        openAsAmy("朋友圈");
        // The next praise call fails with HTTP 500, and the row's count must return to 0 after the
        // toast.
        server.breakNext("post/praise");
        row("like me too").findViewById(R.id.like_iv).performClick();
        screens.untilToast("HTTP 500 post/praise");
        screens.until(() -> "0".equals(((TextView) row("like me too").findViewById(R.id.like_count_tv)).getText().toString()), 20000);
    }

    @Test
    public void commentOnAPostAndReplyToAComment() throws Exception {
        String post = server.addPost(ben, "say something", 1);
        as(ben).addPostComment("", post, "first!");
        openAsAmy("发现");
        row("say something").findViewById(R.id.comment_tv).performClick();
        EditText box = (EditText) view(R.id.comment_et);
        // Whitespace alone counts as an empty comment.
        box.setText("   ");
        view(R.id.send_comment_tv).performClick();
        screens.untilToast(app.getString(R.string.empty_comment));
        box.setText("nice");
        view(R.id.send_comment_tv).performClick();
        screens.untilToast(app.getString(R.string.post_comment_success));

        // Tapping Ben's comment switches the box to reply mode, which shows in its hint.
        tap("first!");
        assertEquals("回复Ben:", box.getHint().toString());
        box.setText("thanks");
        view(R.id.send_comment_tv).performClick();
        // Three comments: Ben's "first!", "nice" and the reply, with the reply at index 0.
        screens.until(() -> comments(post).size() == 3, 20000);
        assertEquals("thanks", comments(post).get(0).getComment_content());
        assertEquals("Ben", comments(post).get(0).getComment_reply_nick_name());
        // "nice" was a plain comment, so it has no reply target.
        assertNull(comments(post).get(1).getComment_reply_nick_name());
    }

    @Test
    public void copyAndDeleteOwnComment() throws Exception {
        String post = server.addPost(amy, "my day", 0);
        as(amy).addPostComment("", post, "note to self");
        openAsAmy("朋友圈");
        tap("note to self");
        // The options are picked by the app's own copy and delete strings.
        option(app.getString(R.string.rc_dialog_item_message_copy));
        screens.untilToast("已复制");
        assertEquals("note to self", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        tap("note to self");
        option(app.getString(R.string.rc_dialog_item_message_delete));
        screens.untilToast(app.getString(R.string.post_delete_comment_success));
        assertTrue(comments(post).isEmpty());
    }

    @Test
    public void deleteOwnPost() throws Exception {
        server.addPost(amy, "keep me", 0);
        server.addPost(amy, "delete me", 0);
        openAsAmy("朋友圈");
        row("delete me").findViewById(R.id.delete_tv).performClick();
        confirm();
        // One post must remain on the server, "keep me", before the row is checked to be gone.
        screens.until(() -> moments().size() == 1, 20000);
        assertEquals("keep me", moments().get(0).getContent());
        screens.until(() -> find(screens.top().getWindow().getDecorView(), "delete me") == null, 20000);
    }

    @Test
    public void viewPicturesFullScreen() throws Exception {
        // Only these URLs are compared below, never the file bytes.
        String one = server.putFile("one.jpg", new byte[]{1}, "image/jpeg");
        String two = server.putFile("two.jpg", new byte[]{2}, "image/jpeg");
        SealAction byBen = as(ben);
        Gson gson = new Gson();
        byBen.createPost2(ben, 64, 48, "one picture", one, gson.toJson(Collections.singletonList(new ImageUpload(one, 64, 48))), null, 0, 1, null, null, null);
        // a post whose one picture comes only in its picture list
        server.dropCover(new SealAction(app).getDiscoveryList("").getData().getList().get(0).get_id());
        // Both pictures are given in the picture list, with the first also as the single picture
        // argument.
        byBen.createPost2(ben, 64, 48, "two pictures", one, gson.toJson(Arrays.asList(new ImageUpload(one, 64, 48), new ImageUpload(two, 64, 48))), null, 0, 1, null, null, null);
        openAsAmy("发现");
        GridView grid = (GridView) row("two pictures").findViewById(R.id.gv_pic);
        // Taps the second picture; the viewer must get both URLs and position 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        ShowPhotoActivity photo = screens.until(ShowPhotoActivity.class);
        assertEquals(Arrays.asList(one, two), photo.getIntent().getSerializableExtra("list_show_photo"));
        assertEquals(1, photo.getIntent().getIntExtra("position", 0));
        photo.finish();
        screens.until(MainActivity.class);
        // The one-picture post is older, so each poll scrolls 300 px until it shows.
        scrollTo("one picture", 300);
        // The same picture is opened from the feed, the post detail and Ben's timeline, each
        // expecting the URL that came only from the picture list.
        openPicture(one);
        tap("one picture");
        screens.until(PostDetailActivity.class);
        openPicture(one);
        row("one picture").findViewById(R.id.avatar_iv).performClick();
        screens.until(UserDetailActivity.class);
        view(R.id.user_posts).performClick();
        screens.until(ProfilePostActivity.class);
        scrollTo("one picture", 300);
        openPicture(one);
    }

    /** Taps the picture of the "one picture" post: the viewer shows url; then closes it. */
    private void openPicture(String url) throws Exception {
        row("one picture").findViewById(R.id.post_iv).performClick();
        ShowPhotoActivity photo = screens.until(ShowPhotoActivity.class);
        assertEquals(url, photo.getIntent().getStringExtra("show_photo"));
        photo.finish();
        screens.until(() -> !(screens.top() instanceof ShowPhotoActivity), 20000);
    }

    /** Ben's post with 12 comments; Amy opens its detail from the discover feed. */
    private PostDetailActivity openBensPostDetail() throws Exception {
        String post = server.addPost(ben, "much to say", 1);
        SealAction byBen = as(ben);
        // Twelve comments, so the detail has a further page of them to load.
        for (int i = 1; i <= 12; i++) {
            byBen.addPostComment("", post, "comment " + i);
        }
        openAsAmy("发现");
        tap("much to say");
        return screens.until(PostDetailActivity.class);
    }

    @Test
    public void postDetailWithItsCommentPages() throws Exception {
        openBensPostDetail();
        text("comment 12");
        RecyclerView list = list(R.id.post_detail_rv);
        // The next detail call fails, so the first page load gives an error toast.
        server.breakNext("post/detail");
        int rows = scrollToEnd(list);
        screens.untilToast("HTTP 500 post/detail");
        // the failed load ends, so the next one runs
        screens.until(() -> {
            list.scrollBy(0, -300);
            scrollToEnd(list);
            return list.getAdapter().getItemCount() == rows + 2;
        }, 20000);
        scrollTo("comment 1", 300);
    }

    @Test
    public void reportAPost() throws Exception {
        openBensPostDetail();
        // The type_text item of the menu opens the report page in the web screen.
        view(R.id.tv_title_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_text).performClick();
        SealWebActivity web = screens.until(SealWebActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // Compares only the part before the first "?", so the query parameters may differ.
        assertTrue(url, url.startsWith(Config.kReportTopicURL.substring(0, Config.kReportTopicURL.indexOf('?'))));
        // Fetches the page over HTTP; it must name the author and the post text.
        String page = new String(get(url), "UTF-8");
        assertTrue(page, page.contains("Ben") && page.contains("much to say"));
    }

    @Test
    public void viewAUsersTimelineFromTheProfile() throws Exception {
        server.addPost(ben, "ben for everyone", 1);
        server.addPost(ben, "ben for friends", 0);
        openAsAmy("发现");
        row("ben for everyone").findViewById(R.id.avatar_iv).performClick();
        screens.until(UserDetailActivity.class);
        view(R.id.user_posts).performClick();
        screens.until(ProfilePostActivity.class);
        text("ben for everyone");
        // Ben's friends-only post must stay off his timeline as Amy sees it.
        assertNull(find(screens.top().getWindow().getDecorView(), "ben for friends"));
        assertEquals("Ben", ((TextView) view(R.id.tv_name)).getText().toString());
        server.breakNext("post/list");
        // A failed refresh shows its toast, and the next pull still works.
        pullToRefresh(list(R.id.rv));
        screens.untilToast("HTTP 500 post/list");
        server.addPost(ben, "ben again", 1);
        pullToRefresh(list(R.id.rv));
        text("ben again");
    }

    @Test
    public void readDeleteAndClearNotices() throws Exception {
        String post = server.addPost(amy, "notice me", 1);
        SealAction byBen = as(ben);
        byBen.getAddPraise(post, 0);
        byBen.addPostComment("", post, "noticed");
        byBen.addPostComment("", post, "noticed again");
        screens.startLoggedIn("137" + n, "123456");
        view(R.id.main_profile).performClick();
        screens.until(UserDetailActivity.class);
        view(R.id.user_posts).performClick();
        screens.until(ProfilePostActivity.class);
        view(R.id.tv_title_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.message_tv).performClick();
        screens.until(NotificationActivity.class);
        View newest = row("noticed again");
        text("noticed");
        // The long-press dialog must hide its qrtv view. Tapping tv then takes the server list
        // from three notices (one like, two comments) to two.
        newest.performLongClick();
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.qrtv).isShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv).performClick();
        screens.until(() -> new SealAction(app).getNotificationList(amy, "", 0).getData().getList().size() == 2, 20000);
        // title_right with a confirmation clears every remaining notice.
        view(R.id.title_right).performClick();
        confirm();
        screens.until(() -> new SealAction(app).getNotificationList(amy, "", 0).getData().getList().isEmpty(), 20000);
    }

    // ------------------------------------------------------------------ new posts

    @Test
    public void changeTheCoverPhoto() throws Exception {
        openAsAmy("朋友圈");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        view(R.id.top_background_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_camera).performClick();
        screens.until(() -> !screens.external.isEmpty(), 20000);
        Intent capture = screens.external.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the photo at the path the capture intent asked for, then returns RESULT_OK with
        // no data, as a camera using EXTRA_OUTPUT does.
        String path = photo(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(screens.top()).receiveResult(capture, Activity.RESULT_OK, null);
        screens.until(() -> !PreferenceHelper.getPostCover().isEmpty(), 20000);
        String cover = PreferenceHelper.getPostCover();
        assertTrue(cover, cover.endsWith(".jpg"));
        // The uploaded cover must have the photo file's size, and a new login must return the same
        // cover URL.
        assertEquals(new File(path).length(), get(cover).length);
        assertEquals(cover, new SealAction(app).login2("1", "137" + n, "123456", "", "").data.userInfo.post_cover);
    }

    /** Long-presses the camera icon of the moments feed: the text post editor. */
    private CreatePostActivity newTextPost() throws Exception {
        openAsAmy("朋友圈");
        // A long press, not a click, opens the text-only editor.
        view(R.id.tv_title_right).performLongClick();
        return screens.until(CreatePostActivity.class);
    }

    /** Posts from the editor; runs until the editor closes. */
    private void post(String content) throws Exception {
        ((EditText) view(R.id.post_content_et)).setText(content);
        view(R.id.tv_title_right).performClick();
        screens.untilToast(app.getString(R.string.post_success));
        // Either editor counts; the wait ends when neither is on top.
        screens.until(() -> !(screens.top() instanceof CreatePostActivity || screens.top() instanceof SharedToFriendNewActivity), 20000);
    }

    /** Back on the main screen, the feed shows the new post. */
    private void inTheFeed(String content) throws Exception {
        screens.until(MainActivity.class);
        text(content);
    }

    @Test
    public void textPost() throws Exception {
        newTextPost();
        backAsks();
        ((EditText) view(R.id.post_content_et)).setText(" a");
        view(R.id.tv_title_right).performClick();
        // A single letter is refused with the minimum-text toast.
        screens.untilToast(app.getString(R.string.post_least_text));
        ((EditText) view(R.id.post_content_et)).setText("hello world");
        offlineThenServerError(view(R.id.tv_title_right));
        post("hello world");
        inTheFeed("hello world");
        assertEquals("hello world", moments().get(0).getContent());
    }

    @Test
    public void photoPostFromTheAlbum() throws Exception {
        gallery(1);
        openAsAmy("发现");
        cameraIconAllowed();
        // The first round only checks that the dialog appears on the discover tab. The permissions
        // are then revoked, so the moments tab has to ask again.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        screens.click("朋友圈");
        cameraIconAllowed();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_album).performClick();
        screens.until(SelectAblumActivity.class);
        view(R.id.check_mark).performClick();
        view(R.id.done_tv).performClick();
        screens.until(CreatePostActivity.class);
        // Removing the only picture and confirming leaves none, so posting is refused.
        view(R.id.cancel_iv).performClick();
        confirm();
        view(R.id.tv_title_right).performClick();
        screens.untilToast(app.getString(R.string.post_least_one_picture));

        ViewGroup tiles = (ViewGroup) view(R.id.img_select_layout);
        // Taps the last tile of the picture row to add a picture again.
        tiles.getChildAt(tiles.getChildCount() - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_album).performClick();
        screens.until(SelectAblumActivity.class);
        view(R.id.check_mark).performClick();
        view(R.id.done_tv).performClick();
        screens.until(CreatePostActivity.class);
        // the server refuses the first try; the next one posts the photo once
        server.failNext("post/create");
        view(R.id.tv_title_right).performClick();
        screens.untilToast("发送失败，错误代码：1");
        // After the refusal, send stays enabled for another try.
        assertTrue(view(R.id.tv_title_right).isEnabled());
        post("my photo");
        inTheFeed("my photo");
        assertEquals(1, moments().get(0).getPicture_infos().size());
        String url = moments().get(0).getPicture_infos().get(0).getUrl();
        // The uploaded picture's URL must serve non-empty bytes.
        assertTrue(get(url).length > 0);
    }

    @Test
    public void videoPost() throws Exception {
        openAsAmy("朋友圈");
        String path = cameraVideo();
        // A path with ".gone" appended names no file, which the editor reports when sending.
        screens.launch(CreatePostActivity.class, videoPost(path + ".gone"));
        view(R.id.tv_title_right).performClick();
        screens.untilToast("文件不存在");
        screens.top().finish();

        screens.launch(CreatePostActivity.class, videoPost(path));
        // no upload token the first time: posting can be tried again
        server.failNext("qiniu/token");
        View send = view(R.id.tv_title_right);
        send.performClick();
        screens.until(send::isEnabled, 20000);
        post("my video");
        inTheFeed("my video");
        PostListItemBean.VideoBean video = moments().get(0).getVideo();
        // 5 seconds comes from the 5000 ms duration metadata, and 2048 from the file's size.
        assertEquals(5, video.getSecond());
        assertEquals(2048, get(video.getUrl()).length);
        assertTrue(get(video.getFirst_frame().getUrl()).length > 0);
    }

    /** A 5 s video the phone's camera took; its path. */
    private static String cameraVideo() throws Exception {
        String path = Environment.getExternalStorageDirectory() + "/DCIM/Camera/VID_1.mp4";
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[2048]);
        // what the phone's media framework reads from the file
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // A 48x64 frame at time 0, with the same proportions as the 480x640 metadata.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888));
        return path;
    }

    /** What the moments feed sends for a video from the camera. */
    private Intent videoPost(String path) {
        LocalMedia video = new LocalMedia();
        video.setPath(path);
        video.setMimeType(1);
        return new Intent(app, CreatePostActivity.class).putExtra("Post_Type", 2)
                .putExtra("Select_Image_List", new ArrayList<>(Collections.singletonList(video)));
    }

    @Test
    public void shareALinkToTheFeed() throws Exception {
        openAsAmy("朋友圈");
        // a text without a link, or none at all, opens the editor too
        screens.launch(SharedToFriendActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "no link here")).finish();
        // With no EXTRA_TEXT at all, the editor still opens, and back asks before leaving.
        screens.launch(SharedToFriendActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain"));
        backAsks();
        screens.top().finish();
        screens.launch(SharedToFriendActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "read this " + Config.kAgreementURL));
        // The link's title is read from the agreement page and shown with the post.
        screens.until(() -> "用户协议".equals(((TextView) view(R.id.link_title)).getText().toString()), 20000);
        ((EditText) view(R.id.post_content_et)).setText("our rules");
        // In this editor the send button is text_right, not tv_title_right.
        offlineThenServerError(view(R.id.text_right));
        view(R.id.text_right).performClick();
        screens.untilToast(app.getString(R.string.post_success));
        inTheFeed("our rules");
        assertEquals(Config.kAgreementURL, moments().get(0).getLink().getUrl());
    }

    @Test
    public void shareImagesToTheFeed() throws Exception {
        // Ten photos are shared first, which the editor refuses with a toast and closes; the
        // second share takes two of them.
        ArrayList<Uri> photos = gallery(10);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openAsAmy("朋友圈");
        screens.launch(SharedToFriendNewActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos));
        screens.untilToast("暂不支持分享超过九张图片到朋友圈");
        screens.until(MainActivity.class);

        screens.launch(SharedToFriendNewActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(photos.subList(0, 2))));
        // no upload token, then offline, then a server error: posting can be tried again each time
        View send = view(R.id.tv_title_right);
        server.failNext("qiniu/token");
        send.performClick();
        screens.until(send::isEnabled, 20000);
        offlineThenServerError(send);
        post("two from the gallery");
        inTheFeed("two from the gallery");
        // Both shared photos are uploaded, despite the three failed tries before.
        assertEquals(2, moments().get(0).getPicture_infos().size());
    }

    @Test
    public void shareAVideoToTheFeed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openAsAmy("朋友圈");
        screens.launch(SharedToFriendNewActivity.class, new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(cameraVideo()))));
        backAsks();
        // After the refusal, send stays enabled and the next post goes through.
        server.failNext("post/create");
        view(R.id.tv_title_right).performClick();
        screens.untilToast("发送失败，错误代码：1");
        assertTrue(view(R.id.tv_title_right).isEnabled());
        post("shared video");
        inTheFeed("shared video");
        // The uploaded video must have the camera file's 2048 bytes.
        assertEquals(2048, get(moments().get(0).getVideo().getUrl()).length);
    }

    @Test
    public void shareAWebPageToTheFeed() throws Exception {
        openAsAmy("朋友圈");
        SealWebActivity web = screens.launch(SealWebActivity.class, new Intent(app, SealWebActivity.class).putExtra("url", Config.kAgreementURL));
        // the page's preview is read before it is shared
        Field description = SealWebActivity.class.getDeclaredField("description");
        description.setAccessible(true);
        screens.until(() -> description.get(web) != null, 20000);
        web.getHeadRightButton().performClick();
        // clickTopic in the share dialog hands the page to the post editor.
        ShadowDialog.getLatestDialog().findViewById(R.id.clickTopic).performClick();
        screens.until(CreatePostActivity.class);
        assertEquals("MaChat 用户协议", ((TextView) view(R.id.link_title)).getText().toString());
        ((EditText) view(R.id.post_content_et)).setText("a");
        view(R.id.tv_title_right).performClick();
        screens.untilToast(app.getString(R.string.post_least_text));
        post("worth reading");
        // The web screen stays under the editor, so it is closed before the feed is checked.
        web.finish();
        inTheFeed("worth reading");
        assertEquals(Config.kAgreementURL, moments().get(0).getLink().getUrl());
    }

    @Test
    public void postForEveryone() throws Exception {
        newTextPost();
        // A new post starts as friends-only; row 0 of ActivityPublic's list switches it to public.
        assertEquals(app.getString(R.string.is_friend), ((TextView) view(R.id.is_public)).getText().toString());
        view(R.id.relayout_public).performClick();
        screens.until(ActivityPublic.class);
        ListView choices = (ListView) view(R.id.listview);
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        view(R.id.text_right).performClick();
        screens.until(CreatePostActivity.class);
        assertEquals(app.getString(R.string.is_public), ((TextView) view(R.id.is_public)).getText().toString());
        post("for everyone");
        inTheFeed("for everyone");
        screens.click("发现");
        text("for everyone");
        // The public post also reaches the discover list, newest first.
        assertEquals("for everyone", new SealAction(app).getDiscoveryList("").getData().getList().get(0).getContent());
    }
}
