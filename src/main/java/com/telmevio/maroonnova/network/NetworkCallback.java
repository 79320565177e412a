/*
 * Reports a finished request as success or failure, each with its HttpResponse.
 */
package com.telmevio.maroonnova.network;

public interface NetworkCallback {
    void onSuccess(HttpResponse res);
    void onFailure(HttpResponse res);
}
