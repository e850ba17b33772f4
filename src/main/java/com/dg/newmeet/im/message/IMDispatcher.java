package com.dg.newmeet.im.message;

/**
 * One callback per message kind. Implementers must supply every method and leave the unwanted ones
 * empty.
 */
public interface IMDispatcher {
    void voiceMgs(String targetId);

    void videoEnd(String targetId);

    void matchUser(MatchMessage matchMessage);

    void videoTimeout(String targetId);

    void imageMgs(String targetId);

    void matchBaoBao(MatchMessage matchMessage);

    void videoBusy(String targetId);

    void videoCancel(String targetId);

    void seduceCall();

    void videoReject(String targetId);

    void textMgs(String targetId);

    void giftIm(GiftMessage giftMessage);

    void seduceVideo(String targetId);
}
