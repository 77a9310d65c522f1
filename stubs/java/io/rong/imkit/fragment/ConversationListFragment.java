/*
 * Stand-in for the IM SDK (io.rong.*): the conversation list screen part, a support Fragment.
 * The host chooses the conversation types with setUri(uri), whose query parameter names are type
 * names, e.g. Uri.parse("rong://" + packageName + "/conversationlist?private=false&group=false&system=false")
 * (no uri: all types). It loads the rows through its own getConversationList(types, callback)
 * (subclasses may filter there) and shows them through the adapter onResolveAdapter(context)
 * gives; it reloads when resumed and on the kit's message events (it registers itself on the
 * EventBus). Tapping a row opens the conversation screen.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows conversations as a list. setUri keeps the types whose name is a query parameter of the
 * uri; a null uri or no match gives every type except NONE. refresh passes those types to
 * getConversationList and gives the adapter from onResolveAdapter one UIConversation per result.
 * refresh does nothing until onCreateView has built the adapter, or while the fragment is not
 * added. So a setUri call before that only stores the types, which the next onResume loads. Loads
 * also follow four kit events, received while registered on the EventBus from onCreate to
 * onDestroy. A failed load keeps the old rows; a tap opens the row's conversation, and a long
 * press is left unhandled.
 */
public class ConversationListFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private Conversation.ConversationType[] types = allTypes();
    private ConversationListAdapter adapter;

    private static Conversation.ConversationType[] allTypes() {
        List<Conversation.ConversationType> all = new ArrayList<>();
        for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
            if (type != Conversation.ConversationType.NONE) {
                all.add(type);
            }
        }
        return all.toArray(new Conversation.ConversationType[0]);
    }

    /** The types to list: those whose getName() is a query parameter of the uri. */
    public void setUri(Uri uri) {
        List<Conversation.ConversationType> chosen = new ArrayList<>();
        if (uri != null) {
            for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
                if (uri.getQueryParameter(type.getName()) != null) {
                    chosen.add(type);
                }
            }
        }
        types = chosen.isEmpty() ? allTypes() : chosen.toArray(new Conversation.ConversationType[0]);
        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);
        ListView list = new ListView(context);
        TextView empty = new TextView(context);
        empty.setText("暂无会话");
        empty.setGravity(Gravity.CENTER);
        root.addView(list);
        root.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setEmptyView(empty);
        adapter = onResolveAdapter(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** The adapter that shows the rows. */
    public ConversationListAdapter onResolveAdapter(Context context) {
        return new ConversationListAdapter(context);
    }

    /** Loads the conversations of those types; the list shows what callback.onResult gets. */
    public void getConversationList(Conversation.ConversationType[] conversationTypes,
                                    final IHistoryDataResultCallback<List<Conversation>> callback) {
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                callback.onResult(conversations);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.onError();
            }
        }, conversationTypes);
    }

    private void refresh() {
        if (adapter == null || !isAdded()) {
            return;
        }
        getConversationList(types, new IHistoryDataResultCallback<List<Conversation>>() {
            @Override
            public void onResult(List<Conversation> data) {
                if (!isAdded()) {
                    return;
                }
                List<UIConversation> rows = new ArrayList<>();
                if (data != null) {
                    for (Conversation conversation : data) {
                        rows.add(UIConversation.obtain(conversation));
                    }
                }
                adapter.setConversations(rows);
            }

            @Override
            public void onError() {
            }
        });
    }

    public void onEventMainThread(Event.OnReceiveMessageEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.MessageDeleteEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.MessageInsertEvent event) {
        refresh();
    }

    public void onEventMainThread(Event.RemoteMessageRecallEvent event) {
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UIConversation row = adapter.getItem(position);
        RongIM.getInstance().startConversation(getActivity(), row.getConversationType(),
                row.getConversationTargetId(), row.getUIConversationTitle());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
}
