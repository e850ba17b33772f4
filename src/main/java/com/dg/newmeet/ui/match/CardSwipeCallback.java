package com.dg.newmeet.ui.match;

/**
 * Events a card stack reports to its host, for cards, paging and preview.
 */
public interface CardSwipeCallback {
    void onCardPassed(MatchedUser info);

    void onCardLiked(MatchedUser info);

    void onLoadMore();

    void onRefresh();

    void onCardShown(MatchedUser info);

    void onCardStarted(MatchedUser info);

    void onScrollEnd();

    void onDataReady();

    void onPreviewStopped();

    void onMatchStarted();

    void onMatchFound(MatchedUser info);

    void onPeerLiked(MatchedUser info);

    void onPeerUnliked();

    void onMatchReset();
}
