/*
 * Defines a custom RongCloud message carrying a red-packet id, name, greeting and summary text as
 * a UTF-8 JSON object. The byte-array constructor reverses encode, and parceling reuses the same
 * JSON bytes. A field added to only one of encode, the byte constructor or obtain will not survive
 * sending or parceling.
 */
package com.valnotor.machat.utils.extend;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 红包消息：红包 id（钱包的 transaction_id）、红包名、祝福语和会话列表里显示的摘要。
 * JSON {bribery_id, bribery_name, bribery_message, content, user}；存储并计入未读。
 */
@MessageTag(value = "MC:RedPacketMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class JrmfRedPacketMessage extends MessageContent {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private String bribery_ID;
    private String bribery_Name;
    private String bribery_Message;
    private String content;

    public JrmfRedPacketMessage() {
    }

    /**
     * Missing keys decode to empty strings, so a received message holds no null fields.
     */
    public JrmfRedPacketMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, UTF_8));
            bribery_ID = json.optString("bribery_id", "");
            bribery_Name = json.optString("bribery_name", "");
            bribery_Message = json.optString("bribery_message", "");
            content = json.optString("content", "");
            setUserInfo(parseJsonToUserInfo(json.optJSONObject("user")));
        } catch (JSONException e) {
            // Malformed JSON fails with an unchecked exception, since the constructor cannot
            // declare a checked one.
            throw new IllegalArgumentException("not a red packet message", e);
        }
    }

    /**
     * Builds an outgoing message; sender user info is not set here.
     */
    public static JrmfRedPacketMessage obtain(String briberyId, String briberyName, String briberyMessage, String content) {
        JrmfRedPacketMessage message = new JrmfRedPacketMessage();
        message.bribery_ID = briberyId;
        message.bribery_Name = briberyName;
        message.bribery_Message = briberyMessage;
        message.content = content;
        return message;
    }

    public String getBribery_ID() {
        return bribery_ID;
    }

    public String getBribery_Name() {
        return bribery_Name;
    }

    public String getBribery_Message() {
        return bribery_Message;
    }

    public String getContent() {
        return content;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // put with a null value removes the key, so a null field is left out and reads back as
            // an empty string on the receiving side.
            json.put("bribery_id", bribery_ID);
            json.put("bribery_name", bribery_Name);
            json.put("bribery_message", bribery_Message);
            json.put("content", content);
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

    public static final Creator<JrmfRedPacketMessage> CREATOR = new Creator<JrmfRedPacketMessage>() {
        @Override
        public JrmfRedPacketMessage createFromParcel(Parcel in) {
            // Decodes with the same constructor used for received messages.
            return new JrmfRedPacketMessage(in.createByteArray());
        }

        @Override
        public JrmfRedPacketMessage[] newArray(int size) {
            return new JrmfRedPacketMessage[size];
        }
    };
}
