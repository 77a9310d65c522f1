/*
 * Customizes the chat library's conversation list so that certain system notices never appear.
 * isInterceptMessage decides which notices are hidden: friend requests, and commands named
 * post_comment_msg or friend_del. Such messages are deleted from local storage as they arrive
 * instead of going to the base handler. getConversationList drops SYSTEM conversations whose
 * latest message is hidden or empty before handing the list on. Long presses are consumed here,
 * and three dialog builders offer pinning, removal and, for private chats, opening the dialer with
 * a number fetched from a user-info request.
 */
package com.valnotor.machat.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valnotor.machat.server.response.GetUserInfoByIdResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.ui.adapter.ConversationListAdapterEx;
import com.valnotor.machat.utils.HttpNewUtils;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imkit.fragment.IHistoryDataResultCallback;
import io.rong.imkit.model.Event;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.CommandNotificationMessage;
import io.rong.message.ContactNotificationMessage;

import java.util.Iterator;
import java.util.List;

public class ConversationListFragmentMaChat extends ConversationListFragment {

    /**
     * Set only in onResolveAdapter, so it refers to the same adapter the base list was given.
     */
    private ConversationListAdapterEx mAdapter;
    /**
     * Outer fragment reference for use inside the anonymous listener and thread, where this means
     * the inner object.
     */
    private Fragment fragment = this;

    /**
     * Runs for every received message. An event passing isInterceptMessage is deleted by id and
     * not forwarded, so the base list neither adds nor updates a row for it. Every other event, a
     * null one included, goes to super.
     */
    @Override
    public void onEventMainThread(Event.OnReceiveMessageEvent event) {
        Message message = null;
        boolean interceptMessage = false;
        if (event != null) {
            message = event.getMessage();
            NLog.d("ConversationListFragmentMaChat", "--getMessage--" + message);
            MessageContent messageContent = message.getContent();
            NLog.d("ConversationListFragmentMaChat", "--getContent--" + messageContent);
            interceptMessage = isInterceptMessage(messageContent);
            NLog.d("ConversationListFragmentMaChat", "--interceptMessage--" + interceptMessage);
        }

        if (interceptMessage) {
            try {
                NLog.d("ConversationListFragmentMaChat", "--message.getMessageId()--" + message.getMessageId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (message != null) {
                // Deletion is asynchronous; its result is only logged, and nothing retries a
                // failed delete.
                RongIM.getInstance().deleteMessages(new int[]{message.getMessageId()}, new RongIMClient.ResultCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                NLog.d("ConversationListFragmentMaChat", "-deleteMessages--onSuccess");
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                NLog.d("ConversationListFragmentMaChat", "-deleteMessages--onError--errorCode-" + errorCode);
                                if (errorCode != null) {
                                    NLog.d("ConversationListFragmentMaChat", "-deleteMessages--onError--getMessage-" + errorCode.getMessage());
                                }
                            }
                        }
                );
            }
        } else {
            super.onEventMainThread(event);
        }
    }

    /**
     * Returns true only for a contact notice whose operation is the request operation, or a
     * command notice named post_comment_msg or friend_del. Null content, other content types, and
     * any exception thrown while checking all give false.
     */
    private boolean isInterceptMessage(MessageContent messageContent) {

        boolean interceptMessage = false;
        if (messageContent != null) {
            try {
                if (messageContent instanceof ContactNotificationMessage) { // 好友请求

                    ContactNotificationMessage contactNotificationMessage = (ContactNotificationMessage) messageContent;
                    if (ContactNotificationMessage.CONTACT_OPERATION_REQUEST.equals(contactNotificationMessage.getOperation())) {
                        NLog.d("ConversationListFragmentMaChat", "ContactNotificationMessage.getMessage:" + contactNotificationMessage.getMessage());
                        interceptMessage = true;
                    }
                } else if (messageContent instanceof CommandNotificationMessage) {
                    CommandNotificationMessage commandNotificationMessage = (CommandNotificationMessage) messageContent;

                    NLog.d("ConversationListFragmentMaChat", "CommandNotificationMessage:" + commandNotificationMessage + "--getName-" + commandNotificationMessage.getName());

                    if (commandNotificationMessage != null) {
                        // The literal is on the left of equals, so a null name matches neither
                        // branch and leaves the result false.
                        if ("post_comment_msg".equals(commandNotificationMessage.getName())) {
                            interceptMessage = true;
                            NLog.d("ConversationListFragmentMaChat", "--post_comment_msg--");
                        } else if ("friend_del".equals(commandNotificationMessage.getName())) {
                            interceptMessage = true;
                            NLog.d("ConversationListFragmentMaChat", "--friend_del--");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return interceptMessage;
    }

    /**
     * Replaces the base loader: it fetches conversations of the given types, removes hidden SYSTEM
     * conversations, then reports the list. With a null callback the result is fetched and
     * discarded.
     */
    @Override
    public void getConversationList(Conversation.ConversationType[] conversationTypes, final IHistoryDataResultCallback<List<Conversation>> callback) {
        NLog.d("ConversationListFragmentMaChat", "-getConversationList-");
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                NLog.d("ConversationListFragmentMaChat", "-getConversationList--");
                if (callback != null) {
                    // A null or empty list skips filtering and is passed on as it is, so onResult
                    // may receive null.
                    if (conversations != null && conversations.size() > 0) {
                        NLog.d("ConversationListFragmentMaChat", "-getConversationList--start-size--" + conversations.size());
                        // Entries are dropped through it.remove so the removal stays in step with
                        // the ongoing iteration.
                        Iterator<Conversation> it = conversations.iterator();
                        while (it.hasNext()) {
                            Conversation conversation = it.next();
                            MessageContent messageContent = conversation.getLatestMessage();
                            NLog.d("ConversationListFragmentMaChat", "---messageContent--");
                            NLog.d("ConversationListFragmentMaChat", "---conversation.getConversationType()--" + conversation.getConversationType());
                            // Only SYSTEM conversations are filtered; a private or group chat
                            // whose latest message is a friend_del command stays in the list.
                            if (conversation.getConversationType() == Conversation.ConversationType.SYSTEM) {
                                boolean interceptMessage = isInterceptMessage(messageContent);
                                // A SYSTEM conversation with no latest message is dropped as well.
                                // Example: of three conversations, one SYSTEM whose latest message
                                // is a friend request, two reach onResult.
                                if (interceptMessage || messageContent == null) {
                                    it.remove();
                                    NLog.d("ConversationListFragmentMaChat", "-remove--messageContent--" + messageContent);
                                }
                            }
                        }
                        NLog.d("ConversationListFragmentMaChat", "-getConversationList--end-size--" + conversations.size());
                    }

                    callback.onResult(conversations);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                NLog.d("ConversationListFragmentMaChat", "-getConversationList---onError");
                // The error code is not passed on; the callback only learns that loading failed.
                if (callback != null) {
                    callback.onError();
                }
            }
        }, conversationTypes);
    }

    /**
     * Overrides the base long-press handling without calling it and returns true, which tells the
     * list view the press is consumed; no option dialog opens from here.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    /**
     * Two-entry menu: index 0 toggles pinning and index 1 removes the conversation from the list.
     * The first label follows the current pin state, so that slot reads unpin for a pinned
     * conversation and pin otherwise.
     */
    private void buildMultiDialog(final UIConversation uiConversation) {

        String[] item;

        item = new String[2];
        if (uiConversation.isTop()) {
            item[0] = "取消置顶";
        } else {
            item[0] = "置顶该会话";
        }
        item[1] = "从会话列表中移除";

        OptionsPopupDialog.newInstance(getActivity(),
                item).setOptionsPopupDialogListener(
                new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        if (which == 0) {
                            // Passes the negation of isTop, so the call flips the current pin
                            // state.
                            RongIM.getInstance().setConversationToTop(uiConversation.getConversationType(), uiConversation.getConversationTargetId(), !uiConversation.isTop(), new RongIMClient.ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    // The toast text depends on isTop as read when the callback
                                    // runs; a failure shows nothing, since onError is empty.
                                    if (uiConversation.isTop()) {
                                        Toast.makeText(RongContext.getInstance(), "取消置顶", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(RongContext.getInstance(), "置顶该会话", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode e) {
                                }
                            });
                        } else if (which == 1) {
                            // Passing a null callback means the removal's outcome is neither
                            // awaited nor reported.
                            RongIM.getInstance().removeConversation(uiConversation.getConversationType(), uiConversation.getConversationTargetId(), null);
                        }

                    }
                }
        ).show();


    }

    /**
     * Same menu as buildMultiDialog, plus a third entry at index 2 that looks up the contact's
     * phone number and opens the dialer with it.
     */
    private void buildMultiPrivateDialog(final UIConversation uiConversation) {

        String[] item;

        item = new String[3];
        if (uiConversation.isTop()) {
            item[0] = "取消置顶";
        } else {
            item[0] = "置顶该会话";
        }
        item[1] = "从会话列表中移除";
        item[2] = "拨打电话";

        OptionsPopupDialog.newInstance(getActivity(),
                item).setOptionsPopupDialogListener(
                new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        if (which == 0) {
                            RongIM.getInstance().setConversationToTop(uiConversation.getConversationType(), uiConversation.getConversationTargetId(), !uiConversation.isTop(), new RongIMClient.ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    if (uiConversation.isTop()) {
                                        Toast.makeText(RongContext.getInstance(), "取消置顶", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(RongContext.getInstance(), "置顶该会话", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode e) {
                                }
                            });
                        } else if (which == 1) {
                            RongIM.getInstance().removeConversation(uiConversation.getConversationType(), uiConversation.getConversationTargetId(), null);
                        } else if (which == 2) {
                            Log.e("targetID", "targetID=" + uiConversation.getConversationTargetId());
                            // The lookup is a blocking HTTP GET, so it runs on a new thread rather
                            // than on the thread that delivers the click.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The conversation's target id is the query_uid value of the
                                    // user-info request.
                                    String get_url = HttpNewUtils.api_url + "user/info?query_uid=" + uiConversation.getConversationTargetId();
                                    String result = HttpNewUtils.sendGet(get_url);
                                    Log.e("result", "result=" + result);
                                    if (result != null) {
                                        // A malformed reply, a missing data or user_info, or a
                                        // screen already left is caught here, and no dialer opens.
                                        try {
                                            GetUserInfoByIdResponse model = new Gson().fromJson(result, GetUserInfoByIdResponse.class);
                                            // Only a response code of 0 leads to dialing; any
                                            // other code ends the thread without feedback.
                                            if (model.getCode() == 0) {
                                                // callPhone is called from this worker thread,
                                                // through the outer fragment reference.
                                                callPhone(fragment, model.data.user_info.phone_num);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();

                        }

                    }
                }
        ).show();


    }


    // 移除与该会话同类型的全部会话
    private void buildSingleDialog(final UIConversation uiConversation) {
        String[] item;
        item = new String[]{"从会话列表中移除"};
        // The menu has one entry, so any click removes; the which index is ignored.
        OptionsPopupDialog.newInstance(getActivity(), item).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                // Lists only conversations of the clicked conversation's type, then removes each
                // one in turn with a null callback.
                RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> conversations) {
                        if (conversations != null && conversations.size() > 0) {
                            Iterator<Conversation> it = conversations.iterator();
                            while (it.hasNext()) {
                                Conversation conversation = it.next();
                                RongIM.getInstance().removeConversation(conversation.getConversationType(), conversation.getTargetId(), null);
                            }
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                    }
                }, uiConversation.getConversationType());
            }
        }).show();
    }

    /**
     * Opens the dialer with the number filled in but does not place the call, so ACTION_DIAL needs
     * no call permission. A phoneNum of 5550100 gives the data tel:5550100.
     */
    public void callPhone(Fragment fragment, String phoneNum) {
        //系统的拨号服务的动作
        Intent intent = new Intent(Intent.ACTION_DIAL);
        //设置拨号的号码
        Uri data = Uri.parse("tel:" + phoneNum);
        intent.setData(data);
        //开启系统拨号器
        fragment.startActivity(intent);
    }

    /**
     * The base list shows rows through the returned adapter; the same instance is kept in
     * mAdapter.
     */
    @Override
    public ConversationListAdapterEx onResolveAdapter(Context context) {
        mAdapter = new ConversationListAdapterEx(context);
        return mAdapter;
    }


}
