/*
 * Defines a custom RongCloud message recording that a red packet was opened: sender and opener ids
 * and nicknames, the packet id and whether the packet is now fully claimed. It is stored but not
 * counted as unread. encode writes the fields as a UTF-8 JSON object, the byte-array constructor
 * reads them back, and parceling reuses the same bytes, so a field added to only one of these
 * paths, or to obtain, is lost on the way.
 */
package com.valnotor.machat.utils.extend;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 红包被领取的灰色提示：发红包人 id 和昵称、领取人 id 和昵称、红包 id，以及是否已被领完（"1" 领完，"0" 没有）。
 * JSON {send_packet_id, send_nick_name, open_packet_id, packet_id, is_get_done, open_nick_name, user}；
 * 存储，不计入未读。
 */
@MessageTag(value = "MC:RedPacketOpenedMsg", flag = MessageTag.ISPERSISTED)
public class JrmfRedPacketOpenedMessage extends MessageContent {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private String sendPacketId;
    private String sendNickName;
    private String openPacketId;
    private String packetId;
    private String isGetDone;
    private String openNickName;

    public JrmfRedPacketOpenedMessage() {
    }

    public JrmfRedPacketOpenedMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, UTF_8));
            // Missing keys decode to empty strings, so a received message holds no null fields.
            sendPacketId = json.optString("send_packet_id", "");
            sendNickName = json.optString("send_nick_name", "");
            openPacketId = json.optString("open_packet_id", "");
            packetId = json.optString("packet_id", "");
            // Unlike the other fields, a missing flag reads as "0", so a payload without it shows
            // the packet as not fully claimed.
            isGetDone = json.optString("is_get_done", "0");
            openNickName = json.optString("open_nick_name", "");
            setUserInfo(parseJsonToUserInfo(json.optJSONObject("user")));
        } catch (JSONException e) {
            // Malformed JSON fails with an unchecked exception, since the constructor cannot
            // declare a checked one.
            throw new IllegalArgumentException("not a red packet opened message", e);
        }
    }

    /**
     * Arguments map one-to-one to fields; sender user info is not set here.
     */
    public static JrmfRedPacketOpenedMessage obtain(String sendPacketId, String sendNickName, String openPacketId,
                                                    String packetId, String isGetDone, String openNickName) {
        JrmfRedPacketOpenedMessage message = new JrmfRedPacketOpenedMessage();
        message.sendPacketId = sendPacketId;
        message.sendNickName = sendNickName;
        message.openPacketId = openPacketId;
        message.packetId = packetId;
        message.isGetDone = isGetDone;
        message.openNickName = openNickName;
        return message;
    }

    public String getSendPacketId() {
        return sendPacketId;
    }

    public String getSendNickName() {
        return sendNickName;
    }

    public String getOpenPacketId() {
        return openPacketId;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getIsGetDone() {
        return isGetDone;
    }

    public String getOpenNickName() {
        return openNickName;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // put with a null value removes the key, so a null field is left out of the JSON.
            json.put("send_packet_id", sendPacketId);
            json.put("send_nick_name", sendNickName);
            json.put("open_packet_id", openPacketId);
            json.put("packet_id", packetId);
            // If isGetDone is null the key is left out, and the receiver then reads "0".
            json.put("is_get_done", isGetDone);
            json.put("open_nick_name", openNickName);
            // putOpt skips a null, so no user key is written when no user info is set.
            json.putOpt("user", getJSONUserInfo());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString().getBytes(UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the JSON bytes, so user info travels inside them.
        dest.writeByteArray(encode());
    }

    public static final Creator<JrmfRedPacketOpenedMessage> CREATOR = new Creator<JrmfRedPacketOpenedMessage>() {
        @Override
        public JrmfRedPacketOpenedMessage createFromParcel(Parcel in) {
            // Decodes with the same constructor used for received messages.
            return new JrmfRedPacketOpenedMessage(in.createByteArray());
        }

        @Override
        public JrmfRedPacketOpenedMessage[] newArray(int size) {
            return new JrmfRedPacketOpenedMessage[size];
        }
    };
}
