/*
 * Previews one item picked from a local media list and, for a video, lets the user add background
 * music before passing it on to post creation. At start, extraction of the clip into a fixed file
 * in the app storage directory is queued. Choosing a song queues a cut to the clip length, then a
 * conversion into another fixed file. With a song chosen, the done button merges the extracted
 * clip and that music into a new timestamped mp4 and hands it to CreatePostActivity; without one,
 * the original item goes straight there. Clips over 30 seconds keep the done button disabled and
 * show the bottom bar.
 */
package com.valnotor.machat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.ffmpeg.FFmpegCommands;
import com.valnotor.machat.ffmpeg.FFmpegRun;
import com.valnotor.machat.model.MusicData;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.server.broadcast.BroadcastManager;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.utils.FileUtils;

import io.rong.imageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class ShowAblumActivity extends BaseActivity {

    private ImageView mBackIv;
    private TextView doneTv;
    /**
     * Items passed in under "listAblum"; only the one at mCurrentPosition is shown or used.
     */
    private ArrayList<LocalMedia> mMedia;
    private int mCurrentPosition;
    private ImageView mPlayer, mThumbIv;
    private PhotoView photoView;
    private VideoView videoView;
    private TextView selectMusic;
    private LocalMedia mCurrentMedia;
    private TextView videoEdit;
    /**
     * Song returned by MergeMusicActivity; non-null means music was chosen, which switches
     * playback, the trimmer extras and the done action to the extracted-clip-plus-music path.
     */
    private MusicData mSongInfo;
    private MediaPlayer mMusicPlayer; // 背景音乐播放器
    private String mBgMusic; // 背景音乐
    private String mCutMusic; // 裁剪的音乐
    private String mNoSoundVideoUrl; // 取出音频的视频
    /**
     * Clip length in whole seconds, capped at 30, used as the length for cutting the song and for
     * the merge.
     */
    private int mVideoTime;
    private String mTargetPath;
    private static final String TAG = "ShowAblumActivity";
    /**
     * Request code for the music picker, matched in onActivityResult.
     */
    private static final int SELECTMUSIC = 3;
    private RelativeLayout mBottombar;
    private FileUtils mFileUtils;
    /**
     * Kept so onDestroy can unregister the same receiver instance.
     */
    private BroadcastReceiver mCloseReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_ablum);
        setHeadVisibility(View.GONE);

        mCurrentPosition = getIntent().getIntExtra("position", 0);
        mMedia = (ArrayList<LocalMedia>) getIntent().getSerializableExtra("listAblum");
        if (mMedia == null) {
            mMedia = new ArrayList<>();
        }
        // The intent must carry a list holding an entry at position, since everything below reads
        // mCurrentMedia.
        mCurrentMedia = mMedia.get(mCurrentPosition);

        mFileUtils = new FileUtils(this);
        mTargetPath = mFileUtils.getStorageDirectory();
        // Fixed file names, so each run reuses the same working files; onActivityResult deletes
        // the two music files before a new song is processed.
        mNoSoundVideoUrl = mTargetPath + "/noSoundVideo.mp4";
        mBgMusic = mTargetPath + "/audioMusic.aac";
        mCutMusic = mTargetPath + "/cutMusic.mp3";

        // Must run after mCurrentMedia is set, because cutIntoMusic and the merge read mVideoTime.
        getVideoSecond(mCurrentMedia.getPath());

        initViews();
        initData();
        // Started here, before any song can be chosen, so extraction begins ahead of any merge
        // request; its result is only logged, not checked.
        noSoundVideo(); // 去音频

        // Lets other screens close this one by sending the "close_activity" action; onDestroy
        // unregisters it.
        BroadcastManager.getInstance(mContext).addAction("close_activity", mCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        });
    }

    private void initViews() {
        mThumbIv = (ImageView) findViewById(R.id.photo_view);
        videoView = (VideoView) findViewById(R.id.video_view);
        mPlayer = (ImageView) findViewById(R.id.player);
        mBackIv = (ImageView) findViewById(R.id.iv_back);
        doneTv = (TextView) findViewById(R.id.done_tv);
        videoEdit = (TextView) findViewById(R.id.video_edit);
        mBottombar = (RelativeLayout) findViewById(R.id.relativeLayoutBottom);
        selectMusic = (TextView) findViewById(R.id.title);
        TextView video_text = (TextView) findViewById(R.id.video_text);
        // Fills the string with 30, the same second limit that initData and setDoneTv apply.
        video_text.setText(String.format(getString(R.string.video_edit), 30));

        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 合成视频
                confirmVideo();
            }
        });
        // 选择音乐.
        selectMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MergeMusicActivity.class);
                startActivityForResult(intent, SELECTMUSIC);
            }
        });
        videoEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, VideoTrimmerActivity.class);
                // With music chosen, the trimmer gets the extracted clip plus the converted music
                // and song; otherwise it gets the original file.
                if (mSongInfo != null) {
                    intent.putExtra("video_uri", mNoSoundVideoUrl);
                    intent.putExtra("bg_music", mBgMusic);
                    intent.putExtra("song_info", mSongInfo);
                } else {
                    intent.putExtra("video_uri", mCurrentMedia.getPath());
                }
                startActivity(intent);
            }
        });
        mPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fades the thumbnail and play button out instead of hiding them, so onCompletion
                // and onResume can bring them back by restoring alpha.
                mPlayer.animate().alpha(0).setDuration(200).start();
                mThumbIv.animate().alpha(0).setDuration(200).start();
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
                // The song plays on its own looping player alongside the video.
                if (mSongInfo != null)
                    playMergeMusic();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The video view's background is cleared only once the first frame renders, so
                // until then it covers the view; returning false reports the event as not handled.
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            videoView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        return false;
                    }
                });
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restores the thumbnail and play button and stops the looping music, which would
                // otherwise keep playing after the video ends.
                mThumbIv.animate().alpha(1).start();
                mPlayer.animate().alpha(1).start();
                stopMediaPlayer();
            }
        });
    }

    /*** 确定选择的视频 **/
    private void confirmVideo() {
        // Merges only when a song was chosen; otherwise the unchanged item is posted.
        if (mSongInfo != null) {
            composeMusicAndAudio();
        } else {
            startCreatePost();
        }
    }

    private void playMergeMusic() {
        // Releases any earlier player first so a repeated tap does not stack a second player on
        // the first.
        stopMediaPlayer();
        mMusicPlayer = new MediaPlayer();
        try {
            // prepareAsync returns at once and the prepared listener starts playback; if
            // setDataSource throws IOException, the new player stays unprepared and silent.
            mMusicPlayer.setDataSource(mSongInfo.getAudio_url());
            mMusicPlayer.setLooping(true);
            mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            mMusicPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopMediaPlayer() {
        // stop throws IllegalStateException in some player states, so the whole teardown is
        // guarded; nulling the field after release makes later calls skip it.
        try {
            if (mMusicPlayer != null) {
                mMusicPlayer.stop();
                mMusicPlayer.release();
                mMusicPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initData() {
        mBottombar.setVisibility(View.GONE);
        // A positive duration marks a video. Integer division means 30,999 ms counts as 30
        // seconds, so the bar shows only from 31,000 ms.
        if (mCurrentMedia.getDuration() > 0) {
            mPlayer.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + mCurrentMedia.getPath(), mThumbIv, App.getOptions());
            videoView.setVideoURI(Uri.parse("file://" + mCurrentMedia.getPath()));
            if (mCurrentMedia.getDuration() / 1000 > 30) {
                mBottombar.setVisibility(View.VISIBLE);
            }
            setViewSize(mThumbIv, mCurrentMedia.getWidth(), mCurrentMedia.getHeight());
            setViewSize(videoView, mCurrentMedia.getWidth(), mCurrentMedia.getHeight());
        } else {
            mPlayer.setVisibility(View.GONE);
            // Items with no duration and an empty path show nothing.
            if (!TextUtils.isEmpty(mCurrentMedia.getPath())) {
                ImageLoader.getInstance().displayImage("file://" + mCurrentMedia.getPath(), mThumbIv, App.getOptions());
            }
        }
        setDoneTv();
    }

    private void setDoneTv() {
        doneTv.setEnabled(true);
        doneTv.setTextColor(Color.parseColor("#ffffff"));
        doneTv.setText("完成");
        // Same over-30-second rule as the bottom bar: 45,000 ms gives 45, which disables the
        // button and dims its text to half-transparent white; the label stays the same.
        if (mMedia.get(mCurrentPosition).getDuration() > 0 && mMedia.get(mCurrentPosition).getDuration() / 1000 > 30) {
            doneTv.setEnabled(false);
            doneTv.setTextColor(Color.parseColor("#7fffffff"));
            doneTv.setText("完成");
        }
    }

    private void startCreatePost() {
        Intent intent = new Intent(mContext, CreatePostActivity.class);
        // Sends a one-item list; after a merge, mCurrentMedia's path already points at the new
        // mp4.
        ArrayList<LocalMedia> resultList = new ArrayList<>();
        resultList.add(mCurrentMedia);
        int post_type = 2;
        intent.putExtra("Select_Image_List", resultList);
        intent.putExtra("Post_Type", post_type);
        if (mSongInfo != null)
            intent.putExtra("video_sound", mSongInfo);
        mContext.startActivity(intent);
        // Finishing removes this screen, so back from the post screen does not return here.
        finish();
    }

    private void setViewSize(View v, int w, int h) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = width;
        // Width always fills the screen. Landscape media keeps its ratio: on a 1080-pixel-wide
        // screen, 1920x1080 gives scal 1.78 and height 1080 / 1.78 = 607. Portrait media stretches
        // to the full screen height, and square or zero-sized media becomes a width-by-width
        // square.
        if (w != 0 && h != 0 && w != h) {
            if (w > h) {
                float scal = w * 1.0f / width;
                params.width = width;
                params.height = (int) (h / scal);
            } else {
                params.width = width;
                params.height = height;
            }
        } else {
            params.width = width;
            params.height = width;
        }
        v.setLayoutParams(params);
    }

    private void getVideoSecond(String path) {
        // Durations over 30,000 ms are capped at 30 seconds without opening the file; shorter ones
        // are read from the file's metadata, e.g. "12500" gives 12. If the file is missing,
        // mVideoTime stays 0.
        if (mCurrentMedia.getDuration() > 30000) {
            mVideoTime = 30;
        } else {
            File file = new File(path);
            if (file.exists()) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata duration is a millisecond string; a still image has none and keeps 0.
                if (time != null)
                    mVideoTime = Integer.valueOf(time) / 1000;
            }
        }
    }

    private void delete(String file_path) {
        File file = new File(file_path);
        // Skips paths that are missing or are directories; the delete result is ignored.
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }
    /******************************* Video Composite **********************************/

    /** 让视频去声音 */
    private void noSoundVideo() {
        // Output goes to mNoSoundVideoUrl, which the merge and, with a song chosen, the trimmer
        // use as the clip.
        String[] commands = FFmpegCommands.extractVideo(mCurrentMedia.getPath(), mNoSoundVideoUrl);
        FFmpegRun.execute(commands, new FFmpegRun.FFmpegRunListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(int result) {
                Log.e(TAG, "extractVideo ffmpeg end...");
            }
        });
    }

    /**
     * 裁剪音乐
     */
    private void cutIntoMusic() {
        // Passes mVideoTime so the cut matches the clip length, at most 30 seconds.
        String[] commons = FFmpegCommands.cutIntoMusic(mSongInfo.getAudio_url(), mVideoTime, mCutMusic);
        FFmpegRun.execute(commons, new FFmpegRun.FFmpegRunListener() {
            @Override
            public void onStart() {
                Log.e(TAG, "videoAndAudio cutIntoMusic start...");
            }

            @Override
            public void onEnd(int result) {
                Log.e(TAG, "videoAndAudio cutIntoMusic end... ");
            }
        });
        // Queued right behind the cut (FFmpegRun runs commands one after another), so a merge
        // queued later runs after both; the cut's result code is not checked.
        mp3ToAcc(mCutMusic);
    }

    /**
     * mp3 转   acc
     *
     * @param musicUrl
     */
    private void mp3ToAcc(String musicUrl) {
        // Output goes to mBgMusic, the music file that the merge and the trimmer read.
        String[] commands = FFmpegCommands.mp3ToAcc(musicUrl, mBgMusic);
        FFmpegRun.execute(commands, new FFmpegRun.FFmpegRunListener() {
            @Override
            public void onStart() {
                Log.e(TAG, "videoAndAudio composeAudioAndMusic start...");
            }

            @Override
            public void onEnd(int result) {
                Log.e(TAG, "videoAndAudio ffmpeg composeAudioAndMusic end...");
            }
        });
    }

    /**
     * 合成无声视频和背景音乐
     */
    private void composeMusicAndAudio() {
        LoadDialog.show(mContext);
        // The preview song is only paused here; stopMediaPlayer in onPause or onCompletion
        // releases it later.
        if (mMusicPlayer != null) {
            mMusicPlayer.pause();
        }
        /** 合成 mp4 **/
        final String videoAudioPath = mTargetPath + "/video_" + System.currentTimeMillis() + ".mp4";
        final String[] common = FFmpegCommands.composeVideo(mNoSoundVideoUrl, mBgMusic, videoAudioPath, mVideoTime);
        FFmpegRun.execute(common, new FFmpegRun.FFmpegRunListener() {
            @Override
            public void onStart() {
                Log.e(TAG, "composeAudioAndMusic ffmpeg start1...");
            }

            @Override
            public void onEnd(int result) {
                Log.e(TAG, "composeAudioAndMusic ffmpeg end1...");
                LoadDialog.dismiss(mContext);
                // Any nonzero result counts as failure: the user stays here with the song still
                // chosen and can tap done again.
                if (result != 0) {
                    NToast.shortToast(mContext, "合成失败");
                    return;
                }
                // Repoints the item at the merged file so startCreatePost sends it instead of the
                // original.
                mCurrentMedia.setPath(videoAudioPath);
                startCreatePost();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both players when leaving; onResume restores the thumbnail and play button so the
        // video can be started again.
        stopMediaPlayer();
        videoView.stopPlayback();

    }

    @Override
    public void onResume() {
        super.onResume();
        mThumbIv.animate().alpha(1).start();
        mPlayer.animate().alpha(1).start();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCloseReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker reports success with result code 1, not RESULT_OK; other codes leave the
        // earlier song in place.
        if (requestCode == SELECTMUSIC && resultCode == 1) {
            try {
                // Old music files are removed first, so the previous song's files are not picked
                // up by a later merge if the new cut fails.
                delete(mCutMusic);
                delete(mBgMusic);
                // A null data intent throws here, after the deletions, and the catch below
                // swallows it.
                mSongInfo = (MusicData) data.getSerializableExtra("SONG_INFO");
                // A song without a name is still stored but not cut, so mBgMusic stays deleted.
                if (mSongInfo != null && mSongInfo.getSong_name() != null) {
                    selectMusic.setText(mSongInfo.getSong_name());
                    // Queues the cut, then conversion, into mBgMusic; a merge asked for meanwhile
                    // is queued behind them.
                    cutIntoMusic();
                }
            } catch (Exception e) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
