/*
 * Generic in the view type V, so a listener can receive a specific view class without casting.
 */
package com.dg.newmeet.utils.callback;

/**
 * Click on a list row: the clicked view and its adapter position.
 */
public interface ItemClickListener<V> {
    void onItemClick(V view, int position);
}
