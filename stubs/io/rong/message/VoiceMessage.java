// Stand-in for RongCloud IMLib (not served by any registry): a voice message, encoded as
// {"uri":audio url,"duration":seconds,"extra":extra}.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:VcMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class VoiceMessage extends MessageContent {
    private Uri uri;
    private int duration;
    private String extra;

    /**
     * This stub has no obtain factory, so a VoiceMessage can only be built from encoded bytes,
     * unlike the library, which offers VoiceMessage.obtain.
     */
    public VoiceMessage(byte[] data) {
        JSONObject json = readJson(data);
        String url = json.optString("uri", null);
        uri = url == null ? null : Uri.parse(url);
        duration = json.optInt("duration");
        extra = json.optString("extra", null);
    }

    public Uri getUri() {
        return uri;
    }

    public int getDuration() {
        return duration;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("uri", uri == null ? null : uri.toString());
            json.put("duration", duration);
            json.put("extra", extra);
        } catch (JSONException ignored) {
        }
        return writeJson(json);
    }
}
