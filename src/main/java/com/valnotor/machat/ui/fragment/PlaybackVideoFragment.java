package com.valnotor.machat.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.widget.EasyVideoCallback;
import com.valnotor.machat.ui.widget.EasyVideoPlayer;

import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

/**
 * 播放已下载到本地的小视频消息（SightPlayerActivity 里）。
 * 关闭和“视频列表”都结束所在页面，回到聊天。
 */
public class PlaybackVideoFragment extends Fragment implements EasyVideoCallback {

    private static final String ARG_MESSAGE = "Message";
    private static final String ARG_FROM_LIST = "fromList";

    private EasyVideoPlayer mPlayer;
    private Message mMessage;

    public static PlaybackVideoFragment newInstance(Message message, boolean fromList) {
        PlaybackVideoFragment fragment = new PlaybackVideoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MESSAGE, message);
        args.putBoolean(ARG_FROM_LIST, fromList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessage = getArguments().getParcelable(ARG_MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPlayer = new EasyVideoPlayer(getActivity());
        mPlayer.setCallback(this);
        SightMessage sightMessage = (SightMessage) mMessage.getContent();
        mPlayer.setSource(sightMessage.getLocalPath());
        return mPlayer;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    @Override
    public void onDestroyView() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
        player.start();
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
        NToast.shortToast(getActivity(), "视频播放失败");
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
    }

    @Override
    public void onClose() {
        getActivity().finish();
    }

    @Override
    public void onLongClick() {
    }

    /** 回到聊天里的视频消息 */
    @Override
    public void onSightListRequest() {
        getActivity().finish();
    }
}
