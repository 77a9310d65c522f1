/*
 * Renders the opened-red-packet notice as a centered chat row and builds its conversation-list
 * summary. bindView and getContentSummary both choose the text by comparing the current user id
 * with the opener and sender ids. The three cases are: the viewer opened their own packet, the
 * viewer opened someone else's packet, or someone opened the viewer's packet. Any other viewer
 * gets no text. Empty nicknames are filled in from CurrentUser.getNameById. newView saves the
 * Context that bindView later needs, and the clickable part of the row is a ClickPacketSpan.
 */
package com.valnotor.machat.utils.extend;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.server.utils.NLog;
import com.velnetor.tools.utils.StringUtil;

import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

import java.lang.ref.WeakReference;

/**
 * Registers this provider for JrmfRedPacketOpenedMessage content. The row is shown centered with
 * no portrait, and its summary is not prefixed with the sender name.
 */
@ProviderTag(messageContent = JrmfRedPacketOpenedMessage.class, showSummaryWithName = false, showPortrait = false, centerInHorizontal = true)
public class JrmfRedPacketOpenMessageProvider extends IContainerItemProvider.MessageProvider<JrmfRedPacketOpenedMessage> {

    /**
     * Set in newView and read by bindView for the placeholder string and the span's context, so it
     * holds the Context that last inflated a row.
     */
    private Context mContext;

    @Override
    public void bindView(View view, int i, JrmfRedPacketOpenedMessage jrmfRedPacketOpenedMessage, UIMessage uiMessage) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Clearing the text first matters because rows are reused. Without it, an early return, or
        // a viewer who is neither opener nor sender, would keep the previous message's text.
        holder.packet_message.setText("");
        if (jrmfRedPacketOpenedMessage!=null){

            String currUserId=CurrentUser.getUserId();

            String openPacketId = jrmfRedPacketOpenedMessage.getOpenPacketId();
            String sendPacketId = jrmfRedPacketOpenedMessage.getSendPacketId();
            String packetId = jrmfRedPacketOpenedMessage.getPacketId();


            // Without all three ids the viewer's role cannot be decided, so the row is left
            // blank.
            if(TextUtils.isEmpty(currUserId)|| TextUtils.isEmpty(openPacketId)|| TextUtils.isEmpty(sendPacketId)){
                NLog.i("JrmfRedPacketOpenedMessage:","id不能为空!!!");
                return;
            }

            // The viewer is the opener, and the text depends on whether the viewer also sent the
            // packet.
            if(currUserId.equals(openPacketId)){
                String msg;
                if(currUserId.equals(sendPacketId)){
                    // Only the exact string "1" selects the done variant of the text. Any other
                    // value, including null, gives the plain variant.
                    if ("1".equals(jrmfRedPacketOpenedMessage.getIsGetDone())) {
                        msg = RongContext.getInstance().getString(R.string.jrmf_get_self_rp_and_done);
                    } else {
                        msg = RongContext.getInstance().getString(R.string.jrmf_get_self_rp);
                    }
                } else {
                    String sendNickName = jrmfRedPacketOpenedMessage.getSendNickName();
                    // A null or empty nickname in the message is replaced by the cached name for
                    // the sender id, or by its "user<id>" label.
                    if(sendNickName==null|| StringUtil.isEmpty(sendNickName)){
                        sendNickName = CurrentUser.getNameById(sendPacketId);
                    }

                    msg = String.format(RongContext.getInstance().getString(R.string.jrmf_get_other_rp), sendNickName);
                }
                SpannableString tSS = new SpannableString(msg);
                // This resource string is the substring that becomes clickable, and its first
                // occurrence in the built message positions both spans.
                String holderRedPacket = mContext.getResources().getString(R.string.index_of_red_packet);
                int indexOfRedPacket = msg.indexOf(holderRedPacket);
                // Both spans cover the same range. A placeholder of length 2 found at index 5
                // covers characters 5 and 6, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either
                // edge outside the range.
                tSS.setSpan(new ClickPacketSpan(packetId,sendPacketId,mContext), indexOfRedPacket, indexOfRedPacket+holderRedPacket.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new ForegroundColorSpan(Color.parseColor("#fa9d3b")),
                        indexOfRedPacket,indexOfRedPacket+holderRedPacket.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.packet_message.setText(tSS);
                // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
                // The transparent highlight stops the tapped range from showing a selection color.
                holder.packet_message.setMovementMethod(LinkMovementMethod.getInstance());
                holder.packet_message.setHighlightColor(Color.TRANSPARENT);


            }else if(currUserId.equals(sendPacketId)){
                // The viewer sent the packet and someone else opened it, so the opener's name is
                // formatted into the text.
                String openNickName  = jrmfRedPacketOpenedMessage.getOpenNickName();

                if(openNickName==null||StringUtil.isEmpty(openNickName)){
                    openNickName = CurrentUser.getNameById(openPacketId);
                }

                String msg;
                // The same "1" check chooses between the done and plain variants of the
                // sender-side text.
                if ("1".equals(jrmfRedPacketOpenedMessage.getIsGetDone())) {
                    msg = String.format(RongContext.getInstance().getString(R.string.jrmf_other_get_self_rp_done), openNickName);

                } else {
                    msg = String.format(RongContext.getInstance().getString(R.string.jrmf_other_get_self_rp), openNickName);
                }

                SpannableString tSS = new SpannableString(msg);

                String holderRedPacket = mContext.getResources().getString(R.string.index_of_red_packet);
                int indexOfRedPacket = msg.indexOf(holderRedPacket);
                tSS.setSpan(new ClickPacketSpan(packetId,sendPacketId,mContext), indexOfRedPacket, indexOfRedPacket+holderRedPacket.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tSS.setSpan(new ForegroundColorSpan(Color.parseColor("#fa9d3b")),
                        indexOfRedPacket,indexOfRedPacket+holderRedPacket.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.packet_message.setText(tSS);
                holder.packet_message.setMovementMethod(LinkMovementMethod.getInstance());
                holder.packet_message.setHighlightColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public Spannable getContentSummary(JrmfRedPacketOpenedMessage jrmfRedPacketOpenedMessage) {
        if(jrmfRedPacketOpenedMessage==null){
            return null;
        }
        String currUserId=CurrentUser.getUserId();

        String openPacketId = jrmfRedPacketOpenedMessage.getOpenPacketId();
        String sendPacketId = jrmfRedPacketOpenedMessage.getSendPacketId();

        // Follows the same rules as bindView, but returns null where bindView would leave the row
        // blank.
        if(TextUtils.isEmpty(currUserId)|| TextUtils.isEmpty(openPacketId)|| TextUtils.isEmpty(sendPacketId)){
            return null;
        }

        // Stays null when the viewer is neither opener nor sender, so such messages get no
        // summary.
        SpannableString msg=null;

        if(currUserId.equals(openPacketId)){
            String msgContent;
            if(currUserId.equals(sendPacketId)){
                if ("1".equals(jrmfRedPacketOpenedMessage.getIsGetDone())) {
                    msgContent = RongContext.getInstance().getString(R.string.jrmf_get_self_rp_and_done);
                } else {
                    msgContent = RongContext.getInstance().getString(R.string.jrmf_get_self_rp);
                }
            } else {
                String sendNickName = jrmfRedPacketOpenedMessage.getSendNickName();
                if(sendNickName==null||StringUtil.isEmpty(sendNickName)){
                    sendNickName = CurrentUser.getNameById(sendPacketId);
                }

                msgContent = String.format(RongContext.getInstance().getString(R.string.jrmf_get_other_rp), sendNickName);
            }

            // The summary is plain text, with no clickable or colored span.
            msg = new SpannableString(msgContent);

        }else if(currUserId.equals(sendPacketId)){
            String openNickName  = jrmfRedPacketOpenedMessage.getOpenNickName();

            if(openNickName==null||StringUtil.isEmpty(openNickName)){
                openNickName = CurrentUser.getNameById(openPacketId);
            }

            String msgContent;
            if ("1".equals(jrmfRedPacketOpenedMessage.getIsGetDone())) {
                msgContent = String.format(RongContext.getInstance().getString(R.string.jrmf_other_get_self_rp_done), openNickName);

            } else {
                msgContent = String.format(RongContext.getInstance().getString(R.string.jrmf_other_get_self_rp), openNickName);
            }

            msg = new SpannableString(msgContent);
        }
        return msg;

    }

    @Override
    public void onItemClick(View view, int i, JrmfRedPacketOpenedMessage jrmfRedPacketOpenedMessage, UIMessage uiMessage) {

    }

    @Override
    public void onItemLongClick(View view, int i, JrmfRedPacketOpenedMessage jrmfRedPacketOpenedMessage, UIMessage uiMessage) {

    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        // Stored for bindView. The row is inflated without a parent, so layout params on the
        // layout file's root are not applied.
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout._open_packet, null);
        ViewHolder holder = new ViewHolder();
        holder.packet_message = (TextView) view.findViewById(R.id.packet_message);
        view.setTag(holder);
        return view;
    }

    /**
     * The clickable part of the message. It keeps the packet and sender ids and reads the user
     * data when it is constructed.
     */
    static class ClickPacketSpan extends ClickableSpan{
        String packetId,sendPacketId;

        /**
         * The weak reference lets the span, which lives inside the TextView's text, hold the
         * Context without keeping it from being collected.
         */
        private WeakReference<Context> reference;
        private String UserID="";//用户ID
        private String UserName="";//用户名称
        private String UserHeadUrl="";//用户头像
        private String Md5Token="";//用户签名

        public ClickPacketSpan(String packetId, String sendPacketId, Context context) {
            reference = new WeakReference<>(context);
            this.packetId = packetId;
            this.sendPacketId = sendPacketId;
            // Expects at least four entries, read in order as id, name, portrait URL and signature
            // token.
            String[] userDatas = JrmfUserUtils.getUserData(context);
            UserID = userDatas[0];
            UserName = userDatas[1];
            UserHeadUrl = userDatas[2];
            Md5Token = userDatas[3];
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Replaces the link color with the red_trans resource and removes the underline that
            // ClickableSpan draws by default.
            ds.setColor(RongContext.getInstance().getResources().getColor(R.color.red_trans));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // A tap only writes the sender id to the static SendUser.sendUserId field.
            SendUser.sendUserId = sendPacketId;
        }

    }

    /**
     * Attached to the row with setTag in newView and fetched with getTag in bindView, so
     * findViewById runs once per inflated row.
     */
    class ViewHolder {
        TextView packet_message;
    }
}
