/*
 * Stacks every adapter item centered in the RecyclerView, rebuilding all of them on each layout
 * pass and putting position 0 on top. The constructor throws NullPointerException if the
 * RecyclerView or the ItemTouchHelper is null, and keeps the RecyclerView so the touch listener
 * can look up the child's ViewHolder. Only the card at position 0 gets that listener.
 */
package com.dg.newmeet.ui.match.matchcardswipe;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MotionEventCompat;

public class CardLayoutManager extends RecyclerView.LayoutManager {

    private RecyclerView recyclerView;

    public CardLayoutManager(RecyclerView recyclerView, ItemTouchHelper itemTouchHelper) {
        this.recyclerView = requireNonNull(recyclerView);
        requireNonNull(itemTouchHelper);
    }

    /**
     * Throws a NullPointerException with no message on null; otherwise returns the argument
     * unchanged.
     */
    private <T> T requireNonNull(T v){
        if(v == null){
            throw new NullPointerException();
        }
        return v;
    }

    /**
     * Returns false, so the touched view's own touch handling still runs after this listener.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            recyclerView.getChildViewHolder(v);
            MotionEventCompat.getActionMasked(event);
            return false;
        }
    };

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Detaching first means each child is re-added exactly once below, with no copies left
        // from the previous pass.
        detachAndScrapAttachedViews(recycler);
        // Center every item; only the item at position 0 gets the touch listener
        for(int i = getItemCount() - 1; i >= 0; i--){
            View view =  recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int widthSpace = getWidth() - getDecoratedMeasuredWidth(view);
            int heightSpace = getHeight() - getDecoratedMeasuredHeight(view);

            // Integer division centers the card and floors odd gaps: a 1080 px wide parent with a
            // 901 px card gives widthSpace 179 and l 89.
            int l = widthSpace / 2;
            int t = heightSpace / 2;

            layoutDecoratedWithMargins(view, l, t, l + getDecoratedMeasuredWidth(view), t + getDecoratedMeasuredHeight(view));
            if (i == 0) {
                view.setOnTouchListener(touchListener);
            }

        }
    }
}
