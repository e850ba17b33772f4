package com.dg.newmeet.vip.state;

import androidx.lifecycle.s;

/**
 * The value changes only in the overrides below: true in d() and false in e().
 */
public class MutableBoolLiveData extends s<Boolean> {

    @Override
    protected void d() {
        b(true);
    }

    @Override
    protected void e() {
        b(false);
    }
}
