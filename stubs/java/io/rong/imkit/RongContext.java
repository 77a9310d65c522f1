/*
 * Stand-in for the IM SDK (io.rong.*): the kit's context (the application context, set up by
 * RongIM.init), usable for Toasts and resources. It also keeps the registered message providers
 * (by the @ProviderTag messageContent class) and gives the text summary of a message: the
 * provider's getContentSummary, or a plain text for the built-in types.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.MessageContent;
import io.rong.message.CommandNotificationMessage;
import io.rong.message.ContactNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RongContext extends ContextWrapper {
    private static RongContext instance;

    private final Map<Class<? extends MessageContent>, IContainerItemProvider.MessageProvider<?>> providers =
            new LinkedHashMap<>();

    private RongContext(Context base) {
        super(base);
    }

    /** Wraps the application context (again if the application changed, as between test runs). */
    static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        app = app == null ? context : app;
        if (instance == null || instance.getBaseContext() != app) {
            instance = new RongContext(app);
        }
    }

    /** The kit's context; null before RongIM.init. */
    public static RongContext getInstance() {
        return instance;
    }

    synchronized void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> provider) {
        ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(provider.getClass().getName() + " has no @ProviderTag");
        }
        providers.put(tag.messageContent(), provider);
    }

    /** The provider registered for that message type, or null. */
    public synchronized IContainerItemProvider.MessageProvider<?> getMessageTemplate(Class<? extends MessageContent> type) {
        return providers.get(type);
    }

    public synchronized List<IContainerItemProvider.MessageProvider<?>> getMessageTemplates() {
        return new ArrayList<IContainerItemProvider.MessageProvider<?>>(providers.values());
    }

    /** The @ProviderTag of the provider registered for the content's type, or null. */
    public ProviderTag getProviderTag(MessageContent content) {
        IContainerItemProvider.MessageProvider<?> provider = getMessageTemplate(content.getClass());
        return provider == null ? null : provider.getClass().getAnnotation(ProviderTag.class);
    }

    public boolean showSummaryWithName(MessageContent content) {
        ProviderTag tag = getProviderTag(content);
        return tag == null || tag.showSummaryWithName();
    }

    /** Text for a message in lists: the provider's summary (may be null), else the built-in text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CharSequence getContentSummary(MessageContent content) {
        if (content == null) {
            return null;
        }
        IContainerItemProvider.MessageProvider provider = getMessageTemplate(content.getClass());
        if (provider != null) {
            return provider.getContentSummary(content);
        }
        if (content instanceof TextMessage) {
            return ((TextMessage) content).getContent();
        }
        if (content instanceof InformationNotificationMessage) {
            return ((InformationNotificationMessage) content).getMessage();
        }
        if (content instanceof ContactNotificationMessage) {
            return ((ContactNotificationMessage) content).getMessage();
        }
        if (content instanceof CommandNotificationMessage) {
            return ((CommandNotificationMessage) content).getName();
        }
        if (content instanceof RichContentMessage) {
            String title = ((RichContentMessage) content).getTitle();
            return "[图文] " + (TextUtils.isEmpty(title) ? "" : title);
        }
        if (content instanceof SightMessage) {
            return "[小视频]";
        }
        if (content instanceof ImageMessage) {
            return "[图片]";
        }
        return "";
    }
}
