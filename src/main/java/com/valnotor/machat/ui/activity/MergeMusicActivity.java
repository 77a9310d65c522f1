/*
 * Lets the user preview and choose a song from a list fetched from the server. The list is
 * requested once in onCreate with MERGER_MUSIC and appended to mData, which MergeMusicAdapter
 * displays; the adapter reports taps through ListerInterface. play streams the tapped song on a
 * single looping MediaPlayer, and used returns that song to the caller. The player is released in
 * onPause and onDestroy.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ListView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.MusicData;
import com.valnotor.machat.server.network.http.HttpException;
import com.valnotor.machat.server.response.MergeMusicResponse;
import com.valnotor.machat.server.utils.CommonUtils;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.ui.adapter.MergeMusicAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 合拍音乐选择界面
 */
public class MergeMusicActivity extends BaseActivity {

    private List<MusicData> mData;
    private ListView mListView;
    private MergeMusicAdapter mAdapter;

    private MediaPlayer mMediaPlayer;
    /**
     * Index of the song loaded into the player, or -1 when none is loaded; playMusic ignores a tap
     * on the same index.
     */
    private int mPosition = -1;
    /**
     * Serves as both the request code and the result code sent back to the caller.
     */
    private static final int MERGER_MUSIC = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_music);
        setTitle("选择音乐");

        mData = new ArrayList<>();

        setupRecycler();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mMediaPlayer) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player when the screen is hidden and resets mPosition, so the same song can
        // start again on return; onDestroy then finds the player already null.
        if (null != mMediaPlayer) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPosition = -1;
        }
    }

    protected void setupRecycler() {
        mAdapter = new MergeMusicAdapter(this, mData);
        mAdapter.setListerInterface(listerInterface);
        mListView = (ListView) findViewById(R.id.music_list);
        mListView.setAdapter(mAdapter);
    }

    private void initData() {
        LoadDialog.show(mContext);
        request(MERGER_MUSIC, true);
    }

    /**
     * Callbacks the adapter invokes with a row position into mData.
     */
    private ListerInterface listerInterface = new ListerInterface() {
        @Override
        public void play(int position) {
            // Clears every play flag, then sets it on entries whose song id equals (==) the tapped
            // entry's, so the adapter redraws with only those marked.
            for (MusicData m : mData) {
                m.setPlay(false);
                if (m.getSong_id() == mData.get(position).getSong_id()) {
                    m.setPlay(true);
                }
            }

            mAdapter.notifyDataSetChanged();
            playMusic(position);
        }

        @Override
        public void used(int position) {
            Intent intent = new Intent();
            // The chosen MusicData goes back under "SONG_INFO" with result code MERGER_MUSIC.
            intent.putExtra("SONG_INFO", mData.get(position));
            MergeMusicActivity.this.setResult(MERGER_MUSIC, intent);
            MergeMusicActivity.this.finish();
        }
    };


    private void playMusic(int position) {
        // A repeat tap on the loaded position does nothing, so the song keeps playing instead of
        // restarting. An existing player is reset first, because setDataSource needs a player in
        // its idle state.
        if (mPosition != position) {
            mPosition = position;
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else {
                mMediaPlayer.reset();
            }
            try {
                mMediaPlayer.setDataSource(mData.get(position).getAudio_url());
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mMediaPlayer.start();
                    }
                });
                mMediaPlayer.setLooping(true);
                // Preparation runs asynchronously and playback starts in onPrepared; if
                // setDataSource throws, the trace is printed and nothing plays.
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case MERGER_MUSIC:
                return action.mergeMusic();
        }
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // The dialog is dismissed only for a non-null result, and songs are appended only on code
        // 0 with a non-null list.
        if (result != null) {
            LoadDialog.dismiss(mContext);
            switch (requestCode) {
                case MERGER_MUSIC:
                    MergeMusicResponse musicResponse = (MergeMusicResponse) result;
                    if (musicResponse.getCode() == 0 && musicResponse.data.getSongs() != null) {
                        mData.addAll(musicResponse.data.getSongs());
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Both branches dismiss the dialog and show the network message for MERGER_MUSIC.
        if (!CommonUtils.isNetworkConnected(mContext)) {
            LoadDialog.dismiss(mContext);
            NToast.shortToast(mContext, getString(R.string.network_not_available));
        } else {
            switch (requestCode) {
                case MERGER_MUSIC:
                    LoadDialog.dismiss(mContext);
                    NToast.shortToast(mContext, getString(R.string.network_not_available));
                    break;
            }
        }
    }

    public interface ListerInterface {
        void play(int position);

        void used(int position);
    }
}
