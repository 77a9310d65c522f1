/*
 * Stand-in for the IM SDK (io.rong.*): the conversation screen's content (hosted by
 * ConversationActivity): a title, the messages of one conversation of the connected user, each
 * shown by the provider registered for its type (@ProviderTag messageContent; newView with the
 * Activity, bindView, onItemClick, onItemLongClick) or as text for built-in types, and a
 * RongExtension with a text input that sends a TextMessage and one button per plugin the
 * registered extension modules give for this conversation type (onClick(this fragment, the
 * extension)). Reloads when resumed and on the kit's message events; marks the messages read.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.Event;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.tools.RongWebviewActivity;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.ImCloud;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

public class ConversationFragment extends Fragment {
    private static final String ARG_TYPE = "type";
    private static final String ARG_TARGET = "targetId";
    private static final String ARG_TITLE = "title";

    private Conversation.ConversationType type;
    private String targetId;
    private List<IPluginModule> plugins = new ArrayList<>();
    private MessageAdapter adapter;
    private ListView listView;
    private RongExtension extension;

    public static ConversationFragment newInstance(Conversation.ConversationType type, String targetId, String title) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type.getValue());
        args.putString(ARG_TARGET, targetId);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = Conversation.ConversationType.setValue(getArguments().getInt(ARG_TYPE));
        targetId = getArguments().getString(ARG_TARGET);
        plugins = RongExtensionManager.getInstance().getPluginModules(type);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private String title() {
        String title = getArguments().getString(ARG_TITLE);
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        String name = null;
        if (type == Conversation.ConversationType.GROUP) {
            name = ImCloud.getGroupName(targetId);
        } else {
            UserInfo info = RongUserInfoManager.getInstance().getUserInfo(targetId);
            name = info == null ? null : info.getName();
        }
        return TextUtils.isEmpty(name) ? targetId : name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFEBEBEB);

        TextView titleView = new TextView(context);
        titleView.setText(title());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(0xFF393A3F);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        listView.setDivider(null);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        extension = new RongExtension(context, type, targetId);
        extension.setBackgroundColor(0xFFF7F7F7);
        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding((int) (8 * dp), (int) (4 * dp), (int) (8 * dp), (int) (4 * dp));
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText(input);
            }
        });
        inputRow.addView(send);
        extension.addView(inputRow);

        if (!plugins.isEmpty()) {
            HorizontalScrollView scroll = new HorizontalScrollView(context);
            LinearLayout bar = new LinearLayout(context);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            for (final IPluginModule plugin : plugins) {
                bar.addView(pluginButton(context, plugin, dp));
            }
            scroll.addView(bar);
            extension.addView(scroll);
        }
        root.addView(extension, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private View pluginButton(Context context, final IPluginModule plugin, float dp) {
        TextView button = new TextView(context);
        button.setText(plugin.obtainTitle(context));
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        Drawable icon = plugin.obtainDrawable(context);
        if (icon != null) {
            icon.setBounds(0, 0, (int) (40 * dp), (int) (40 * dp));
            button.setCompoundDrawables(null, icon, null, null);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plugin.onClick(ConversationFragment.this, extension);
            }
        });
        return button;
    }

    private void sendText(final EditText input) {
        String text = input.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        RongIMClient.getInstance().sendMessage(type, targetId, TextMessage.obtain(text), null, null,
                new RongIMClient.SendMessageCallback() {
                    @Override
                    public void onSuccess(Integer messageId) {
                        input.setText("");
                        reload();
                    }

                    @Override
                    public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), errorCode.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        reload();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        if (adapter == null || !isAdded()) {
            return;
        }
        String userId = RongIMClient.getInstance().getCurrentUserId();
        if (userId != null) {
            ImCloud.clearUnread(userId, type, targetId);
        }
        List<UIMessage> rows = new ArrayList<>();
        for (Message message : RongIMClient.getInstance().getMessages(type, targetId)) {
            rows.add(UIMessage.obtain(message));
        }
        adapter.setMessages(rows);
        listView.setSelection(rows.size() - 1);
    }

    private boolean isHere(Message message) {
        return message != null && message.getConversationType() == type && targetId.equals(message.getTargetId());
    }

    public void onEventMainThread(Event.OnReceiveMessageEvent event) {
        if (isHere(event.getMessage())) {
            reload();
        }
    }

    public void onEventMainThread(Event.MessageInsertEvent event) {
        if (isHere(event.getMessage())) {
            reload();
        }
    }

    public void onEventMainThread(Event.MessageDeleteEvent event) {
        reload();
    }

    public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
        reload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        forwardToPlugins(requestCode, resultCode, data);
    }

    /**
     * Every plugin gets every result here, whatever its request code. In the SDK,
     * RongExtension.startActivityForPluginResult puts the plugin's position into the request code
     * and hands the result back only to that plugin.
     */
    void forwardToPlugins(int requestCode, int resultCode, Intent data) {
        for (IPluginModule plugin : plugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static final class RowHolder {
        TextView name;
        View content;
        IContainerItemProvider.MessageProvider<?> provider;
        /** The content view is the stand-in's text view (no provider, or its newView gave null). */
        boolean fallback;
    }

    /** Rows: one view type per provider registered when the screen opened, plus text. */
    private final class MessageAdapter extends BaseAdapter {
        private final List<IContainerItemProvider.MessageProvider<?>> providers =
                RongContext.getInstance() == null ? new ArrayList<IContainerItemProvider.MessageProvider<?>>()
                        : RongContext.getInstance().getMessageTemplates();
        private final List<UIMessage> messages = new ArrayList<>();

        void setMessages(List<UIMessage> rows) {
            messages.clear();
            messages.addAll(rows);
            notifyDataSetChanged();
        }

        private IContainerItemProvider.MessageProvider<?> providerOf(MessageContent content) {
            IContainerItemProvider.MessageProvider<?> provider = content == null || RongContext.getInstance() == null
                    ? null : RongContext.getInstance().getMessageTemplate(content.getClass());
            return providers.contains(provider) ? provider : null;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public UIMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return messages.get(position).getMessageId();
        }

        @Override
        public int getViewTypeCount() {
            return providers.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            IContainerItemProvider.MessageProvider<?> provider = providerOf(getItem(position).getContent());
            return provider == null ? providers.size() : providers.indexOf(provider);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : newRow(position, parent);
            bindRow((RowHolder) row.getTag(), (LinearLayout) row, position, getItem(position));
            return row;
        }

        private View newRow(int position, ViewGroup parent) {
            Context context = getActivity();
            float dp = context.getResources().getDisplayMetrics().density;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding((int) (10 * dp), (int) (6 * dp), (int) (10 * dp), (int) (6 * dp));
            RowHolder holder = new RowHolder();
            holder.name = new TextView(context);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.name.setTextColor(Color.GRAY);
            row.addView(holder.name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout box = new FrameLayout(context);
            holder.provider = providerOf(getItem(position).getContent());
            View content = holder.provider == null ? null : holder.provider.newView(context, box);
            holder.fallback = content == null;
            if (content == null) {
                TextView text = new TextView(context);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                text.setTextColor(Color.BLACK);
                text.setPadding((int) (10 * dp), (int) (8 * dp), (int) (10 * dp), (int) (8 * dp));
                content = text;
            }
            holder.content = content;
            box.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setTag(holder);
            return row;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void bindRow(RowHolder holder, LinearLayout row, final int position, final UIMessage message) {
            final MessageContent content = message.getContent();
            final IContainerItemProvider.MessageProvider provider = holder.fallback ? null : holder.provider;
            ProviderTag tag = holder.provider == null ? null : holder.provider.getClass().getAnnotation(ProviderTag.class);
            boolean center = tag != null ? tag.centerInHorizontal() : content instanceof InformationNotificationMessage;
            boolean showName = !center && (tag == null || tag.showPortrait())
                    && message.getMessageDirection() == Message.MessageDirection.RECEIVE;
            boolean sent = message.getMessageDirection() == Message.MessageDirection.SEND;
            row.setGravity(center ? Gravity.CENTER_HORIZONTAL : sent ? Gravity.END : Gravity.START);

            holder.name.setVisibility(showName ? View.VISIBLE : View.GONE);
            if (showName) {
                UserInfo info = message.getUserInfo();
                holder.name.setText(info == null || TextUtils.isEmpty(info.getName()) ? message.getSenderUserId() : info.getName());
            }

            View view = holder.content;
            if (provider != null) {
                provider.bindView(view, position, content, message);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        provider.onItemClick(v, position, content, message);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        provider.onItemLongClick(v, position, content, message);
                        return true;
                    }
                });
                return;
            }
            TextView text = (TextView) view;
            CharSequence summary = RongContext.getInstance() == null ? null : RongContext.getInstance().getContentSummary(content);
            if (content instanceof RichContentMessage) {
                RichContentMessage rich = (RichContentMessage) content;
                summary = (TextUtils.isEmpty(rich.getTitle()) ? "" : rich.getTitle() + "\n")
                        + (TextUtils.isEmpty(rich.getContent()) ? "" : rich.getContent() + "\n")
                        + (rich.getUrl() == null ? "" : rich.getUrl());
            }
            text.setText(summary == null ? "" : summary);
            if (center) {
                text.setBackgroundColor(0x00000000);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text.setTextColor(Color.GRAY);
            } else {
                text.setBackgroundColor(sent ? 0xFFA0E75A : Color.WHITE);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                text.setTextColor(Color.BLACK);
            }
            text.setOnLongClickListener(null);
            text.setOnClickListener(content instanceof RichContentMessage && ((RichContentMessage) content).getUrl() != null
                    ? new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), RongWebviewActivity.class);
                            intent.putExtra("url", ((RichContentMessage) content).getUrl());
                            startActivity(intent);
                        }
                    } : null);
        }
    }
}
