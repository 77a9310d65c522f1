/*
 * Stand-in for the IM SDK (io.rong.*): the annotation on a MessageProvider saying which message
 * type it shows and how the conversation screen and list place it.
 */
package io.rong.imkit.model;

import io.rong.imlib.model.MessageContent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProviderTag {
    Class<? extends MessageContent> messageContent();

    /** Shown as read/unread on sent messages (this stand-in keeps no read receipts, so it shows nothing). */
    boolean showReadState() default false;

    /** In a group's list row the summary starts with the sender's name. */
    boolean showSummaryWithName() default true;

    /** The row shows the sender (name) beside the bubble. */
    boolean showPortrait() default true;

    /** The bubble is centred instead of on the sender's side. */
    boolean centerInHorizontal() default false;
}
