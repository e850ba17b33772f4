/*
 * A one-method callback that hands a single value of type T to its receiver, and can be given as a
 * lambda or a method reference.
 */
package com.dg.newmeet.utils.callback;

@FunctionalInterface
public interface ValueCallback<T> {
    void onValue(T value);
}
