/*
 * Tests the app's photo, video and music flows end to end in Robolectric. Real media are made by
 * running the ffmpeg binary that JavaCPP's `Loader` unpacks, written under DCIM/Camera, and listed
 * to the app by `PhoneMedia`, a provider registered for the MediaStore authority. Robolectric's
 * player and retriever shadows know only what they are told, so `playable`, `prepared` and
 * `retrievable` register each file's length, size and first frame. `setUp` creates two new users,
 * Amy and Ben, clears `PhoneMedia`'s static lists and collects every created `MediaPlayer`. Tests
 * drive screens through `Screens`, then check what reached the server or `ImCloud`, probing
 * uploaded videos with ffprobe.
 */
package com.valnotor.machat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valnotor.machat.model.MusicData;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.ui.activity.AboutChatList;
import com.valnotor.machat.ui.activity.CameraActivity;
import com.valnotor.machat.ui.activity.CreatePostActivity;
import com.valnotor.machat.ui.activity.DemoActivity;
import com.valnotor.machat.ui.activity.DouYinVideoActivity;
import com.valnotor.machat.ui.activity.FastVideoActivity;
import com.valnotor.machat.ui.activity.LocalMediaActivity;
import com.valnotor.machat.ui.activity.LocalPhotosActivity;
import com.valnotor.machat.ui.activity.MainActivity;
import com.valnotor.machat.ui.activity.MergeMusicActivity;
import com.valnotor.machat.ui.activity.PicturePreviewActivity;
import com.valnotor.machat.ui.activity.SampSoundActivity;
import com.valnotor.machat.ui.activity.SelectAblumActivity;
import com.valnotor.machat.ui.activity.ShowAblumActivity;
import com.valnotor.machat.ui.activity.VideoPlayActivity;
import com.valnotor.machat.ui.activity.VideoPreviewActivity;
import com.valnotor.machat.ui.activity.VideoTrimmerActivity;
import com.valnotor.machat.ui.widget.PostTypeDialog;

import org.bytedeco.javacpp.Loader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import io.rong.imkit.ConversationActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.ImCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import machat.standin.MaChatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17 photos and videos from a chat's album, J38 the short-video grid, J39 the discover header
 * strip, J40 background music, J41 album videos with music or trimmed, J42 save and forward a post
 * video, J43 music for a recorded video, J44 a photo movie, J45 same-sound videos.
 * The media are made by the served ffmpeg program and shown to the app through the phone's
 * media store (PhoneMedia).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the generated camera pictures and videos are written to.
     */
    private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    /**
     * Every MediaPlayer the app creates, in creation order, so a test can inspect the first or the
     * newest one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MaChatServer server;
    /**
     * The last eight digits of `nanoTime`, used in phones and file names so that tests do not
     * collide.
     */
    private String n;
    /**
     * User ids as returned by `addUser`, which the tests pass to `ImCloud` and compare with posts.
     */
    private String amy;
    private String ben;

    @Before
    public void setUp() {
        server = MaChatServer.start();
        n = String.valueOf(System.nanoTime() % 100000000L);
        amy = server.addUser("137" + n, "123456", "Amy", "");
        ben = server.addUser("136" + n, "123456", "Ben", "");
        // The lists are static and outlive a test, so each test starts with an empty store.
        PhoneMedia.rows.clear();
        PhoneMedia.scanned.clear();
        // Registered under `MediaStore.AUTHORITY`, so the app's media queries and scan calls reach
        // `PhoneMedia`.
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        // The create listener records each player the moment the app makes it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Runs the served ffmpeg program with these arguments, writing out. */
    private static File ffmpeg(File out, String... args) throws Exception {
        // `Loader.load` gives the path of the unpacked ffmpeg executable. `-v error` keeps output
        // to errors, and `-y` overwrites an existing output.
        List<String> argv = new ArrayList<>(Arrays.asList(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-v", "error", "-y"));
        Collections.addAll(argv, args);
        // ffmpeg takes the output file as its last argument.
        argv.add(out.getPath());
        out.getParentFile().mkdirs();
        // `inheritIO` shows ffmpeg's errors in the test log; any nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(argv).inheritIO().start().waitFor());
        return out;
    }

    /** A 360x640 video with a tone of this many seconds. */
    private static File video(File out, int seconds) throws Exception {
        // A 10 fps test pattern with a sine tone of the same length, encoded as H.264
        // (libopenh264) with AAC audio.
        ffmpeg(out, "-f", "lavfi", "-i", "testsrc=s=360x640:r=10:d=" + seconds, "-f", "lavfi", "-i", "sine=d=" + seconds,
                "-c:v", "libopenh264", "-c:a", "aac");
        return out;
    }

    /** Lets the device's media player open this file or URL (it lasts ms). */
    private static void playable(String source, int ms) {
        // `MediaInfo(ms, 0)` gives the source that length and no preparation delay, so `prepare()`
        // finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** The device's video view has opened its video and shows the first frame. */
    private static void prepared(VideoView view, int ms) throws Exception {
        // Uses whichever source the view was given, a path or a URI.
        String source = shadowOf(view).getVideoPath() != null ? shadowOf(view).getVideoPath() : shadowOf(view).getVideoURIString();
        playable(source, ms);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(source);
        player.prepare();
        // The shadow VideoView opens nothing by itself, so the view's prepared listener is called
        // by hand with a separately prepared player.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        // Reports the first video frame as rendered through the player's info listener.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }

    /** The video's first frame, as a picture beside it. */
    private static File frameOf(String video) throws Exception {
        // The frame is cached beside the video as video + ".jpg" and reused when it already
        // exists.
        File frame = new File(video + ".jpg");
        return frame.exists() ? frame : ffmpeg(frame, "-i", video, "-frames:v", "1");
    }

    /** What the served ffprobe program prints of the video (file or URL), one line a stream or format. */
    private static String probe(String video, String... args) throws Exception {
        // `csv=p=0` prints bare comma-separated values without the section name.
        List<String> argv = new ArrayList<>(Arrays.asList(Loader.load(org.bytedeco.ffmpeg.ffprobe.class), "-v", "error", "-of", "csv=p=0"));
        Collections.addAll(argv, args);
        argv.add(video);
        Process probe = new ProcessBuilder(argv).start();
        // The `\A` delimiter makes the whole output a single token.
        return new Scanner(probe.getInputStream()).useDelimiter("\\A").next().trim();
    }

    /** The device's media retriever reads this video's size, bit rate, length and first frame, as ffprobe and ffmpeg find them. */
    private static void retrievable(String video) throws Exception {
        // Asks for the stream line first and the format line second. For a 360x640 video that is
        // "360,640", then the duration in seconds and the bit rate.
        String[] lines = probe(video, "-select_streams", "v:0", "-show_entries", "stream=width,height:format=duration,bit_rate").split("\n");
        String[] size = lines[0].split(",");
        String[] format = lines[1].split(",");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
        // Seconds are turned into whole milliseconds, truncated: 3.023 becomes 3023.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((int) (Double.parseDouble(format[0]) * 1000)));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_BITRATE, format[1]);
        byte[] frame = Files.readAllBytes(frameOf(video).toPath());
        // The first frame is registered at time 0.
        ShadowMediaMetadataRetriever.addFrame(video, 0, BitmapFactory.decodeByteArray(frame, 0, frame.length));
    }

    /** Ben's public video post; returns its id. */
    private String videoPost(String content, File video, long songId) throws Exception {
        // Uploads the video and its first frame to the server's file store and posts both URLs.
        String url = server.putFile("videos/" + video.getName(), Files.readAllBytes(video.toPath()), "video/mp4");
        File frame = frameOf(video.getPath());
        String frameUrl = server.putFile("frames/" + frame.getName(), Files.readAllBytes(frame.toPath()), "image/jpeg");
        // A `songId` of 0 gives a post with its own sound rather than a song, as the same-sound
        // test shows.
        return server.addVideoPost(ben, content, url, frameUrl, 2, 1, songId);
    }

    /**
     * The phone's media store: the pictures and videos on the device (videos have a duration). The
     * app writes nothing to it, as to the phone book.
     */
    public static class PhoneMedia extends ContactsTest.PhoneBook {
        static final List<Object[]> rows = new ArrayList<>();
        static final List<String> scanned = new ArrayList<>();

        static void add(File file, int width, int height, long durationMs) {
            rows.add(new Object[]{file.getPath(), width, height, durationMs});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean videos = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = rows.get(i);
                // Pictures are left out of video queries, and videos out of any other query.
                if (((Long) row[3] > 0) != videos) {
                    continue;
                }
                List<Object> values = new ArrayList<>();
                for (String column : projection) {
                    // Any column other than data, width, height or duration gets the row index, so
                    // a row's id is its position in `rows`.
                    values.add(column.equals(MediaStore.MediaColumns.DATA) ? row[0] : column.equals(MediaStore.MediaColumns.WIDTH) ? row[1]
                            : column.equals(MediaStore.MediaColumns.HEIGHT) ? row[2] : column.equals(MediaStore.MediaColumns.DURATION) ? row[3] : i);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /** Scanning a file (scan_file, the file's path) adds it to the store; the answer is its content URI. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The method name is not checked, so every call counts as a scan. The file gets the id
            // of its index in `scanned`: the first one is file URI id 0.
            scanned.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), scanned.size() - 1));
            return out;
        }
    }

    @Test
    public void sendPhotosAndAVideoFromTheChatAlbum() throws Exception {
        // Nine frames at 1 fps, named `n_1` to `n_9`, since ffmpeg's `%d` numbering starts at 1.
        ffmpeg(new File(camera, n + "_%d.jpg"), "-f", "lavfi", "-i", "testsrc=s=64x48:r=1", "-frames:v", "9");
        for (int i = 1; i <= 9; i++) {
            PhoneMedia.add(new File(camera, n + "_" + i + ".jpg"), 64, 48, 0);
        }
        // The tenth item is a 2 s video, so the grid mixes nine pictures with one video.
        PhoneMedia.add(video(new File(camera, n + ".mp4"), 2), 360, 640, 2000);
        screens.startLoggedIn("137" + n, "123456");
        RongIM.getInstance().startPrivateChat(screens.top(), ben, "Ben");
        screens.until(ConversationActivity.class);
        screens.click(app.getString(R.string._s_album));
        LocalMediaActivity album = screens.until(LocalMediaActivity.class);
        GridView grid = (GridView) album.findViewById(R.id.image_select_grid);
        // Waits for all 10 items to be laid out before ticking them.
        screens.until(() -> grid.getChildCount() == 10, 20000);
        // one picked, then unpicked in its preview: back in the grid nothing is picked
        grid.getChildAt(0).findViewById(R.id.check_mark).performClick();
        grid.getChildAt(0).findViewById(R.id.image).performClick();
        screens.until(PicturePreviewActivity.class).findViewById(R.id.select_check).performClick();
        screens.top().findViewById(R.id.iv_back).performClick();
        screens.until(LocalMediaActivity.class);
        assertFalse(album.findViewById(R.id.done_tv).isEnabled());
        // Ticking all ten goes past the limit of nine, so the last tick is refused with a toast.
        for (int i = 0; i < 10; i++) {
            grid.getChildAt(i).findViewById(R.id.check_mark).performClick();
        }
        screens.untilToast("最多选择9张图片");
        album.findViewById(R.id.done_tv).performClick();
        // Waits until `ImCloud` holds nine messages in the conversation between Ben and Amy.
        screens.until(() -> ImCloud.messages(ben, Conversation.ConversationType.PRIVATE, amy).size() == 9, 20000);
        screens.until(() -> screens.top() instanceof ConversationActivity && screens.texts().contains("[图片]"), 20000);
        List<String> sent = new ArrayList<>();
        for (Message message : ImCloud.messages(ben, Conversation.ConversationType.PRIVATE, amy)) {
            if (message.getContent() instanceof ImageMessage) {
                // `isFull` marks a picture sent at full size.
                assertTrue(((ImageMessage) message.getContent()).isFull());
                sent.add(((ImageMessage) message.getContent()).getLocalUri().getPath());
            } else {
                // The video goes out as a sight message whose duration is in seconds: 2 for this 2
                // s clip.
                assertEquals(2, ((SightMessage) message.getContent()).getDuration());
                sent.add(((SightMessage) message.getContent()).getMediaUrl().getPath());
            }
        }
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            picked.add(((LocalMedia) grid.getItemAtPosition(i)).getPath());
        }
        // The nine messages arrive in grid order, so the sent paths equal the first nine grid
        // items, video included.
        assertEquals(picked, sent);
        assertTrue(sent.contains(new File(camera, n + ".mp4").getPath()));
    }

    /** Ben posts count public videos (the newest are the last); Amy opens the discover tab. */
    private List<String> discoverWithBensVideos(int count, long songId) throws Exception {
        // One 2 s clip is reused for every post.
        File clip = video(new File(camera, n + ".mp4"), 2);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Inserting at 0 puts the newest post first in `ids`. Only the newest post is made
            // without the song.
            ids.add(0, videoPost("clip " + i, clip, i == count - 1 ? 0 : songId));
        }
        screens.startLoggedIn("137" + n, "123456");
        screens.top().findViewById(R.id.tab_discover).performClick();
        // Waits until the discover header strip exists and has items.
        screens.until(() -> headStrip() != null && headStrip().getAdapter().getItemCount() > 0, 20000);
        return ids;
    }

    private RecyclerView headStrip() {
        return (RecyclerView) screens.top().findViewById(R.id.video_recyclerview);
    }

    private void tapHeadItem(int position) throws Exception {
        // RecyclerView has a holder only for laid-out items, so the strip is scrolled to the
        // position and the test waits for its holder.
        headStrip().scrollToPosition(position);
        screens.until(() -> headStrip().findViewHolderForAdapterPosition(position) != null, 20000);
        headStrip().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageView).performClick();
    }

    @Test
    public void browseTheShortVideoGridAndLoadMore() throws Exception {
        // Twelve posts: more than the grid's first page of ten.
        List<String> ids = discoverWithBensVideos(12, 0);
        tapHeadItem(5);
        FastVideoActivity grid = screens.until(FastVideoActivity.class);
        GridView list = (GridView) grid.findViewById(R.id.rv);
        screens.until(() -> list.getAdapter().getCount() == 10, 20000);
        list.setSelection(9);
        screens.until(() -> list.getLastVisiblePosition() == 9, 20000);
        // the grid ends its first load a second after the answer
        long loaded = SystemClock.uptimeMillis() + 1500;
        screens.until(() -> SystemClock.uptimeMillis() > loaded, 20000);
        // `breakNext` makes the next post/video_list call fail.
        server.breakNext("post/video_list");
        // State 0 is `SCROLL_STATE_IDLE`. At the bottom of the grid, it asks for the next page.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
        screens.untilToast("error");
        // the failed load ends, so the next one runs
        screens.until(() -> {
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
            return list.getAdapter().getCount() > 10;
        }, 20000);
        // The second visible cell's adapter position.
        int tapped = list.getFirstVisiblePosition() + 1;
        list.performItemClick(list.getChildAt(1), tapped, tapped);
        DouYinVideoActivity player = screens.until(DouYinVideoActivity.class);
        assertEquals(tapped, player.getIntent().getIntExtra("position", -1));
        @SuppressWarnings("unchecked")
        List<PostListItemBean> posts = (List<PostListItemBean>) player.getIntent().getSerializableExtra("mVideoPostList");
        // The player's list runs across both pages: index 11 is the oldest, from the second load.
        assertEquals(ids.get(11), posts.get(11).get_id());
    }

    @Test
    public void theHeaderStripOpensThePlayerAtTheTappedVideo() throws Exception {
        List<String> ids = discoverWithBensVideos(6, 0);
        tapHeadItem(2);
        DouYinVideoActivity player = screens.until(DouYinVideoActivity.class);
        @SuppressWarnings("unchecked")
        List<PostListItemBean> posts = (List<PostListItemBean>) player.getIntent().getSerializableExtra("mVideoPostList");
        int position = player.getIntent().getIntExtra("position", -1);
        // The list holds the posts newest first, as `ids` does, so the tapped item's neighbours
        // match `ids` one either side.
        assertEquals(ids.get(2), posts.get(position).get_id());
        assertEquals(ids.get(1), posts.get(position - 1).get_id());
        assertEquals(ids.get(3), posts.get(position + 1).get_id());
    }

    /** In the music list, previews the song of this row and uses it; returns it. */
    private MusicData useSong(int row) throws Exception {
        MergeMusicActivity music = screens.until(MergeMusicActivity.class);
        ListView songs = (ListView) music.findViewById(R.id.music_list);
        // The row must be laid out before its views can be clicked.
        screens.until(() -> songs.getChildCount() > row, 20000);
        MusicData song = (MusicData) songs.getAdapter().getItem(row);
        // Registers the song's URL so the preview player can prepare it, with a length of 10 s.
        playable(song.getAudio_url(), 10000);
        songs.getChildAt(row).findViewById(R.id.song_image).performClick();
        // The use button shows once the song's preview has started.
        screens.until(() -> songs.getChildAt(row).findViewById(R.id.use_btn).isShown(), 20000);
        songs.getChildAt(row).findViewById(R.id.use_btn).performClick();
        return song;
    }

    @Test
    public void pickASongFromTheServersList() throws Exception {
        // A 3 s clip that is opened straight in the preview screen.
        File clip = video(new File(camera, n + ".mp4"), 3);
        screens.startLoggedIn("137" + n, "123456");
        VideoPreviewActivity preview = screens.launch(VideoPreviewActivity.class,
                new Intent(app, VideoPreviewActivity.class).putExtra("path", clip.getPath()));
        preview.findViewById(R.id.select_music).performClick();
        // the song played, the list left for a moment and back: tapped again, it plays again
        ListView songs = (ListView) screens.until(MergeMusicActivity.class).findViewById(R.id.music_list);
        screens.until(() -> songs.getChildCount() > 2, 20000);
        // Registers the song in row 2 as playable before its preview is started.
        playable(((MusicData) songs.getAdapter().getItem(2)).getAudio_url(), 10000);
        songs.getChildAt(2).findViewById(R.id.song_image).performClick();
        // Opening and finishing a plain Activity on top sends the music list through pause and
        // resume.
        screens.launch(Activity.class, new Intent(app, Activity.class)).finish();
        screens.until(MergeMusicActivity.class);
        // Leaving the list ended the first preview player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        songs.getChildAt(2).findViewById(R.id.song_image).performClick();
        // Tapped again, a new player is made and plays.
        screens.until(() -> players.get(players.size() - 1).isPlaying(), 20000);
        MusicData song = useSong(2);
        // The first player was given the chosen song's URL.
        assertEquals(DataSource.toDataSource(song.getAudio_url()), shadowOf(players.get(0)).getDataSource());
        screens.until(VideoPreviewActivity.class);
        assertEquals(song.getSong_name(), ((TextView) preview.findViewById(R.id.music_name)).getText().toString());
        // The newest player, made back in the preview, plays the song along with the video.
        MediaPlayer withVideo = players.get(players.size() - 1);
        screens.until(withVideo::isPlaying, 20000);
        assertEquals(DataSource.toDataSource(song.getAudio_url()), shadowOf(withVideo).getDataSource());
    }

    @Test
    public void saveAPostVideoAndSendItToAFriend() throws Exception {
        File clip = video(new File(camera, n + ".mp4"), 2);
        videoPost("my clip " + n, clip, 0);
        // A message from Ben, so that Amy's chat list includes him.
        ImCloud.send(ben, Conversation.ConversationType.PRIVATE, amy, TextMessage.obtain("hello amy"), null);
        screens.startLoggedIn("137" + n, "123456");
        screens.top().findViewById(R.id.tab_discover).performClick();
        screens.until(() -> screens.texts().contains("my clip " + n), 20000);
        RecyclerView feed = (RecyclerView) screens.top().findViewById(R.id.rv);
        // Taps the first post picture that is shown.
        for (int i = 0; i < feed.getChildCount(); i++) {
            if (feed.getChildAt(i).findViewById(R.id.post_iv) != null && feed.getChildAt(i).findViewById(R.id.post_iv).isShown()) {
                feed.getChildAt(i).findViewById(R.id.post_iv).performClick();
                break;
            }
        }
        VideoPlayActivity player = screens.until(VideoPlayActivity.class);
        // Opens the player's video view as a 2 s video.
        prepared((VideoView) player.findViewById(R.id.VideoView), 2000);
        // pressed long, then lifted: the options show and the player stays
        View close = player.findViewById(R.id.closeView);
        // DOWN at time 0, with the clock moved 1 s on before UP at 1000, makes this touch a long
        // press.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        pickOption(0);
        screens.untilToast("已保存到系统相册");
        assertFalse(player.isFinishing());
        // The saved copy in DCIM/maChat must hold the clip's exact bytes.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "maChat").listFiles();
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved[saved.length - 1].toPath()));

        player.findViewById(R.id.closeView).performLongClick();
        // Option 1 of the dialog's list forwards the video to a chat.
        pickOption(1);
        AboutChatList chats = screens.until(AboutChatList.class);
        // Waits until Ben's id shows in the chat list.
        screens.until(() -> screens.texts().contains(ben), 20000);
        ListView list = (ListView) chats.findViewById(R.id.chat_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        chats.findViewById(R.id.chat_send).performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        screens.untilToast("已发送");
        List<Message> toBen = ImCloud.messages(ben, Conversation.ConversationType.PRIVATE, amy);
        SightMessage sight = (SightMessage) toBen.get(toBen.size() - 1).getContent();
        assertEquals(2, sight.getDuration());
        // The forwarded sight message points at the uploaded video.
        assertTrue(sight.getMediaUrl().toString().endsWith("videos/" + clip.getName()));
    }

    private static void pickOption(int which) {
        // The options dialog's content view holds its ListView as the first child.
        ListView options = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        options.performItemClick(options.getChildAt(which), which, which);
    }

    @Test
    public void videosWithTheSameSoundAsASongOrAnOwnSound() throws Exception {
        // A 5 s tone encoded as MP3 and uploaded as the song's audio.
        File tone = ffmpeg(new File(camera, n + ".mp3"), "-f", "lavfi", "-i", "sine=d=5", "-c:a", "libmp3lame");
        String audio = server.putFile("music/" + tone.getName(), Files.readAllBytes(tone.toPath()), "audio/mpeg");
        long songId = server.addSong("Song " + n, "Lin", audio, "");
        // Three posts: the two older ones use this song, and the newest has its own sound.
        discoverWithBensVideos(3, songId);
        tapHeadItem(1);
        DouYinVideoActivity songPlayer = screens.until(DouYinVideoActivity.class);
        screens.until(() -> screens.texts().contains("♪ Song " + n), 20000);
        screens.click("♪ Song " + n);
        SampSoundActivity same = screens.until(SampSoundActivity.class);
        GridView grid = (GridView) same.findViewById(R.id.rv);
        // Two videos use this song. The grid's adapter is wrapped, so the inner adapter is
        // counted.
        screens.until(() -> ((android.widget.WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount() == 2, 20000);
        assertTrue(screens.texts().toString(), screens.texts().containsAll(Arrays.asList("Song " + n, "Lin")));
        // Waits for the background picture to load.
        screens.until(() -> ((ImageView) same.findViewById(R.id.bg_imageview)).getDrawable() instanceof BitmapDrawable, 20000);
        same.finish();
        songPlayer.finish();
        // Finishing both screens returns to the main screen before the next tap.
        screens.until(() -> screens.top() instanceof MainActivity, 20000);

        // Item 0 is the newest post, the one made without a song.
        tapHeadItem(0);
        screens.until(DouYinVideoActivity.class);
        screens.until(() -> screens.texts().contains("♪ 原声"), 20000);
        screens.click("♪ 原声");
        SampSoundActivity own = screens.until(SampSoundActivity.class);
        GridView ownGrid = (GridView) own.findViewById(R.id.rv);
        // Only one video uses that post's own sound.
        screens.until(() -> ((android.widget.WrapperListAdapter) ownGrid.getAdapter()).getWrappedAdapter().getCount() == 1, 20000);
        assertTrue(screens.texts().contains("@Ben创作的原声"));
    }

    @Test
    public void moreVideosOfASoundWhileOffline() throws Exception {
        String song = "♪ Morning Walk";
        // Twelve posts: the eleven older ones use song 1001, so its list has more than one page.
        discoverWithBensVideos(12, 1001);
        tapHeadItem(1);
        screens.until(DouYinVideoActivity.class);
        screens.until(() -> screens.texts().contains(song), 20000);
        screens.click(song);
        SampSoundActivity same = screens.until(SampSoundActivity.class);
        GridView grid = (GridView) same.findViewById(R.id.rv);
        // The first page holds ten videos.
        screens.until(() -> ((android.widget.WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount() == 10, 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid.setSelection(grid.getCount() - 1);
        screens.until(() -> grid.getLastVisiblePosition() == grid.getCount() - 1, 20000);
        // Scrolled to the end, the idle state asks for more while offline.
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, 0);
        ViewGroup refresh = (ViewGroup) same.findViewById(R.id.xrv);
        // The refresh layout's last child is the load-more footer. It shows while loading and
        // hides after the offline toast.
        View footer = refresh.getChildAt(refresh.getChildCount() - 1);
        assertTrue(footer.isShown());
        screens.untilToast(app.getString(R.string.network_not_available));
        screens.until(() -> !footer.isShown(), 20000);
    }

    /** Amy logs in, opens the moments tab and taps its camera: the kinds of post show. */
    private void openPostTypes() throws Exception {
        // Granted up front, so the post-type dialog opens without permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        screens.startLoggedIn("137" + n, "123456");
        screens.click("朋友圈");
        screens.until(() -> screens.top().findViewById(R.id.tv_title_right).isShown(), 20000);
        // A short press shows the post-type dialog.
        screens.top().findViewById(R.id.tv_title_right).performClick();
        screens.until(() -> ShadowDialog.getLatestDialog() instanceof PostTypeDialog, 20000);
    }

    /** Posts the video CreatePostActivity shows; returns the post as the server lists it. */
    private PostListItemBean post(CreatePostActivity create) throws Exception {
        @SuppressWarnings("unchecked")
        LocalMedia video = ((List<LocalMedia>) create.getIntent().getSerializableExtra("Select_Image_List")).get(0);
        // The app reads this video's metadata while posting, so it is registered first.
        retrievable(video.getPath());
        create.findViewById(R.id.tv_title_right).performClick();
        screens.until(MainActivity.class);
        // The first item on the video list must be the post just made by Amy.
        PostListItemBean posted = new SealAction(app).getVideoPostList(1, "", 1).getData().getPost_list().get(0);
        assertEquals(amy, posted.getUser_id());
        return posted;
    }

    @Test
    public void postAnAlbumVideoWithMusicAndATrimmedLongOne() throws Exception {
        PhoneMedia.add(video(new File(camera, n + ".mp4"), 3), 360, 640, 3000);
        PhoneMedia.add(video(new File(camera, n + "_long.mp4"), 40), 360, 640, 40000);
        // Only the 3 s clip is registered here; the long one is registered later by `post()`.
        retrievable(new File(camera, n + ".mp4").getPath());
        openPostTypes();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_album).performClick();
        GridView grid = (GridView) screens.until(SelectAblumActivity.class).findViewById(R.id.image_select_grid);
        screens.until(() -> grid.getChildCount() == 2, 20000);
        // Child 1 is the 3 s clip and child 0 the 40 s one, as the later checks show.
        grid.getChildAt(1).findViewById(R.id.image).performClick();
        ShowAblumActivity show = screens.until(ShowAblumActivity.class);
        show.findViewById(R.id.title).performClick();
        MusicData song = useSong(0);
        screens.until(ShowAblumActivity.class);
        // done at once, while the song is still being cut
        show.findViewById(R.id.done_tv).performClick();
        PostListItemBean withMusic = post(screens.until(CreatePostActivity.class));
        assertEquals(song.getSong_id(), withMusic.getSong_info().getSong_id());
        // The post keeps the 3 s length, with H.264 video and AAC audio.
        assertEquals(3, withMusic.getVideo().getSecond());
        assertEquals("h264,aac", probe(withMusic.getVideo().getUrl(), "-show_entries", "stream=codec_name").replace("\n", ","));

        screens.top().findViewById(R.id.tv_title_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_album).performClick();
        GridView again = (GridView) screens.until(SelectAblumActivity.class).findViewById(R.id.image_select_grid);
        screens.until(() -> again.getChildCount() == 2, 20000);
        again.getChildAt(0).findViewById(R.id.image).performClick();
        ShowAblumActivity longOne = screens.until(ShowAblumActivity.class);
        // Done is disabled for the 40 s clip until it is trimmed.
        assertFalse(longOne.findViewById(R.id.done_tv).isEnabled());
        longOne.findViewById(R.id.video_edit).performClick();
        screens.until(VideoTrimmerActivity.class);
        screens.click("完成");
        PostListItemBean trimmed = post(screens.until(CreatePostActivity.class));
        // The trimmer's default cut gives a 30 s video.
        assertEquals(30, trimmed.getVideo().getSecond());
    }

    /** Opens the album's preview of this one picture or video (ms long; 0 for a picture). */
    private ShowAblumActivity showAblum(File file, long ms) {
        // A single `LocalMedia` item is passed in as the album preview's list.
        LocalMedia media = new LocalMedia();
        media.setPath(file.getPath());
        media.setDuration(ms);
        return screens.launch(ShowAblumActivity.class, new Intent(app, ShowAblumActivity.class)
                .putExtra("listAblum", new ArrayList<>(Collections.singletonList(media))));
    }

    @Test
    public void theAlbumPreviewShowsAPicture() throws Exception {
        // A 64x48 test picture; the preview must show it as a bitmap.
        ShowAblumActivity show = showAblum(ffmpeg(new File(camera, n + ".jpg"), "-f", "lavfi", "-i", "testsrc=s=64x48", "-frames:v", "1"), 0);
        screens.until(() -> ((ImageView) show.findViewById(R.id.photo_view)).getDrawable() instanceof BitmapDrawable, 20000);
    }

    @Test
    @Config(qualifiers = "h800dp") // the whole music list shows
    public void aSongWhoseSoundCannotBeReadIsNotMerged() throws Exception {
        // The song's file is empty. Rows are listed from song id 1001 onward, so id 1007 is row 6.
        int row = (int) server.addSong("Gone " + n, "Lin", server.putFile("music/" + n + ".mp3", new byte[0], "audio/mpeg"), "") - 1001;
        File clip = video(new File(camera, n + ".mp4"), 3);
        retrievable(clip.getPath());
        screens.startLoggedIn("137" + n, "123456");
        VideoPreviewActivity preview = screens.launch(VideoPreviewActivity.class,
                new Intent(app, VideoPreviewActivity.class).putExtra("path", clip.getPath()));
        // The preview's video view is opened as a 3 s video.
        prepared((VideoView) preview.findViewById(R.id.videoView), 3000);
        preview.findViewById(R.id.select_music).performClick();
        useSong(row);
        screens.until(VideoPreviewActivity.class).findViewById(R.id.btn_confirm).performClick();
        // Merging with the unreadable song fails with a toast, and the screen stays open.
        screens.untilToast("合成失败");
        assertFalse(preview.isFinishing());

        // Clears toasts so the second wait cannot match the first failure toast.
        ShadowToast.reset();
        ShowAblumActivity show = showAblum(clip, 3000);
        show.findViewById(R.id.title).performClick();
        useSong(row);
        screens.until(ShowAblumActivity.class).findViewById(R.id.done_tv).performClick();
        screens.untilToast("合成失败");
        assertFalse(show.isFinishing());
    }

    @Test
    public void recordAVideoAddMusicAndComeBackWithIt() throws Exception {
        openPostTypes();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_camera).performClick();
        CameraActivity shoot = screens.until(CameraActivity.class);
        // Item 1 asks for a video from the camera app.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        screens.until(() -> !screens.external.isEmpty(), 20000);
        Intent capture = screens.external.get(0);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The camera app records into the file the media store keeps under that URI; a silent
        // recording, so the music is the only sound the video comes back with.
        long id = ContentUris.parseId((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        ffmpeg(new File(PhoneMedia.scanned.get((int) id)), "-f", "lavfi", "-i", "testsrc=s=360x640:r=10:d=3", "-c:v", "libopenh264");
        // Reports to the camera screen that recording succeeded.
        shadowOf(shoot).receiveResult(capture, Activity.RESULT_OK, null);
        VideoPreviewActivity preview = screens.until(VideoPreviewActivity.class);
        prepared((VideoView) preview.findViewById(R.id.videoView), 3000);
        preview.findViewById(R.id.select_music).performClick();
        MusicData song = useSong(1);
        screens.until(VideoPreviewActivity.class);
        // confirmed at once, while the song is still being cut
        preview.findViewById(R.id.btn_confirm).performClick();
        CreatePostActivity create = screens.until(CreatePostActivity.class);
        // The camera screen finishes with result code 102 and the recording's path, length and
        // chosen song.
        assertEquals(102, shadowOf(shoot).getResultCode());
        Intent result = shadowOf(shoot).getResultIntent();
        assertEquals(3, result.getIntExtra("video_duration", 0));
        assertEquals(song.getSong_id(), ((MusicData) result.getSerializableExtra("video_sound")).getSong_id());
        // Post type 2 is the video post.
        assertEquals(2, create.getIntent().getIntExtra("Post_Type", 0));
        @SuppressWarnings("unchecked")
        LocalMedia video = ((List<LocalMedia>) create.getIntent().getSerializableExtra("Select_Image_List")).get(0);
        assertEquals(result.getStringExtra("path"), video.getPath());
        // The merged video carries H.264 video and AAC audio, the audio coming only from the song.
        assertEquals("h264,aac", probe(video.getPath(), "-show_entries", "stream=codec_name").replace("\n", ","));
        assertEquals(song.getSong_id(), post(create).getSong_info().getSong_id());

        // a photo from the camera afterwards is posted without that sound
        screens.top().findViewById(R.id.tv_title_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_camera).performClick();
        CameraActivity snap = screens.until(CameraActivity.class);
        // Item 0 takes a photo; its intent is the second one recorded.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        screens.until(() -> screens.external.size() == 2, 20000);
        Intent photo = screens.external.get(1);
        id = ContentUris.parseId((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        ffmpeg(new File(PhoneMedia.scanned.get((int) id)), "-f", "lavfi", "-i", "testsrc=s=64x48", "-frames:v", "1");
        shadowOf(snap).receiveResult(photo, Activity.RESULT_OK, null);
        screens.until(CreatePostActivity.class).findViewById(R.id.tv_title_right).performClick();
        screens.until(MainActivity.class);
        PostListItemBean photoPost = new SealAction(app).getPostList("", amy).getData().getList().get(0);
        // The photo post has type 0 and no song attached.
        assertEquals(0, photoPost.getPost_type());
        assertNull(photoPost.getSong_info());
    }

    @Test
    public void makeAPhotoMovieWithAFilterAndPostIt() throws Exception {
        for (String color : new String[]{"red", "green", "blue"}) {
            // Three one-colour 64x48 pictures, listed as pictures by `PhoneMedia`.
            PhoneMedia.add(ffmpeg(new File(camera, n + color + ".jpg"), "-f", "lavfi", "-i", "color=c=" + color + ":s=64x48", "-frames:v", "1"), 64, 48, 0);
        }
        openPostTypes();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_makevideo).performClick();
        LocalPhotosActivity photos = screens.until(LocalPhotosActivity.class);
        GridView grid = (GridView) photos.findViewById(R.id.image_select_grid);
        screens.until(() -> grid.getChildCount() == 3, 20000);
        for (int i = 0; i < 3; i++) {
            grid.getChildAt(i).findViewById(R.id.check_mark).performClick();
        }
        photos.findViewById(R.id.done_tv).performClick();
        screens.until(DemoActivity.class);
        // Picks a filter by its label, then finishes the movie.
        screens.click("黑白");
        screens.click("完成");
        PostListItemBean movie = post(screens.until(CreatePostActivity.class));
        // Three pictures make a 9 s movie.
        assertEquals(9, movie.getVideo().getSecond());
        // the first picture (blue) in grey: one pixel of the posted movie's first frame
        byte[] rgb = Files.readAllBytes(ffmpeg(new File(camera, n + ".rgb"), "-i", movie.getVideo().getUrl(), "-frames:v", "1",
                "-vf", "scale=1:1", "-f", "rawvideo", "-pix_fmt", "rgb24").toPath());
        // Grey means all three channels lie within 4 of each other, and the blue channel is not 0,
        // so the pixel is not black.
        assertTrue(Arrays.toString(rgb), Math.abs(rgb[0] - rgb[2]) < 4 && Math.abs(rgb[1] - rgb[2]) < 4 && rgb[2] != 0);
    }
}
