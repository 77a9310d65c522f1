/*
 * Previews a just-recorded video and can lay a chosen music track under it before returning it to
 * the caller. onCreate starts looping playback and queues an ffmpeg run that writes a silent copy,
 * noSoundVideo.mp4, into the FileUtils storage folder. Picking a song in MergeMusicActivity does
 * two things: it starts looped preview playback in mMusicPlayer, and it queues cutting the track
 * to mVideoTime and converting it to audioMusic.aac. Confirming then merges those two files and
 * returns the result; confirming without music returns the original path. Cancel and back delete
 * the original recording file.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.valnotor.machat.R;
import com.valnotor.machat.ffmpeg.FFmpegCommands;
import com.valnotor.machat.ffmpeg.FFmpegRun;
import com.valnotor.machat.model.MusicData;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "VideoPreviewActivity";

    private String mTargetPath; // 合成中间文件存放的地方
    private String mVideoUrl; // 原视频路径
    private String mNoSoundVideoUrl; // 提取去除音频的视频路径
    private String mBgMusic; // 剪切并转成aac的背景音乐路径
    private String mMusicUrl; // 选择的音乐路径

    private VideoView mVideoView;

    private TextView mSelectMusic;
    private ImageView mBtnCancel;
    private ImageView mBtnConfirm;
    private FileUtils mFileUtils;
    private MediaPlayer mMusicPlayer; // 播放选择的背景音乐
    /**
     * Video length in whole seconds, set from the player's info events; it stays 0 until the first
     * such event.
     */
    private int mVideoTime; //视频播放的时长

    private int width;
    private int height;

    /**
     * Request code for MergeMusicActivity; onActivityResult acts only on this code together with
     * result code 1.
     */
    private static final int SELECTMUSIC = 3; //选择音乐
    /**
     * The chosen song, returned as "video_sound"; null when none was picked.
     */
    private MusicData mSongInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setHeadVisibility(View.GONE);
        setContentView(R.layout.activity_video_preview);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;

        mVideoUrl = getIntent().getStringExtra("path");
        mFileUtils = new FileUtils(this);
        mTargetPath = mFileUtils.getStorageDirectory();
        mNoSoundVideoUrl = mTargetPath + "/noSoundVideo.mp4";
        mBgMusic = mTargetPath + "/audioMusic.aac";
        initView();
        playVideo();
        // The silent copy is made once at start, whether or not music is chosen later.
        extractVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Video and preview music pause and resume together with the screen.
        mVideoView.pause();
        if (mMusicPlayer != null) {
            mMusicPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoView.start();
        if (mMusicPlayer != null) {
            mMusicPlayer.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                closeActivity();
                break;
            case R.id.btn_confirm:
                confirmVideo();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent makes the extra lookup throw; the empty catch swallows it, leaving the
        // previous selection in place.
        if (requestCode == SELECTMUSIC && resultCode == 1) {
            try {
                mSongInfo = (MusicData) data.getSerializableExtra("SONG_INFO");
                if (mSongInfo != null && mSongInfo.getSong_name() != null) {
                    mSelectMusic.setText(mSongInfo.getSong_name());
                    mMusicUrl = mSongInfo.getAudio_url();
                    // The preview plays the raw track at once; the cut and the conversion run
                    // separately and only feed the merge.
                    playMergeMusic();
                    cutIntoMusic();
                }
            } catch (Exception ignored) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back deletes the original recording before the default key handling runs.
            closeActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeActivity() {
        deleteFile();
        finish();
    }

    /**
     * Deletes the file at mVideoUrl, which is the recording passed in; a toast reports either a
     * failed delete or a missing file.
     */
    private void deleteFile() {
        File file = new File(mVideoUrl);
        if (file.exists() && file.isFile()) {
            if (!file.delete()) {
                NToast.shortToast(mContext, "删除文件失败");
            }
        } else {
            NToast.shortToast(mContext, "删除文件失败:" + mVideoUrl + "不存在！");
        }
    }

    private void initView() {
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mSelectMusic = (TextView) findViewById(R.id.music_name);
        mBtnCancel = (ImageView) findViewById(R.id.btn_cancel);
        mBtnConfirm = (ImageView) findViewById(R.id.btn_confirm);
        LinearLayout selectMusic = (LinearLayout) findViewById(R.id.select_music);
        selectMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MergeMusicActivity.class);
                startActivityForResult(intent , SELECTMUSIC);
            }
        });
        mSelectMusic.setSelected(true);
        mBtnCancel.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
    }

    private void playVideo() {
        mVideoView.setVideoPath(mVideoUrl);
        mVideoView.start();
        // Restarting at completion makes the preview loop.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mVideoView.start();
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Runs on every info event, so size and duration are refreshed each time.
                        // Duration is rounded with rint, which sends ties to the even neighbour:
                        // 12400 ms gives 12, and 12500 ms also gives 12.
                        updateVideoViewSize(mp.getVideoWidth(), mp.getVideoHeight());
                        mVideoTime = (int) Math.rint(mp.getDuration() / 1000.0);
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Only landscape video changes the layout, using height = videoHeight / videoWidth × screen
     * width. For example, 1280×720 on a 1080-wide screen gives 607. Other shapes keep the layout's
     * own size.
     */
    private void updateVideoViewSize(float videoWidth, float videoHeight) {
        if (videoWidth > videoHeight) {
            ViewGroup.LayoutParams videoViewParam;
            videoViewParam = mVideoView.getLayoutParams();
            videoViewParam.height = (int) (videoHeight / videoWidth * width);
            mVideoView.setLayoutParams(videoViewParam);
        }
    }


    /**
     * Merges the silent video with the converted music into a timestamped file, then returns that
     * file to the caller; a failed merge only shows a toast.
     */
    private void composeMusicAndAudio() {
        LoadDialog.show(mContext);
        if (mMusicPlayer != null) {
            mMusicPlayer.pause();
        }
        // Timestamped so each merge writes a new file instead of overwriting an earlier result.
        final String videoAudioPath = mTargetPath + "/video_" + System.currentTimeMillis() + ".mp4";
        // The inputs are the silent copy from extractVideo and the AAC track from cutIntoMusic,
        // together with mVideoTime.
        String[] common = FFmpegCommands.composeVideo(mNoSoundVideoUrl, mBgMusic, videoAudioPath, mVideoTime);
        FFmpegRun.execute(common, new FFmpegRun.FFmpegRunListener() {
            @Override
            public void onStart() {
                Log.e(TAG, "composeAudioAndMusic ffmpeg start1...");
            }

            @Override
            public void onEnd(int result) {
                Log.e(TAG, "composeAudioAndMusic ffmpeg end1...");
                LoadDialog.dismiss(mContext);
                if (result != 0) {
                    NToast.shortToast(mContext, "合成失败");
                    return;
                }
                // Swapping the path makes backActivity return the merged file instead of the
                // recording.
                mVideoUrl = videoAudioPath;
                backActivity();
            }
        });
    }

    /**
     * Converts musicUrl into the fixed mBgMusic file that the merge reads; the exit code is not
     * checked here.
     */
    private void mp3ToAcc(String musicUrl) {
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
     * Writes the audio-free copy of the recording to mNoSoundVideoUrl; the exit code is not
     * checked.
     */
    private void extractVideo() {
        String[] commands = FFmpegCommands.extractVideo(mVideoUrl, mNoSoundVideoUrl);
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
     * Cuts the chosen track to the video duration, then converts it to AAC as mBgMusic; both are
     * queued at once (FFmpegRun runs commands one after another), so a merge queued later runs
     * after both, and an earlier run's files are removed first so a failed step leaves no stale
     * track.
     */
    private void cutIntoMusic() {
        final String cutMusic = mTargetPath + "/cutMusic.mp3";
        new File(cutMusic).delete();
        new File(mBgMusic).delete();
        String[] commons = FFmpegCommands.cutIntoMusic(mMusicUrl, mVideoTime, cutMusic);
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
        mp3ToAcc(cutMusic);
    }

    private void confirmVideo() {
        // mMusicUrl is set only after a song is picked, so without one the recording is returned
        // unchanged.
        if (mMusicUrl != null) {
            composeMusicAndAudio();
        } else {
            backActivity();
        }
    }

    /**
     * Result code 1 carries the path, the duration in seconds and the song; the song is null when
     * no music was chosen.
     */
    private void backActivity() {
        Intent intent = new Intent();
        intent.putExtra("path", mVideoUrl);
        intent.putExtra("video_duration", mVideoTime);
        intent.putExtra("video_sound", mSongInfo);
        setResult(1, intent);
        finish();
    }

    private void playMergeMusic() {
        // Any earlier preview player is stopped and released before a new one replaces it.
        stopMediaPlayer();
        mMusicPlayer = new MediaPlayer();
        try {
            mMusicPlayer.setDataSource(mMusicUrl);
            mMusicPlayer.setLooping(true);
            mMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            // Prepares asynchronously; the prepared listener then starts looped playback.
            mMusicPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopMediaPlayer() {
        try {
            if (mMusicPlayer != null) {
                // Nulling the field lets onPause and onResume skip the released player.
                mMusicPlayer.stop();
                mMusicPlayer.release();
                mMusicPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
