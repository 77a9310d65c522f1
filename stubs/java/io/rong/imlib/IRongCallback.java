/*
 * Stand-in for the IM SDK (io.rong.*): callback types of the directional send and of the media
 * download, answered on the main thread by RongIM.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {

    interface ISendMessageCallback {
        /** The message has been stored locally and is about to go out. */
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }

    interface IDownloadMediaMessageCallback {
        /** The message whose media content now has its local path set. */
        void onSuccess(Message message);

        void onProgress(Message message, int progress);

        void onError(Message message, RongIMClient.ErrorCode code);

        void onCanceled(Message message);
    }
}
