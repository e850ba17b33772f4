/*
 * Callbacks for a card's swipe life: reset, drag progress as a ratio with a direction, a completed
 * swipe, and a preview.
 */
package com.dg.newmeet.ui.match.matchcardswipe;

import androidx.recyclerview.widget.RecyclerView;

public interface CardSwipeListener {

    void onCardReset(RecyclerView.ViewHolder viewHolder);

    void onCardDragged(RecyclerView.ViewHolder viewHolder, float ratio, int direction);

    void onCardSwiped(RecyclerView.ViewHolder viewHolder, int direction);

    void onCardPreview(RecyclerView.ViewHolder viewHolder, int direction);
}
