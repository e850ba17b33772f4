/*
 * Delivers either the parsed result of a request or the error that ended it.
 */
package com.dg.newmeet.network;

public interface ResponseCallback<T> {
    void onSuccess(T t);

    void onFailure(Throwable t);
}
