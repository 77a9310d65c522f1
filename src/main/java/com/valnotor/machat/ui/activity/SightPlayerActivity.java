/*
 * Plays a received video message full-screen. If the message's local file already exists, it puts
 * a PlaybackVideoFragment into the container right away. Otherwise it shows the thumbnail with a
 * progress circle, asks the IM client to download the media, and swaps in the player on success or
 * shows a retry reminder on error. Download success callbacks are matched to this message by UId
 * and ignored once the activity is being destroyed. A recall event for the same message id,
 * delivered through EventBus between onCreate and onDestroy, cancels the download and closes the
 * screen.
 */
package com.valnotor.machat.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valnotor.machat.R;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.ui.fragment.PlaybackVideoFragment;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongBaseNoActionbarActivity;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.CircleProgressView;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

import java.io.File;

/**
 * Suppresses deprecation warnings from the platform Fragment and getFragmentManager used below.
 */
@SuppressWarnings("deprecation")
public class SightPlayerActivity extends RongBaseNoActionbarActivity {
    private FrameLayout mContainer;
    private SightMessage mSightMessage;
    private Message mMessage;
    private CircleProgressView mSightDownloadProgress;
    private RelativeLayout mSightDownloadFailedReminder;
    private RelativeLayout rlSightDownload;
    private AsyncImageView mThumbImageView;
    /**
     * Download percentage: starts from the "Progress" extra, follows onProgress and resets to 0 on
     * retry.
     */
    private int mProgress;
    /**
     * Set in onDestroy when the activity is really closing and checked in the download success
     * callback, which can arrive after that; it is separate from the isFinishing() method.
     */
    private boolean isFinishing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window feature and fullscreen flags have to be set before setContentView.
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.rc_activity_sight_player);
        mSightMessage = getIntent().getParcelableExtra("SightMessage");
        mMessage = getIntent().getParcelableExtra("Message");
        mProgress = getIntent().getIntExtra("Progress", 0);
        mContainer = (FrameLayout) findViewById(R.id.container);

        rlSightDownload = (RelativeLayout) findViewById(R.id.rl_sight_download);

        // A file already on disk skips the download views entirely.
        if (isSightDownloaded(mSightMessage)) {
            initSightPlayer();
        } else {
            initDownloadView();
            // A nonzero progress passed in means a download is already running; asking for it
            // again gives this screen its callbacks.
            downloadSight();
        }

        // Registered after mMessage is set, since the recall handler reads it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // isFinishing() tells a real close apart from a recreation such as rotation, where the
        // flag stays false.
        if (isFinishing())
            isFinishing = true;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initDownloadView() {
        rlSightDownload.setVisibility(View.VISIBLE);

        mThumbImageView = (AsyncImageView) findViewById(R.id.rc_sight_thumb);
        // The thumbnail and progress circle stay until the download succeeds; the starting
        // progress comes from the intent.
        mThumbImageView.setResource(mSightMessage.getThumbUri());

        mSightDownloadProgress = (CircleProgressView) findViewById(R.id.rc_sight_download_progress);
        mSightDownloadProgress.setVisibility(View.VISIBLE);
        mSightDownloadProgress.setProgress(mProgress, true);

        findViewById(R.id.rc_sight_download_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * EventBus calls this by its onEventMainThread name on the main thread; only a recall of the
     * message shown here acts.
     */
    public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
        if (event.getMessageId() == mMessage.getMessageId()) {
            RongIM.getInstance().cancelDownloadMediaMessage(mMessage, (RongIMClient.OperationCallback) null);
            NToast.shortToast(this, R.string.rc_sight_message_recalled);
            finish();
        }
    }

    private void downloadSight() {
        RongIM.getInstance().downloadMediaMessage(mMessage, new IRongCallback.IDownloadMediaMessageCallback() {
            @Override
            public void onSuccess(final Message messageSuccess) {
                // Callbacks for other messages are ignored, as is a success after onDestroy marked
                // the activity as closing.
                if (!messageSuccess.getUId().equals(mMessage.getUId()) || isFinishing)
                    return;

                rlSightDownload.setVisibility(View.GONE);
                mThumbImageView.setVisibility(View.GONE);
                mSightDownloadProgress.setVisibility(View.GONE);
                // Both fields are replaced so the player is built from the downloaded message
                // rather than the one passed in.
                mSightMessage = (SightMessage) messageSuccess.getContent();
                mMessage = messageSuccess;
                initSightPlayer();
            }

            @Override
            public void onProgress(Message message, int progress) {
                if (!message.getUId().equals(mMessage.getUId()))
                    return;

                mProgress = progress;
                mSightDownloadProgress.setVisibility(View.VISIBLE);
                mSightDownloadProgress.setProgress(mProgress, true);
            }

            @Override
            public void onError(final Message message, RongIMClient.ErrorCode code) {
                // Only a failure for this message hides the progress and shows the retry reminder.
                if (TextUtils.equals(message.getUId(), mMessage.getUId())) {
                    mSightDownloadProgress.setVisibility(View.GONE);
                    initDownloadFailedReminder();
                }
            }

            @Override
            public void onCanceled(Message message) {
            }
        });
    }

    // 初始化观看视频的View
    private void initSightPlayer() {
        // Skips the fragment when the activity is finishing; commitAllowingStateLoss lets the
        // replace go through even after state was saved, which a late download success can hit.
        if (!isFinishing()) {
            mContainer.setVisibility(View.VISIBLE);
            Fragment frag = PlaybackVideoFragment.newInstance(mMessage, getIntent().getBooleanExtra("fromList", false));
            getFragmentManager().beginTransaction().replace(R.id.container, frag).commitAllowingStateLoss();
        }
    }

    private void initDownloadFailedReminder() {
        mSightDownloadFailedReminder = (RelativeLayout) findViewById(R.id.rc_sight_download_failed_reminder);
        mSightDownloadFailedReminder.setVisibility(View.VISIBLE);
        // Retry hides the reminder, restarts progress from 0 and asks for the download again.
        mSightDownloadFailedReminder.findViewById(R.id.rc_sight_download_failed_iv_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSightDownloadFailedReminder.setVisibility(View.GONE);
                mProgress = 0;
                downloadSight();
            }
        });
    }

    private boolean isSightDownloaded(SightMessage sightMessage) {
        boolean isJimaFileExists = false;
        if (sightMessage.getLocalPath() != null && !TextUtils.isEmpty(sightMessage.getLocalPath().toString())) {
            String sightUrl = sightMessage.getLocalPath().toString();
            if (sightUrl.startsWith("file://")) {
                sightUrl = sightUrl.substring("file://".length());
            }
            File jimaFile = new File(sightUrl);
            isJimaFileExists = jimaFile.exists();
        }
        return isJimaFileExists;
    }

}
