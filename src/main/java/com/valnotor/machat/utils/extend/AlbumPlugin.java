/*
 * Adds an album entry to the chat extension bar. A click remembers the conversation target and
 * opens LocalMediaActivity for a result, passing the conversation type as an int. When the result
 * arrives, each selected item goes out through RongIMClient: a sight message if it has a positive
 * duration, an image message otherwise. The targetId field links the click to the later result, so
 * onActivityResult relies on onClick having run first on the same instance.
 */
package com.valnotor.machat.utils.extend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.valnotor.machat.R;
import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.ui.activity.LocalMediaActivity;

import java.io.File;
import java.util.ArrayList;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;

/**
 * 相册：从本地选择图片和视频（LocalMediaActivity），图片发图片消息，视频发小视频消息
 */
public class AlbumPlugin implements IPluginModule {

    /**
     * Matched in onActivityResult so results for other requests are ignored.
     */
    private static final int REQUEST_MEDIA = 23;
    /**
     * Set on each click and read when the result comes back.
     */
    private String targetId;

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.ph_img);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string._s_album);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        targetId = extension.getTargetId();
        Intent intent = new Intent(currentFragment.getActivity(), LocalMediaActivity.class);
        intent.putExtra("conversationType", extension.getConversationType().getValue());
        currentFragment.startActivityForResult(intent, REQUEST_MEDIA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_MEDIA || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The type makes a round trip through the activity; if the extra is missing, value 1 is
        // used.
        Conversation.ConversationType type = Conversation.ConversationType.setValue(data.getIntExtra("conversationType", 1));
        boolean sendOrigin = data.getBooleanExtra("sendOrigin", false);
        ArrayList<LocalMedia> medias = data.getParcelableArrayListExtra("chat_video_and_picture");
        for (LocalMedia media : medias) {
            Uri uri = Uri.fromFile(new File(media.getPath()));
            MessageContent content;
            // A positive duration is the only sign that an item is a video.
            if (media.getDuration() > 0) {
                // 时长毫秒转秒
                SightMessage sight = new SightMessage();
                sight.setMediaUrl(uri);
                // Truncates, e.g. 15300 ms becomes 15 s.
                sight.setDuration((int) (media.getDuration() / 1000));
                sight.setName(uri.getLastPathSegment());
                content = sight;
            } else {
                // The same file Uri serves as both thumbnail and local image, and the sendOrigin
                // flag from the activity is passed straight through.
                content = ImageMessage.obtain(uri, uri, sendOrigin);
            }
            // Items are sent one by one in selection order; the null arguments mean no push text,
            // no push data and no send callback.
            RongIMClient.getInstance().sendMessage(type, targetId, content, null, null, null);
        }
    }
}
