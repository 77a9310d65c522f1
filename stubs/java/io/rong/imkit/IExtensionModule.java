/*
 * Stand-in for the IM SDK (io.rong.*): what the app registers with
 * RongExtensionManager.getInstance().registerExtensionModule(...) to put plugins on the
 * conversation screen: the plugins for one conversation type.
 */
package io.rong.imkit;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.List;

public interface IExtensionModule {
    List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType);
}
