/*
 * Events a video player reports to its host: state changes pass the player, buffering passes a
 * percent, errors add the exception, and gesture events pass nothing.
 */
package com.valnotor.machat.ui.widget;

public interface EasyVideoCallback {

    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    void onPreparing(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);

    void onCompletion(EasyVideoPlayer player);

    void onClose();

    void onLongClick();

    void onSightListRequest( );
}
