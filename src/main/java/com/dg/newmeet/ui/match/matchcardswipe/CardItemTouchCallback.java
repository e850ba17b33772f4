/*
 * An ItemTouchHelper callback that lets cards be swiped left or right, never dragged, and only
 * under CardLayoutManager. While a swipe is in progress, onChildDraw turns the offset into a ratio
 * in [-1, 1] against the swipe threshold, tilts and shrinks the card at adapter position 0, and
 * reports the ratio and direction to CardSwipeListener. A finished swipe goes to onCardSwiped, and
 * clearView undoes the tilt. The listener is optional, and every call checks it first.
 */
package com.dg.newmeet.ui.match.matchcardswipe;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.utils.Logger;

public class CardItemTouchCallback extends ItemTouchHelper.Callback {

    private CardSwipeListener listener;


    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are 0, so cards never reorder; under any other layout manager the swipe flags
        // are 0 too, and nothing moves.
        return  ItemTouchHelper.Callback.makeMovementFlags(  0,    recyclerView.getLayoutManager() instanceof CardLayoutManager  ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Any touch listener on the swiped card is removed before the listener is told, so the
        // card no longer handles touches of its own.
        viewHolder.itemView.setOnTouchListener(null);
        if(listener != null){
            listener.onCardSwiped(viewHolder,direction);
        }

    }

    /**
     * For example, a 1080 px wide list and a factor of 0.5 give 540.
     */
    private float getSwipeThresholdWidth(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return recyclerView.getWidth() * getSwipeThreshold(viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        int pos = viewHolder.getAdapterPosition();
        Logger.debug("xxn","pos:" + pos);

        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // A zero threshold makes any non-zero dX infinite, which the clamp turns into -1 or 1.
            float ratio = dX / getSwipeThresholdWidth(recyclerView,viewHolder);

            // Limit ratio to [ -1, 1 ] range
            if(ratio > 1){
                ratio = 1;
            }else if(ratio < -1){
                ratio = -1;
            }


            Logger.debug("xxn","childcount: " + recyclerView.getChildCount());
            // Only the card at adapter position 0 is tilted, and NO_POSITION (-1) skips this. For
            // ratio 0.5: rotation 7.5 degrees, scale 0.98, and a drop of height/15 × 0.5, which is
            // 50 px for a 1500 px card.
            if(pos == 0){
                itemView.setRotation((ratio * 15));
                itemView.setScaleX(1 - Math.abs(ratio) *0.04f);
                itemView.setScaleY(1 - Math.abs(ratio) *0.04f);
                itemView.setTranslationY(Math.abs(ratio) * itemView.getMeasuredHeight()/15);

            }
            // Called for every card being swiped, not only the one at position 0.
            if(listener != null){
                if(dX == 0){
                    // With dX == 0 the ratio is 0, so the reported direction is RIGHT.
                    listener.onCardPreview(viewHolder, ((ratio < 0) ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT));
                }else{
                    listener.onCardDragged(viewHolder, ratio, ((ratio < 0) ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT));
                }
            }
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super resets the translation, and the lines below undo what onChildDraw set; onCardReset
        // runs in between, while the card still has its rotation and scale.
        super.clearView(recyclerView, viewHolder);
        if(listener != null){
            listener.onCardReset(viewHolder);
        }
        viewHolder.itemView.setRotation(0);
        viewHolder.itemView.setTranslationY(0);
        viewHolder.itemView.setScaleX(1);
        viewHolder.itemView.setScaleY(1);
    }

    public void setCardSwipeListener(CardSwipeListener listener){
        this.listener = listener;
    }
}
