/*
 * Draws red-packet chat messages in a RongIM conversation and handles taps and long presses on
 * them. newView inflates the row and loads the current user's id, name, avatar URL and token into
 * fields. bindView, onItemClick, sendOpenedMessage and show_dialog read those fields, so newView
 * must run first. bindView reads a show_state number from the message's extra JSON and picks a
 * label and background by conversation type and direction. onItemClick looks up the packet's
 * status, writes a new show_state back into the extra, then opens either the details activity or
 * the open dialog; chat rooms use JrmfRpClient instead. The dialog reports back through
 * OnItemClick, which stores show_state 1.
 */
package com.valnotor.machat.utils.extend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valnotor.machat.R;
import com.valnotor.machat.server.response.XinFuGetRedInfoResponse;
import com.valnotor.machat.server.response.XinFuTokenResponse;
import com.valnotor.machat.ui.activity.MyWalletRedPackageActivity;
import com.valnotor.machat.ui.widget.MyWalletRedOpenDialog;
import com.valnotor.machat.utils.HttpTestDataUtils;
import com.valnotor.machat.utils.HttpTestUtils;
import com.velnetor.rplib.JrmfRpClient;
import com.velnetor.rplib.bean.GrabRpBean;
import com.velnetor.rplib.utils.callback.GrabRpCallBack;
import com.velnetor.tools.utils.ScreenUtil;
import com.velnetor.tools.utils.StringUtil;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.ArraysDialogFragment;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.imlib.model.UserInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag registers this provider for JrmfRedPacketMessage content with read state hidden. The
 * class is also the dialog's item listener, so one instance both draws rows and receives dialog
 * callbacks.
 */
@ProviderTag(messageContent = JrmfRedPacketMessage.class, showReadState = false)
public class JrmfRedPacketMessageProvider extends IContainerItemProvider.MessageProvider<JrmfRedPacketMessage> implements MyWalletRedOpenDialog.ItemClickListener{


    /**
     * Set in newView and used for dp conversion, intents, casts and dialogs. Every row bound by
     * this provider shares whichever context the latest newView call passed in.
     */
    private Context context;
    /**
     * Current user's id, filled from JrmfUserUtils.getUserData in newView. The empty default holds
     * until the first newView call, and the id is sent as machat_id and compared with sender ids.
     */
    private String UserID = "";
    /**
     * User name and avatar URL also come from newView. They are passed along to the details
     * activity, the open dialog, the chat-room grab and the opened message.
     */
    private String UserName = "";
    private String UserHeadUrl = "";
    /**
     * Read only in the chat-room branch, where it is passed to openGroupRp.
     */
    private String Md5Token = "";

    /**
     * Child views of one row. newView stores the holder as the view's tag, and bindView reads it
     * back with getTag, so findViewById runs once per inflated row rather than on every bind.
     */
    class ViewHolder {
        TextView tv_bri_name;
        TextView tv_bri_target;
        TextView tv_bri_mess;
        RelativeLayout layout;
        RelativeLayout bri_bg;
    }

    /**
     * Chooses the label text, paddings and background for one row. It branches first on group
     * versus other conversation types, then on send versus receive direction, and finally on
     * show_state. Sent rows use bg_from_* drawables and received rows use bg_to_*. The packet's
     * name and message text are always set from the message.
     */
    @Override
    public void bindView(View v, int position, final JrmfRedPacketMessage rBriberyMessage, final UIMessage UIMessage) {
        final ViewHolder holder = (ViewHolder) v.getTag();
       // Stays 0 when the extra is empty, is not valid JSON, or lacks show_state. getInt throws
       // before the assignment happens, and the catch only prints the trace. Any value other than
       // 1, 2 or 3 then selects the default label and the ...hongbao2 background. For example, an
       // extra of {"show_state":2} selects the expired style.
       int show_state = 0;
        String extra_str = UIMessage.getMessage().getExtra();
        if(!TextUtils.isEmpty(extra_str)) {

            try {
                JSONObject jsons = new JSONObject(extra_str);
                show_state = jsons.getInt("show_state");


            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        // Logs the message id and the show_state that was parsed, which helps match a row to the
        // value onItemClick stored.
        Log.e("bindView","bindView message_id ="+UIMessage.getMessageId()+" -- show_state="+show_state);
        // Group is detected by comparing numeric type values. Group rows use the same four labels
        // whether sent or received; only the drawable family changes.
        if (UIMessage.getConversationType().getValue()==Conversation.ConversationType.GROUP.getValue()){
            if (UIMessage.getMessageDirection() == Message.MessageDirection.SEND) {
                // Left padding is converted from 60 dp to pixels so the label lines up on the
                // packet image regardless of screen density.
                holder.tv_bri_target.setPadding(ScreenUtil.dip2px(context,60),0,0,0);

                // In groups, states 1 and 3 both use the opened background and state 2 uses the
                // expired one; only the label text tells 1 and 3 apart.
                if(show_state == 1){
                    holder.tv_bri_target.setText("已领取");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_from_hongbao_open);
                }else if(show_state == 2){
                    holder.tv_bri_target.setText("已过期");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_from_hongbao_exp);
                }else if(show_state == 3){
                    holder.tv_bri_target.setText("已领完");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_from_hongbao_open);
                }else {
                    holder.tv_bri_target.setText("领取红包");
                    holder.bri_bg.setBackgroundResource(R.drawable._bg_from_hongbao2);
                }


                // The name padding is a raw 28 pixels, while the other paddings here go through
                // dip2px, so this offset does not scale with density.
                holder.tv_bri_name.setPadding(28,0,0,0);
                holder.tv_bri_mess.setPadding(ScreenUtil.dip2px(context,60),0,ScreenUtil.dip2px(context,10),0);
                holder.tv_bri_mess.setText(rBriberyMessage.getBribery_Message());
                holder.tv_bri_name.setText(rBriberyMessage.getBribery_Name());
            }else {
                // The received-group layout uses the same paddings as the sent-group layout; only
                // the drawables differ.
                holder.tv_bri_target.setPadding(ScreenUtil.dip2px(context,60),0,0,0);

                // Same mapping as the sent branch, but with the to-side drawables.
                if(show_state == 1){
                    holder.tv_bri_target.setText("已领取");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_to_hongbao_open);
                }else if(show_state == 2){
                    holder.tv_bri_target.setText("已过期");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_to_hongbao_exp);
                }else if(show_state == 3){
                    holder.tv_bri_target.setText("已领完");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_to_hongbao_open);
                }else {
                    holder.tv_bri_target.setText("领取红包");
                    holder.bri_bg.setBackgroundResource(R.drawable._bg_to_hongbao2);


                }

                holder.tv_bri_name.setPadding(28,0,0,0);
                holder.tv_bri_mess.setPadding(ScreenUtil.dip2px(context,60),0,ScreenUtil.dip2px(context,10),0);
                holder.tv_bri_mess.setText(rBriberyMessage.getBribery_Message());
                holder.tv_bri_name.setText(rBriberyMessage.getBribery_Name());
            }
        }else {

            // Covers private chats and every other non-group type, including chat rooms. The sent
            // side has its own labels here; state 3 reuses the state 1 label, and the default is a
            // view label rather than a claim label.
            if (UIMessage.getMessageDirection() == Message.MessageDirection.SEND) {
                holder.tv_bri_target.setPadding(ScreenUtil.dip2px(context,60),0,0,0);

                if(show_state == 1){
                    holder.tv_bri_target.setText("已被领取");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_from_hongbao_open);
                }else if(show_state == 2){
                    holder.tv_bri_target.setText("已退回");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_from_hongbao_exp);
                }else if(show_state == 3){
                    holder.tv_bri_target.setText("已被领取");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_from_hongbao_open);
                }else {
                    holder.tv_bri_target.setText("查看红包");
                    holder.bri_bg.setBackgroundResource(R.drawable._bg_from_hongbao2);
                }
                // Unlike the group branch, text is not set inside either direction branch. The
                // shared calls after this if/else set it for both directions.
                holder.tv_bri_name.setPadding(28,0,0,0);
                holder.tv_bri_mess.setPadding(ScreenUtil.dip2px(context,60),0,ScreenUtil.dip2px(context,10),0);
            }else {
                // Received rows in this branch shift further right, using 65 dp instead of 60. The
                // message's right padding shrinks to 5 dp, and the name uses a raw 48 pixels.
                holder.tv_bri_target.setPadding(ScreenUtil.dip2px(context,65),0,0,0);


                if(show_state == 1){
                    holder.tv_bri_target.setText("已领取");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_to_hongbao_open);
                }else if(show_state == 2){
                    holder.tv_bri_target.setText("已过期");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_to_hongbao_exp);
                }else if(show_state == 3){
                    // State 3 shows the same label as state 1 on the receiving side, so a fully
                    // claimed packet looks received here.
                    holder.tv_bri_target.setText("已领取");
                    holder.bri_bg.setBackgroundResource(R.drawable.bg_to_hongbao_open);
                }else {
                    holder.tv_bri_target.setText("领取红包");
                    holder.bri_bg.setBackgroundResource(R.drawable._bg_to_hongbao2);
                }

                holder.tv_bri_name.setPadding(48,0,0,0);
                holder.tv_bri_mess.setPadding(ScreenUtil.dip2px(context,65),0,ScreenUtil.dip2px(context,5),0);
            }
            // Runs for both directions of non-group rows and sets the packet message and name from
            // the message content.
            holder.tv_bri_mess.setText(rBriberyMessage.getBribery_Message());
            holder.tv_bri_name.setText(rBriberyMessage.getBribery_Name());

        }

    }

    /**
     * Gives the conversation list a preview text. It returns null when the message is null or its
     * content is blank after trimming; otherwise it returns the content untrimmed, so "  hi "
     * shows with its spaces.
     */
    @Override
    public Spannable getContentSummary(JrmfRedPacketMessage rBriberyMessage) {
        if (rBriberyMessage != null && !StringUtil.isEmpty(rBriberyMessage.getContent().trim())) {
            return new SpannableString(rBriberyMessage.getContent());
        } else {
            return null;
        }
    }

    /**
     * Sender display name recorded on each tap and read later in the chat-room grab callback. It
     * stays an empty string when the UIMessage has no user info or the name is null.
     */
    String sendName;

    /**
     * Responds to a tap on a packet row. Group and private rows post a getRedPackageInfo request
     * and act on the reply. Codes 1003 and 1004 trigger one token refresh and one retry. Chat-room
     * rows hand the whole flow to JrmfRpClient. Each server path stores a show_state into the
     * message extra before choosing what to open.
     */
    @Override
    public void onItemClick(View view, final int position, final JrmfRedPacketMessage rBriberyMessage, final UIMessage uiMessage) {
        // Copies the tapped message's sender, conversation type and target into SendUser's static
        // fields. Every tap overwrites them before any request starts.
        SendUser.sendUserId = uiMessage.getSenderUserId();
        SendUser.conversationType = uiMessage.getConversationType();
        SendUser.targetId = uiMessage.getTargetId();



        // Reset on every tap so a name from an earlier tap cannot carry over when this message has
        // no user info.
        sendName = "";
        if (null != uiMessage.getUserInfo() && null != uiMessage.getUserInfo().getName()){
            sendName = uiMessage.getUserInfo().getName();
        }

        if(uiMessage.getConversationType().getValue() == Conversation.ConversationType.GROUP.getValue()) {

            // Reads the token stored locally for UserID. comHttpData supplies the base parameters,
            // and the packet id is sent as transaction_id.
            String xinfu_token = HttpTestDataUtils.comHttpGetTokenData(context,UserID);
            Map<String, String> params = HttpTestDataUtils.comHttpData();
            params.put("token", xinfu_token);
            params.put("transaction_id", rBriberyMessage.getBribery_ID());
            String h_url = HttpTestDataUtils.get_app_url("getRedPackageInfo");
            HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {

                @Override
                public void onSuccess(String result) {

                    // An empty reply body leaves the row unchanged; a non-empty body is parsed
                    // with Gson into the packet-info response.
                    if (!TextUtils.isEmpty(result)) {
                        Gson gson = new Gson();
                        XinFuGetRedInfoResponse xinGetRedResponse = gson.fromJson(result, XinFuGetRedInfoResponse.class);

                        // The three checks run in this order, and each match overwrites the extra,
                        // so the last match wins. is_get 1 beats pack_num equal to rec_num, which
                        // beats is_exp 1. For example, an expired packet the user already took
                        // ends with show_state 1.
                        if (xinGetRedResponse.getCode() == 0) {
                            if(xinGetRedResponse.getData().getIs_exp() == 1){
                                uiMessage.setExtra("{\"show_state\":2}");
                                // Writes to both the in-memory UIMessage and the stored message,
                                // so a later bindView of this row reads the new show_state.
                                RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":2}");
                            }

                            if(xinGetRedResponse.getData().getPack_num() == xinGetRedResponse.getData().getRec_num()){
                                uiMessage.setExtra("{\"show_state\":3}");
                                RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":3}");
                            }

                            if(xinGetRedResponse.getData().getIs_get() == 1){
                                uiMessage.setExtra("{\"show_state\":1}");
                                RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":1}");
                            }

                            // In groups, the details activity opens when the user has taken the
                            // packet, it has expired, or every share is claimed (for example 5 of
                            // 5). Otherwise the open dialog appears with send_type 0.
                            if (xinGetRedResponse.getData().getIs_get() == 1 || xinGetRedResponse.getData().getIs_exp() == 1 || xinGetRedResponse.getData().getPack_num() == xinGetRedResponse.getData().getRec_num()) {
                                // The activity receives the packet id, sender, the sender nickname
                                // from the reply, and the current user's data. send_type is 1 here
                                // in every conversation type.
                                Intent intent = new Intent(context, MyWalletRedPackageActivity.class);
                                intent.putExtra("targetId", uiMessage.getTargetId());
                                intent.putExtra("send_type", 1);
                                intent.putExtra("bribery_id", rBriberyMessage.getBribery_ID());
                                intent.putExtra("sender_user_id", uiMessage.getSenderUserId());
                                intent.putExtra("send_name",  xinGetRedResponse.getData().getNick_name());
                                intent.putExtra("UserID", UserID);
                                intent.putExtra("UserName", UserName);
                                intent.putExtra("UserHeadUrl", UserHeadUrl);
                                context.startActivity(intent);
                            } else {
                                // Passes the message id and UIMessage so the dialog can hand them
                                // back to OnItemClick, which marks the row as taken.
                                show_dialog(rBriberyMessage.getBribery_ID(),uiMessage.getTargetId(), uiMessage.getSenderUserId(),  xinGetRedResponse.getData().getNick_name(), 0,xinGetRedResponse.getData().getPack_type(),uiMessage.getMessageId(),uiMessage);

                            }
                        } else if(Math.abs(xinGetRedResponse.getCode()) == 1003 || Math.abs(xinGetRedResponse.getCode()) == 1004) {
                            // Reached when the absolute code is 1003 or 1004, so negative codes
                            // also match. It requests a fresh token for machat_id UserID, then
                            // retries the packet lookup once.
                            Map<String, String> params = HttpTestDataUtils.comHttpData();
                            params.put("machat_id", UserID);
                            String h_url = HttpTestDataUtils.get_app_url("getToken");
                            HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.e("httpTest", "onSuccess");
                                    if (!TextUtils.isEmpty(result)) {
                                        Gson gson = new Gson();
                                        XinFuTokenResponse xinToeknResponse = gson.fromJson(result, XinFuTokenResponse.class);
                                        if (xinToeknResponse.getCode() == 0) {
                                            // Deletes the stored token rows before inserting the
                                            // new token with expires_in for UserID. The next
                                            // comHttpGetTokenData call then reads the fresh token.
                                            HttpTestDataUtils.comHttpDeleteData(context);
                                            HttpTestDataUtils.comHttpInsertData(context,xinToeknResponse.data.token,xinToeknResponse.data.expires_in,UserID );
                                            Map<String, String> params = HttpTestDataUtils.comHttpData();
                                            // The retry uses the token from this reply directly
                                            // instead of reading it back from storage.
                                            params.put("token", xinToeknResponse.data.token);
                                            params.put("transaction_id", rBriberyMessage.getBribery_ID());
                                            String h_url = HttpTestDataUtils.get_app_url("getRedPackageInfo");
                                            HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {

                                                @Override
                                                public void onSuccess(String result) {
                                                    Log.e("httpTest", "onSuccess: " + result);

                                                    if (!TextUtils.isEmpty(result)) {
                                                        Gson gson = new Gson();
                                                        XinFuGetRedInfoResponse xinGetRedResponse = gson.fromJson(result, XinFuGetRedInfoResponse.class);

                                                        // Same state writes and decision as the first
                                                        // attempt. If the retry returns 1003 or 1004 again,
                                                        // no further refresh happens.
                                                        if (xinGetRedResponse.getCode() == 0) {
                                                            if(xinGetRedResponse.getData().getIs_exp() == 1){
                                                            uiMessage.setExtra("{\"show_state\":2}");
                                                            RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":2}");
                                                        }

                                                        if(xinGetRedResponse.getData().getPack_num() == xinGetRedResponse.getData().getRec_num()){
                                                            uiMessage.setExtra("{\"show_state\":3}");
                                                            RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":3}");
                                                        }

                                                        if(xinGetRedResponse.getData().getIs_get() == 1){
                                                            uiMessage.setExtra("{\"show_state\":1}");
                                                            RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":1}");
                                                        }

                                                            if (xinGetRedResponse.getData().getIs_get() == 1 || xinGetRedResponse.getData().getIs_exp() == 1 || xinGetRedResponse.getData().getPack_num() == xinGetRedResponse.getData().getRec_num()) {
                                                                Intent intent = new Intent(context, MyWalletRedPackageActivity.class);
                                                                intent.putExtra("targetId", uiMessage.getTargetId());
                                                                intent.putExtra("send_type", 1);
                                                                intent.putExtra("bribery_id", rBriberyMessage.getBribery_ID());
                                                                intent.putExtra("sender_user_id", uiMessage.getSenderUserId());
                                                                intent.putExtra("send_name",  xinGetRedResponse.getData().getNick_name());
                                                                intent.putExtra("UserID", UserID);
                                                                intent.putExtra("UserName", UserName);
                                                                intent.putExtra("UserHeadUrl", UserHeadUrl);
                                                                context.startActivity(intent);
                                                            } else {
                                                                show_dialog(rBriberyMessage.getBribery_ID(),uiMessage.getTargetId(), uiMessage.getSenderUserId(),  xinGetRedResponse.getData().getNick_name(), 0,xinGetRedResponse.getData().getPack_type(),uiMessage.getMessageId(),uiMessage);

                                                            }
                                                        }
                                                    }
                                                }

                                                // A failed retry request leaves the row and the
                                                // stored state unchanged.
                                                @Override
                                                public void onFaileure(int code, Exception e) {

                                                }
                                            });
                                        }
                                    }
                                }

                                // A failed token request ends the flow with no UI change.
                                @Override
                                public void onFaileure(int code, Exception e) {

                                }
                            });
                        }
                    }
                }

                // A failed first lookup likewise ends the flow with no UI change.
                @Override
                public void onFaileure(int code, Exception e) {

                }
            });
        } else if (uiMessage.getConversationType().equals(Conversation.ConversationType.CHATROOM)) {
            // Chat rooms skip the server lookup. The context is cast to Activity, so it must be
            // one here. The sent opened message carries getHasLeft, and it is sent only when the
            // grab result reports a successful grab.
            JrmfRpClient.openGroupRp((Activity) context, UserID, Md5Token, UserName, UserHeadUrl, rBriberyMessage.getBribery_ID(), new GrabRpCallBack() {
                @Override
                public void grabRpResult(GrabRpBean grabRpBean) {
                    if (grabRpBean.isHadGrabRp()) {
                        sendOpenedMessage(uiMessage.getTargetId(), uiMessage.getConversationType(), rBriberyMessage.getBribery_ID(), uiMessage.getSenderUserId(),sendName, grabRpBean.getHasLeft());
                    }
                }
            });

        }else {

            // Path for private and other non-group, non-chat-room types. The lookup, token refresh
            // and state writes match the group path, but the choice between activity and dialog
            // differs.
            String xinfu_token = HttpTestDataUtils.comHttpGetTokenData(context,UserID);
            Map<String, String> params = HttpTestDataUtils.comHttpData();
            params.put("token", xinfu_token);
            params.put("transaction_id", rBriberyMessage.getBribery_ID());
            String h_url = HttpTestDataUtils.get_app_url("getRedPackageInfo");
            // Logs only the parameter names, not the token value.
            Log.e("params","params="+params.keySet());
            HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {

                @Override
                public void onSuccess(String result) {
                    Log.e("httpTest", "onSuccess: " + result);

                    if (!TextUtils.isEmpty(result)) {
                        Gson gson = new Gson();
                        XinFuGetRedInfoResponse xinGetRedResponse = gson.fromJson(result, XinFuGetRedInfoResponse.class);

                        if (xinGetRedResponse.getCode() == 0) {
                            // The same overwrite order applies as in groups: is_get 1 beats full
                            // claim, which beats expiry.
                            if(xinGetRedResponse.getData().getIs_exp() == 1){
                                uiMessage.setExtra("{\"show_state\":2}");
                                RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":2}");
                            }

                            if(xinGetRedResponse.getData().getPack_num() == xinGetRedResponse.getData().getRec_num()){
                                uiMessage.setExtra("{\"show_state\":3}");
                                RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":3}");
                            }

                            if(xinGetRedResponse.getData().getIs_get() == 1){
                                uiMessage.setExtra("{\"show_state\":1}");
                                RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":1}");
                            }


                            // Here the details activity opens only when the user has taken the
                            // packet or is its sender. Expiry or a full claim alone still shows
                            // the dialog, with send_type 1.
                            if (xinGetRedResponse.getData().getIs_get() == 1 || UserID.equals(uiMessage.getSenderUserId())) {
                                Intent intent = new Intent(context, MyWalletRedPackageActivity.class);
                                intent.putExtra("targetId", uiMessage.getTargetId());
                                intent.putExtra("send_type", 1);
                                intent.putExtra("bribery_id", rBriberyMessage.getBribery_ID());
                                intent.putExtra("sender_user_id", uiMessage.getSenderUserId());
                                intent.putExtra("send_name",  xinGetRedResponse.getData().getNick_name());
                                intent.putExtra("UserID", UserID);
                                intent.putExtra("UserName", UserName);
                                intent.putExtra("UserHeadUrl", UserHeadUrl);
                                context.startActivity(intent);
                            } else {
                                // send_type 1 tells the dialog this came from the non-group path,
                                // while the group path passes 0.
                                show_dialog(rBriberyMessage.getBribery_ID(),uiMessage.getTargetId(), uiMessage.getSenderUserId(),  xinGetRedResponse.getData().getNick_name(), 1,xinGetRedResponse.getData().getPack_type(),uiMessage.getMessageId(),uiMessage);

                            }
                        } else if(Math.abs(xinGetRedResponse.getCode()) == 1003 || Math.abs(xinGetRedResponse.getCode()) == 1004) {
                            // The same token refresh as the group path: fetch a new token, replace
                            // the stored one, and retry once with it.
                            Map<String, String> params = HttpTestDataUtils.comHttpData();
                            params.put("machat_id", UserID);
                            String h_url = HttpTestDataUtils.get_app_url("getToken");
                            HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.e("httpTest", "onSuccess");
                                    if (!TextUtils.isEmpty(result)) {
                                        Gson gson = new Gson();
                                        XinFuTokenResponse xinToeknResponse = gson.fromJson(result, XinFuTokenResponse.class);
                                        if (xinToeknResponse.getCode() == 0) {
                                            // Clears the old token before storing the new one, so
                                            // only one token row remains for the next lookup.
                                            HttpTestDataUtils.comHttpDeleteData(context);
                                            HttpTestDataUtils.comHttpInsertData(context,xinToeknResponse.data.token,xinToeknResponse.data.expires_in,UserID );
                                            Map<String, String> params = HttpTestDataUtils.comHttpData();
                                            params.put("token", xinToeknResponse.data.token);
                                            params.put("transaction_id", rBriberyMessage.getBribery_ID());
                                            String h_url = HttpTestDataUtils.get_app_url("getRedPackageInfo");
                                            HttpTestUtils.doHttpReqeust("POST", h_url, params, new HttpTestUtils.StringCallback() {

                                                @Override
                                                public void onSuccess(String result) {
                                                    Log.e("httpTest", "onSuccess: " + result);

                                                    if (!TextUtils.isEmpty(result)) {
                                                        Gson gson = new Gson();
                                                        XinFuGetRedInfoResponse xinGetRedResponse = gson.fromJson(result, XinFuGetRedInfoResponse.class);

                                                        // The retry result is handled exactly like the first
                                                        // private-chat reply, including the sender check.
                                                        if (xinGetRedResponse.getCode() == 0) {
                                                            if(xinGetRedResponse.getData().getIs_exp() == 1){
                                                                uiMessage.setExtra("{\"show_state\":2}");
                                                                RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":2}");
                                                            }

                                                            if(xinGetRedResponse.getData().getPack_num() == xinGetRedResponse.getData().getRec_num()){
                                                                uiMessage.setExtra("{\"show_state\":3}");
                                                                RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":3}");
                                                            }

                                                            if(xinGetRedResponse.getData().getIs_get() == 1){
                                                                uiMessage.setExtra("{\"show_state\":1}");
                                                                RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":1}");
                                                            }


                                                            // A sender tapping their own private packet always
                                                            // goes to the details activity, even before anyone
                                                            // takes it.
                                                            if (xinGetRedResponse.getData().getIs_get() == 1 || UserID.equals(uiMessage.getSenderUserId())) {
                                                                Intent intent = new Intent(context, MyWalletRedPackageActivity.class);
                                                                intent.putExtra("targetId", uiMessage.getTargetId());
                                                                intent.putExtra("send_type", 1);
                                                                intent.putExtra("bribery_id", rBriberyMessage.getBribery_ID());
                                                                intent.putExtra("sender_user_id", uiMessage.getSenderUserId());
                                                                intent.putExtra("send_name",  xinGetRedResponse.getData().getNick_name());
                                                                intent.putExtra("UserID", UserID);
                                                                intent.putExtra("UserName", UserName);
                                                                intent.putExtra("UserHeadUrl", UserHeadUrl);
                                                                context.startActivity(intent);
                                                            } else {
                                                                show_dialog(rBriberyMessage.getBribery_ID(),uiMessage.getTargetId(), uiMessage.getSenderUserId(),  xinGetRedResponse.getData().getNick_name(), 1,xinGetRedResponse.getData().getPack_type(),uiMessage.getMessageId(),uiMessage);

                                                            }
                                                        }
                                                    }
                                                }

                                                // A failed retry leaves the row unchanged.
                                                @Override
                                                public void onFaileure(int code, Exception e) {

                                                }
                                            });
                                        }
                                    }
                                }

                                // A failed token request leaves the row unchanged.
                                @Override
                                public void onFaileure(int code, Exception e) {

                                }
                            });
                        }
                    }
                }

                // A failed first lookup leaves the row unchanged.
                @Override
                public void onFaileure(int code, Exception e) {

                }
            });
        }

    }
    /**
     * Shows a one-item menu on long press, titled with the sender's name, and deletes the message
     * when that item is chosen.
     */
    @Override
    public void onItemLongClick(View view, int position, JrmfRedPacketMessage data, final UIMessage UIMessage) {

        String name;
        // For any type except the two public-service types, the title comes from the cached user
        // info of the sender. For public-service types it comes from the service profile for the
        // target. A missing entry gives a null title.
        if (!UIMessage.getConversationType().getName().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE.getName()) && !UIMessage.getConversationType().getName().equals(Conversation.ConversationType.PUBLIC_SERVICE.getName())) {

            UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(UIMessage.getSenderUserId());
            name = userInfo == null ? null : userInfo.getName();
        } else {
            // Maps the conversation type's numeric value to the matching PublicServiceType for the
            // profile lookup.
            Conversation.PublicServiceType publicServiceType = Conversation.PublicServiceType.setValue(UIMessage.getConversationType().getValue());
            PublicServiceProfile info = RongUserInfoManager.getInstance().getPublicServiceProfile(publicServiceType, UIMessage.getTargetId());
            name = info == null ? null : info.getName();
        }

        String[] items;
            // The array holds only the delete entry, so index 0 is the only action the listener
            // handles.
            items = new String[]{view.getContext().getResources().getString(R.string._de_dialog_item_message_delete)};

        ArraysDialogFragment.newInstance(name, items).setArraysDialogItemListener(new ArraysDialogFragment.OnArraysDialogItemListener() {
            @Override
            public void OnArraysDialogItemClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Deletes just this message id through the IM client with no result
                        // callback. The row's removal from the list depends on the library.
                        RongIM.getInstance().getRongIMClient().deleteMessages(new int[]{UIMessage.getMessageId()}, null);
                        break;
                    default:
                        break;
                }
            }
        }).show(((FragmentActivity)view.getContext()).getSupportFragmentManager());
    }

    /**
     * Inflates a new row and caches its child views in a ViewHolder tag for bindView. It also
     * refreshes the shared context and user fields that the tap handlers read.
     */
    @Override
    public View newView(Context context, ViewGroup group) {
        this.context = context;
        // Inflated with a null parent, so layout parameters come from the list when the row is
        // attached.
        View view = LayoutInflater.from(context).inflate(R.layout._bribery_item, null);
        ViewHolder holder = new ViewHolder();
        holder.layout = (RelativeLayout) view.findViewById(R.id.layout);
        holder.tv_bri_mess = (TextView) view.findViewById(R.id.tv_bri_mess);
        holder.tv_bri_target = (TextView) view.findViewById(R.id.tv_bri_target);
        holder.tv_bri_name = (TextView) view.findViewById(R.id.tv_bri_name);
        holder.bri_bg = (RelativeLayout) view.findViewById(R.id.bri_bg);

        view.setTag(holder);

        // Indexes 0 to 3 hold the user id, name, avatar URL and token, in that order. They are
        // read again on each newView, so later rows pick up changed user data.
        String[] userDatas = JrmfUserUtils.getUserData(context);
        UserID = userDatas[0];
        UserName = userDatas[1];
        UserHeadUrl = userDatas[2];
        Md5Token = userDatas[3];
        return view;
    }

    /**
     * Tells the sender that the current user opened the packet. The message goes as a directional
     * message to only UserID and sendID, with a fixed push text. isGetDone 0 maps to "1" and any
     * other count to "0"; for example, a getHasLeft of 0 sends "1" and 3 sends "0".
     */
    private void sendOpenedMessage(final String targid, final Conversation.ConversationType type, String packetId, String sendID,String sendNickName,int isGetDone) {
        JrmfRedPacketOpenedMessage message = JrmfRedPacketOpenedMessage.obtain(sendID, sendNickName, UserID, packetId, isGetDone == 0 ? "1" : "0", UserName);
        // Sends nothing when the IM instance or its client is null.
        if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
            // All three send callbacks are empty, so send success or error does not change this
            // row.
            RongIM.getInstance().sendDirectionalMessage(type, targid, message, new String[]{UserID, sendID}, "您收到了一条消息", null, new IRongCallback.ISendMessageCallback() {
                @Override
                public void onAttached(Message message) {

                }

                @Override
                public void onSuccess(Message message) {

                }

                @Override
                public void onError(Message message, RongIMClient.ErrorCode errorCode) {

                }
            });
        }
    }


    /**
     * Called by MyWalletRedOpenDialog through the listener set in show_dialog. It stores
     * show_state 1 in memory and in the stored message so the row redraws as taken. message_id is
     * only logged; the id written comes from uiMessage.
     */
    @Override
    public void OnItemClick(int message_id, UIMessage uiMessage) {
        Log.e("message_id","message_id="+message_id);

        uiMessage.setExtra("{\"show_state\":1}");
        RongIMClient.getInstance().setMessageExtra(uiMessage.getMessageId(),"{\"show_state\":1}");
    }

    /**
     * Builds the open dialog with the packet, sender and current user's data and registers this
     * provider as its listener. The dialog's click therefore ends in OnItemClick. send_type is 0
     * from groups and 1 from other conversations.
     */
    public void show_dialog(String Briberyid, String targetID, String sendUserid, String sendusername, int send_type,int pack_type,int messageId,UIMessage uimessage) {
        MyWalletRedOpenDialog cDialog = new MyWalletRedOpenDialog(context, Briberyid, targetID, send_type, sendUserid,sendusername, UserID, UserName,pack_type,messageId,uimessage);
        cDialog.setItemClickListener(this);
        cDialog.show();
    }
}
