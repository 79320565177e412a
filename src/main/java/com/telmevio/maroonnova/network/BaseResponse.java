/*
 * Generic envelope Gson fills from each API reply: echoed request metadata, a numeric status and
 * the typed payload read from the response field.
 */
package com.telmevio.maroonnova.network;

import com.google.gson.annotations.SerializedName;

public class BaseResponse<T> {

    static class Request {
        public String requestId;
        public String action;
        public String version;
        public String platform;
    }

    public Request request;
    public int status;

    @SerializedName("response")
    public T data;
}
