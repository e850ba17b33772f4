/*
 * Observer that ignores every event, errors included, for subscriptions whose results are not
 * needed.
 */
package com.dg.newmeet.network;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class NoOpObserver<T> implements Observer<T> {

    @Override
    public void onNext(T t) {

    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
