package com.dg.newmeet.vip.state;

import androidx.lifecycle.MutableLiveData;

/**
 * The value changes only in the overrides below: true in onActive() and false in onInactive().
 */
public class MutableBoolLiveData extends MutableLiveData<Boolean> {

    @Override
    protected void onActive() {
        setValue(true);
    }

    @Override
    protected void onInactive() {
        setValue(false);
    }
}
