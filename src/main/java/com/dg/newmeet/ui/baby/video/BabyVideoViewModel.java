/*
 * Supplies the two video screens with LiveData by switching over two holder LiveData values. Both
 * holders start as null and nothing here sets them, so every switchMap takes the repository branch
 * and a new NetworkBoundResource is built.
 */
package com.dg.newmeet.ui.baby.video;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.response.CallRecord;
import com.dg.newmeet.network.response.DailyDuration;

import java.util.List;

public class BabyVideoViewModel extends ViewModel {

    private MutableLiveData<Resource<List<DailyDuration>>> weeklyVideos;
    private MutableLiveData<Resource<List<CallRecord>>> dailyVideos;

    public BabyVideoViewModel(){
        weeklyVideos = new MutableLiveData<>(null);
        dailyVideos = new MutableLiveData<>(null);
    }

    /**
     * Each call builds a new switchMap, so calling it again, as a refresh does, gives a separate
     * request stream.
     */
    public LiveData<Resource<List<CallRecord>>> getDailyVideos(String day){
        return Transformations.switchMap(dailyVideos, data -> {
            if (data == null){
                return BabyVideoRepository.getDailyVideos(day);
            }
            return new MutableLiveData<>(data);
        });
    }

    public LiveData<Resource<List<DailyDuration>>> getWeeklyVideos(){
        return Transformations.switchMap(weeklyVideos, data -> {
            if (data == null){
                return BabyVideoRepository.getWeeklyVideos();
            }
            return new MutableLiveData<>(data);
        });
    }
}
