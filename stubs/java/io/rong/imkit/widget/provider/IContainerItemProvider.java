/*
 * Stand-in for the IM SDK (io.rong.*): the view provider of a row. MessageProvider<T> is what the
 * app subclasses to show its own message types: the conversation screen calls newView (with the
 * screen's Activity as context) before bindView and the clicks, and the list uses
 * getContentSummary; register one with RongIM.registerMessageTemplate (its @ProviderTag names T).
 */
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.MessageContent;

public interface IContainerItemProvider<T> {

    /** A new row view (may be null: the screen then shows the summary as text). */
    View newView(Context context, ViewGroup group);

    abstract class MessageProvider<T extends MessageContent> implements IContainerItemProvider<T> {

        public abstract void bindView(View v, int position, T content, UIMessage message);

        /** Text for the conversation list; may be null. */
        public abstract Spannable getContentSummary(T data);

        public abstract void onItemClick(View view, int position, T content, UIMessage message);

        public abstract void onItemLongClick(View view, int position, T content, UIMessage message);
    }
}
