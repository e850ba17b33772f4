/*
 * One callback per message kind. MessageStatsReporter implements all thirteen, acting on text,
 * image, voice, seduceCall and seduceVideo and leaving the rest empty.
 */
package com.dg.newmeet.im.message;

public interface IMDispatcher {
    void voiceMsg(String durationLabel);

    void videoEnd(String duration);

    void matchUser(MatchMessage matchMessage);

    void videoTimeout(String targetId);

    void imageMsg(String url);

    void matchBaoBao(MatchMessage matchMessage);

    void videoBusy(String targetId);

    void videoCancel(String targetId);

    void seduceCall();

    void videoReject(String targetId);

    void textMsg(String text);

    void giftIm(GiftMessage giftMessage);

    void seduceVideo(String imageUrl);
}
