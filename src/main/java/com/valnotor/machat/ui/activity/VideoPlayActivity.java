/*
 * Shows one post video full screen. A cover frame and a spinner appear while the VideoView loads
 * the stream; the frame fades out once rendering starts, and playback loops on completion. A long
 * press on the close area offers two actions: saving the video, done by an AsyncTask that
 * downloads it whole into a DCIM folder and reports back on the main thread through
 * imageSaveListener, or forwarding it as a SightMessage to AboutChatList. width and height hold
 * the screen size read in onCreate, which setViewSize needs before any sizing happens; mVideo and
 * video_frame come from the intent extra "show_video" in initView.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.valnotor.machat.App;
import com.valnotor.machat.R;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.LoadDialog;
import com.valnotor.machat.utils.PhotoUtils;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoPlayActivity extends BaseActivity {

    private VideoView videoView;
    private ImageView bgImage;
    private ProgressBar loading;
    /**
     * Screen size in pixels, read in onCreate; setViewSize scales every view against these values.
     */
    private int width;
    private int height;
    private PostListItemBean.VideoBean mVideo;
    /**
     * First frame of the video, used as the cover image, as the basis for sizing and as the
     * thumbnail when forwarding.
     */
    private PostListItemBean.PictureInfoBean video_frame;
    /**
     * Created with the activity on the main thread, so anything posted to it runs where dialogs
     * and toasts may be touched.
     */
    private Handler mHandler = new Handler();
    private ShowPhotoActivity.ImageSaveListener imageSaveListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content view is set, so this step
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setContentView(R.layout.video_play);
        setHeadVisibility(View.GONE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        // Receives the save result: it dismisses the dialog shown when saving was chosen, then
        // shows a success toast for a non-null path or a failure toast for null.
        imageSaveListener = new ShowPhotoActivity.ImageSaveListener() {
            @Override
            public void ImageSave(String path) {
                LoadDialog.dismiss(mContext);
                if (path != null)
                    NToast.shortToast(mContext, "已保存到系统相册");
                else
                    NToast.shortToast(mContext, "保存失败");
            }
        };
        initView();
    }

    private void initView() {
        videoView = (VideoView) findViewById(R.id.VideoView);
        bgImage = (ImageView) findViewById(R.id.bg_imageview);
        loading = (ProgressBar) findViewById(R.id.loading_progress_bar);

        RelativeLayout closeView = (RelativeLayout) findViewById(R.id.closeView);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayActivity.this.finish();
            }
        });

        // A long press on the close area offers saving or forwarding the video; returning true
        // consumes it, so lifting the finger does not also click (and close).
        closeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String[] items = new String[]{getString(R.string.rc_save_picture), getString(R.string.send_to_friend)};
                OptionsPopupDialog.newInstance(VideoPlayActivity.this.mContext, items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        switch (which) {
                            case 0:// 保存视频到本地
                                LoadDialog.show(mContext);
                                new VideoPlayActivity.SaveVideoTask(imageSaveListener).execute();
                                break;
                            case 1:// 发送给朋友
                                toFrendMessage();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
                return true;
            }
        });

        // Without this extra nothing is loaded, and the screen shows only the toast.
        mVideo = (PostListItemBean.VideoBean) getIntent().getSerializableExtra("show_video");
        if (mVideo == null) {
            NToast.shortToast(mContext, "视频加载失败");
        } else {
            video_frame = mVideo.getFirst_frame();
            ImageLoader.getInstance().displayImage(video_frame.getUrl(), bgImage, App.getOptions());
            setViewSize(bgImage, video_frame.getWidth(), video_frame.getHeight());
            // Fade the cover in; it stays visible while the stream buffers and the spinner shows.
            bgImage.animate().alpha(1).start();
            loading.setVisibility(View.VISIBLE);
            videoView.requestFocus();
            Uri uri = Uri.parse(mVideo.getUrl());
            videoView.setVideoURI(uri);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // Only the rendering-start event hides the cover and spinner, but the
                            // view is resized on every info event.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                videoView.setBackgroundColor(Color.TRANSPARENT);
                                loading.setVisibility(View.GONE);
                                bgImage.animate().alpha(0).setDuration(200).start();
                            }
                            setViewSize(videoView, video_frame.getWidth(), video_frame.getHeight());
                            return false;
                        }
                    });
                }
            });
            // Restarting at completion makes playback loop.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoView.start();
                }
            });
            setViewSize(videoView, video_frame.getWidth(), video_frame.getHeight());
        }

    }

    /**
     * Fits v to the screen width using the frame's w×h. A square or unknown size becomes a
     * width-by-width square, landscape keeps its ratio, and portrait fills the whole screen.
     * Example: screen width 1080 and a 1920×1080 frame give scal 1920/1080 ≈ 1.78 and a height of
     * 1080/1.78, truncated to 607.
     */
    private void setViewSize(View v, int w, int h) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (w == 0 || h == 0 || w == h) {
            params.width = width;
            params.height = width;
        } else if (w > h) {
            float scal = w * 1.0f / width;
            params.width = width;
            params.height = (int) (h / scal);
        }
        else {
            float scal = h * 1.0f / width;
            params.width = width;
            params.height = height;
        }
        v.setLayoutParams(params);
    }

    //发送给朋友
    private void toFrendMessage(){
        Intent intent = new Intent(mContext, AboutChatList.class);
        File thumbFile;
        // Addresses starting with "http" are looked up in the image loader's disk cache; any other
        // value is treated as a local file path.
        if (video_frame.getUrl().startsWith("http") || video_frame.getUrl().startsWith("https")) {
            thumbFile = ImageLoader.getInstance().getDiskCache().get(video_frame.getUrl());
        } else {
            thumbFile = new File(video_frame.getUrl());
        }
        // A frame not yet in the disk cache is sent by its own address.
        Uri thumbUri = thumbFile != null ? Uri.parse("file://" + thumbFile.toString()) : Uri.parse(video_frame.getUrl());
        SightMessage sightMessage = new SightMessage();
        sightMessage.setThumbUri(thumbUri);
        sightMessage.setMediaUrl(Uri.parse(mVideo.getUrl()));
        sightMessage.setDuration(mVideo.getSecond());
        // A timestamped name keeps each forwarded copy distinct.
        sightMessage.setName("video_" + System.currentTimeMillis() + ".mp4");

        Message message = new Message();
        message.setConversationType(Conversation.ConversationType.PRIVATE);
        message.setContent(sightMessage);

        // The message is handed to AboutChatList as an extra; nothing is sent from this activity
        // itself.
        intent.putExtra("Message", message);
        mContext.startActivity(intent);
    }

    @Override
    protected void onRestart() {
        // onStop released playback, so the views and the video URI are set up again, and the video
        // restarts from the beginning.
        initView();
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // Releases the player whenever the screen is hidden; onRestart rebuilds it.
        videoView.stopPlayback();
        super.onStop();
    }

    /**
     * Downloads mVideo off the main thread. The String parameters are not read; the URL comes from
     * mVideo.
     */
    private class SaveVideoTask extends AsyncTask<String, Void, Void> {

        private ShowPhotoActivity.ImageSaveListener mListener;

        public SaveVideoTask(ShowPhotoActivity.ImageSaveListener listener) {
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... saveUrl) {
            try {
                saveVideo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Reads the whole response into memory with readInputStream, writes it to a new
         * timestamped file under DCIM/maChat, and asks the media scanner to index that file. Any
         * exception reports a null path, including the one new File throws when getVideoPath
         * returns null.
         */
        private void saveVideo() {
            try {

                URL url = new URL(mVideo.getUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The connect timeout is five seconds; no read timeout is set here.
                conn.setConnectTimeout(5 * 1000);
                InputStream inStream = conn.getInputStream();

                byte[] data = readInputStream(inStream);

                String videoString = getVideoPath();
                File videoFile = new File(videoString);
                FileOutputStream outStream = new FileOutputStream(videoFile);
                outStream.write(data);
                outStream.close();
                if (!TextUtils.isEmpty(videoString))
                    PhotoUtils.ScanFileAsync(mContext, videoString);
                saveResult(videoString);

            } catch (Exception e) {
                saveResult(null);
            }
        }

        /**
         * The listener touches dialogs and toasts, so the call is posted to mHandler rather than
         * run on the worker thread.
         */
        private void saveResult(final String path) {
            if (mListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.ImageSave(path);
                    }
                });
            }
        }
    }

    /**
     * Builds DCIM/maChat/video_<millis>.mp4, creating the folder if it is missing, or returns null
     * when the folder cannot be created.
     */
    private String getVideoPath() throws IOException {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "maChat");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String videoFileName = "video_" + System.currentTimeMillis() + ".mp4";
        return mediaStorageDir + File.separator + videoFileName;
    }


    /*
    * 从输入流中读取全部字节，读完后关闭输入流
    */
    public static byte[] readInputStream(InputStream inStream) throws Exception {
        // Copies in 1024-byte chunks until read returns -1, so the entire stream ends up in one
        // array in memory; both streams are closed on a normal return.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();

    }
}
