/*
 * The old and new items may have different types A and B, so entries of one kind can be matched
 * against entries of another.
 */
package com.dg.newmeet.utils.callback;

/**
 * Tells whether two list items stand for the same entry.
 */
public interface ItemComparator<A, B> {
    boolean isSame(A oldItem, B newItem);
}
