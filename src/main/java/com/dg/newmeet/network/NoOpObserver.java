package com.dg.newmeet.network;

import f.a.i_2;
import f.a.n.b_2;

/**
 * All four callbacks are empty, so items, errors and completion are discarded.
 */
public class NoOpObserver<T> implements i_2<T> {

    @Override
    public void a(T responseBeanBaseResponse) {

    }

    @Override
    public void a(b_2 d) {

    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
