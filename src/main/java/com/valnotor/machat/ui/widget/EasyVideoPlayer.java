package com.valnotor.machat.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 视频播放器：TextureView + MediaPlayer，带播放/暂停、关闭和视频列表按钮；
 * 每个事件都通知 EasyVideoCallback。点画面显示/隐藏按钮，长按画面回调 onLongClick。
 */
public class EasyVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private TextureView mTextureView;
    private Surface mSurface;
    private View mControls;
    private TextView mPlayPause;

    private MediaPlayer mPlayer;
    private Uri mSource;
    private EasyVideoCallback mCallback;
    private boolean mPrepared;
    private boolean mStartWhenPrepared;
    private int mVideoWidth;
    private int mVideoHeight;

    public EasyVideoPlayer(Context context) {
        this(context, null);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        FrameLayout controls = new FrameLayout(context);
        mControls = controls;
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView close = button(context, "关闭");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onClose();
                }
            }
        });
        controls.addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        TextView list = button(context, "视频列表");
        list.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onSightListRequest();
                }
            }
        });
        controls.addView(list, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        mPlayPause = button(context, "播放");
        mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        });
        controls.addView(mPlayPause, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mControls.setVisibility(mControls.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mCallback != null) {
                    mCallback.onLongClick();
                }
                return true;
            }
        });
    }

    private TextView button(Context context, String text) {
        TextView tv = new TextView(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        tv.setPadding(pad, pad, pad, pad);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setText(text);
        return tv;
    }

    public void setCallback(EasyVideoCallback callback) {
        mCallback = callback;
    }

    /** Sets the video and starts preparing it; onPrepared follows. */
    public void setSource(Uri source) {
        release();
        mSource = source;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        if (mSurface != null) {
            mPlayer.setSurface(mSurface);
        }
        if (mCallback != null) {
            mCallback.onPreparing(this);
        }
        try {
            mPlayer.setDataSource(getContext(), source);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onError(this, e);
            }
        }
    }

    /** Plays; before the video is prepared, playing begins once it is. */
    public void start() {
        if (mPlayer == null) {
            return;
        }
        if (!mPrepared) {
            mStartWhenPrepared = true;
            return;
        }
        mPlayer.start();
        mPlayPause.setText("暂停");
        if (mCallback != null) {
            mCallback.onStarted(this);
        }
    }

    public void pause() {
        mStartWhenPrepared = false;
        if (mPlayer == null || !mPrepared || !mPlayer.isPlaying()) {
            return;
        }
        mPlayer.pause();
        mPlayPause.setText("播放");
        if (mCallback != null) {
            mCallback.onPaused(this);
        }
    }

    public void release() {
        mPrepared = false;
        mStartWhenPrepared = false;
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (Exception ignored) {
            }
            mPlayer = null;
        }
        mPlayPause.setText("播放");
    }

    public boolean isPlaying() {
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    // MediaPlayer events

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        if (mCallback != null) {
            mCallback.onPrepared(this);
        }
        if (mStartWhenPrepared) {
            mStartWhenPrepared = false;
            start();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mCallback != null) {
            mCallback.onBuffering(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayPause.setText("播放");
        if (mCallback != null) {
            mCallback.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mPlayPause.setText("播放");
        if (mCallback != null) {
            mCallback.onError(this, new Exception("MediaPlayer error " + what + ", " + extra + ": " + mSource));
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        fitVideo(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitVideo(w, h);
    }

    /** Scales the video view to fit the player, keeping the video's aspect ratio. */
    private void fitVideo(int viewWidth, int viewHeight) {
        if (mVideoWidth <= 0 || mVideoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int width = viewWidth;
        int height = (int) ((long) viewWidth * mVideoHeight / mVideoWidth);
        if (height > viewHeight) {
            height = viewHeight;
            width = (int) ((long) viewHeight * mVideoWidth / mVideoHeight);
        }
        final LayoutParams lp = new LayoutParams(width, height, Gravity.CENTER);
        post(new Runnable() {
            @Override
            public void run() {
                mTextureView.setLayoutParams(lp);
            }
        });
    }

    // TextureView events

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
