/*
 * Stand-in for the IM SDK (io.rong.*): the annotation that names a message type (its object name,
 * the key the IM cloud stand-in uses to rebuild a message on the receiving side) and says whether
 * it is stored (ISPERSISTED) and counted as unread (ISCOUNTED).
 */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /** Neither stored nor counted: only delivered as an event. */
    int NONE = 0;
    /** Stored in the conversation. */
    int ISPERSISTED = 1;
    /** Counted as unread (use together with ISPERSISTED). */
    int ISCOUNTED = 2;

    /** The object name that identifies the type, e.g. "app:RedPacket". */
    String value();

    int flag() default ISPERSISTED | ISCOUNTED;
}
