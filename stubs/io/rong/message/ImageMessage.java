// Stand-in for RongCloud IMLib (not served by any registry): an image message, encoded as
// {"imageUri":url,"extra":extra}.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:ImgMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class ImageMessage extends MessageContent {
    /**
     * Only the remote URL is kept, while the library's ImageMessage also carries a thumbnail and a
     * local URI.
     */
    private Uri mediaUrl;
    private String extra;

    public ImageMessage(byte[] data) {
        JSONObject json = readJson(data);
        String url = json.optString("imageUri", null);
        mediaUrl = url == null ? null : Uri.parse(url);
        extra = json.optString("extra", null);
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("imageUri", mediaUrl == null ? null : mediaUrl.toString());
            json.put("extra", extra);
        } catch (JSONException ignored) {
        }
        return writeJson(json);
    }
}
