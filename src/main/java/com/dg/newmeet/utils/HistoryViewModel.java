/*
 * Gives the history screens one boolean LiveData, whose value is set once when the view model is
 * built.
 */
package com.dg.newmeet.utils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dg.newmeet.network.user.UserSessionManager;

/**
 * Drives the history lists: emits true while a session exists, so the list loads when observed.
 */
public class HistoryViewModel extends ViewModel {

    /**
     * The session check runs only at construction, and nothing in this class changes the value
     * afterwards.
     */
    private final MutableLiveData<Boolean> refreshTrigger = new MutableLiveData<>(UserSessionManager.hasAuthKey());

    public LiveData<Boolean> getRefreshTrigger() {
        return refreshTrigger;
    }
}
