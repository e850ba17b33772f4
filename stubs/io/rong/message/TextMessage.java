// Stand-in for RongCloud IMLib (not served by any registry): a text message, encoded as
// {"content":text,"extra":extra}.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:TxtMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class TextMessage extends MessageContent {
    private String content;
    private String extra;

    protected TextMessage() {
    }

    public TextMessage(byte[] data) {
        JSONObject json = readJson(data);
        content = json.optString("content");
        extra = json.optString("extra", null);
    }

    public static TextMessage obtain(String text) {
        TextMessage message = new TextMessage();
        message.content = text;
        return message;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // Only content and extra are encoded here, while the library's TextMessage also writes
            // the sender user and mention info when they are set.
            json.put("content", content);
            json.put("extra", extra);
        } catch (JSONException ignored) {
        }
        return writeJson(json);
    }
}
