/*
 * Carries a transfer description and the sender's user info as UTF-8 JSON with the keys
 * transfer_desp and user. The byte constructor reads back what encode writes. The Parcel path
 * reuses the same pair: writeToParcel writes the encode() bytes, and CREATOR rebuilds through the
 * byte constructor, so the parcel and wire formats match.
 */
package com.valnotor.machat.utils.extend;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 转账消息（只接收显示）：转账说明。JSON {transfer_desp, user}；存储并计入未读。
 */
@MessageTag(value = "MC:TransferMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class JrmfTransferAccountsMessage extends MessageContent {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private String transferDesp;

    public JrmfTransferAccountsMessage() {
    }

    /**
     * Malformed JSON becomes an IllegalArgumentException. A missing transfer_desp becomes an empty
     * string rather than null. A missing user object is handed to parseJsonToUserInfo as null.
     */
    public JrmfTransferAccountsMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, UTF_8));
            transferDesp = json.optString("transfer_desp", "");
            setUserInfo(parseJsonToUserInfo(json.optJSONObject("user")));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a transfer message", e);
        }
    }

    public String getTransferDesp() {
        return transferDesp;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // With the default constructor transferDesp is null, and put then drops the key, so
            // decoding those bytes yields an empty description.
            json.put("transfer_desp", transferDesp);
            // putOpt skips the key when there is no user info JSON, so a message without sender
            // info encodes with only transfer_desp.
            json.putOpt("user", getJSONUserInfo());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString().getBytes(UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }

    public static final Creator<JrmfTransferAccountsMessage> CREATOR = new Creator<JrmfTransferAccountsMessage>() {
        @Override
        public JrmfTransferAccountsMessage createFromParcel(Parcel in) {
            return new JrmfTransferAccountsMessage(in.createByteArray());
        }

        @Override
        public JrmfTransferAccountsMessage[] newArray(int size) {
            return new JrmfTransferAccountsMessage[size];
        }
    };
}
