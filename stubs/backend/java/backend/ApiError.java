package backend;

import com.google.gson.JsonObject;

/** A failed call: HTTP status, the errorCode the app reads, and an optional "response" payload. */
final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int http, code;
    final JsonObject payload;

    ApiError(int http, int code, String message) {
        this(http, code, message, null);
    }

    ApiError(int http, int code, String message, JsonObject payload) {
        super(message);
        this.http = http;
        this.code = code;
        this.payload = payload;
    }
}
