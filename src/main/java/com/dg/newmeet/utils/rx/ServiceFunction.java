/*
 * Lets a caller pick a request as a lambda or method reference: it receives the service instance
 * and returns that request's observable of a wrapped response of type R.
 */
package com.dg.newmeet.utils.rx;

import com.dg.newmeet.network.response.DataResponse;

import io.reactivex.Observable;

/**
 * Picks the request to make from a Retrofit service, e.g. {@code UserApi::isPaid}.
 */
@FunctionalInterface
public interface ServiceFunction<T, R> {
    Observable<DataResponse<R>> apply(T service);
}
