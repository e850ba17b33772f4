/*
 * Pairs a value with a SUCCESS, ERROR or LOADING status. The static helpers accept null and
 * release data only for SUCCESS.
 */
package com.dg.newmeet.network;

import androidx.lifecycle.LiveData;

/**
 * A generic class that holds a value with its loading status.
 * @param <T>
 */
public class Resource<T> {

    private final Status status;

    private final T data;

    private Resource(Status status, T data, String message) {
        this.status = status;
        this.data = data;
    }

    public static <T> Resource<T> loading(T data) {
        return new Resource<>(Status.LOADING, data, null);
    }

    public static <T> Resource<T> error(T data, String message) {
        return new Resource<>(Status.ERROR, data, message);
    }

    /**
     * A null LiveData, a null current value or any status other than SUCCESS all give null.
     */
    public static <T> T getValue(LiveData<Resource<T>> value) {
        return value != null ? getDataOrNull(value.getValue()) : null;
    }

    /**
     * Null counts as not an error, just as isSuccess treats null as not a success.
     */
    public static boolean isError(Resource value) {
        return value != null && value.getStatus() == Status.ERROR;
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(Status.SUCCESS, data, null);
    }

    public static boolean isSuccess(Resource value) {
        return value != null && value.getStatus() == Status.SUCCESS;
    }

    /**
     * Example: for error(list, "x") this returns null although getData() would return list, and
     * loading(data) likewise gives null.
     */
    public static <T> T getDataOrNull(Resource<T> value) {
        return value != null && Status.SUCCESS == value.getStatus() ? value.getData() : null;
    }

    public T getData() {
        return data;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {SUCCESS, ERROR, LOADING}
}
