/*
 * Stand-in for the IM SDK (io.rong.*): a named command with a data string (e.g. "friend_del",
 * "post_comment_msg"), sent e.g. by the app's server stand-in through ImCloud.publishSystemMessage.
 * JSON {name, data, user}; stored, not counted.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "im:CmdNtf", flag = MessageTag.ISPERSISTED)
public class CommandNotificationMessage extends MessageContent {
    private String name;
    private String data;

    public CommandNotificationMessage() {
    }

    public CommandNotificationMessage(byte[] bytes) {
        JSONObject json = Json.parse(bytes);
        name = json.optString("name", null);
        data = json.optString("data", null);
        setUserInfo(parseJsonToUserInfo(json.optJSONObject("user")));
    }

    public static CommandNotificationMessage obtain(String name, String data) {
        CommandNotificationMessage command = new CommandNotificationMessage();
        command.name = name;
        command.data = data;
        return command;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("name", name);
            json.putOpt("data", data);
            json.putOpt("user", getJSONUserInfo());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Json.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }

    public static final Creator<CommandNotificationMessage> CREATOR = new Creator<CommandNotificationMessage>() {
        @Override
        public CommandNotificationMessage createFromParcel(Parcel in) {
            return new CommandNotificationMessage(in.createByteArray());
        }

        @Override
        public CommandNotificationMessage[] newArray(int size) {
            return new CommandNotificationMessage[size];
        }
    };

    @Override
    public String toString() {
        return "CommandNotificationMessage{" + name + "}";
    }
}
