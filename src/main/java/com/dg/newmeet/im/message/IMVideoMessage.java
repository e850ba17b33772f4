/*
 * Holds the video and preview URLs of a video message; it has getters only.
 */
package com.dg.newmeet.im.message;

/**
 * Body of a SEDUCE/7001 message: the video's URL (content) and its preview image.
 */
public class IMVideoMessage {
    private String content;
    private String image;

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }
}
