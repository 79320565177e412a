/*
 * Delivers either a typed result or an error message string to the caller.
 */
package com.telmevio.maroonnova.network;

public interface GenericCallback<T> {
    void onSuccess(T data);
    void onError(String error);
}
