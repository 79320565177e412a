/*
 * Records the outcome of one HTTP exchange as a JSON object: a copy of the originating
 * HttpRequest, a status code, the raw response body, an error message and an optional parsed
 * server response. Status holds either a real HTTP code or one of the 600-range values, which sit
 * above the standard HTTP range so they cannot clash with a server status. getErrorCode reparses
 * the body on each call to extract an application error code that callers can compare with the
 * ErrCode constants, and isNetworkError groups the timeout and I/O statuses.
 */
package com.telmevio.maroonnova.network;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse extends JSONObject {

    private static final String REQUEST = "requestBody";
    private static final String BODY = "responseBody";
    private static final String STATUS = "status";
    private static final String ERROR = "error";
    private static final String RESPONSE = "serverResponse";

    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_UNAUTHORIZED = 401;
    public static final int STATUS_UNKNOWN = 600;
    public static final int STATUS_INVALID_URL = 601;
    public static final int STATUS_IO_EXCEPTION = 602;
    public static final int STATUS_TIMEOUT = 603;
    public static final int STATUS_INVALID_RESPONSE = 604;
    public static final int STATUS_IN_OFFLINE_MODE = 605;

    /**
     * Application error codes carried in the body's errorCode field; they are grouped by range,
     * for example 200 to 223 for user and authentication failures, and are not in numeric order,
     * as EMAIL_TAKEN sits after the 250s.
     */
    public class ErrCode {
        public static final int UNKNOWN = 110;
        public static final int NO_RESPONSE = 111;
        public static final int INVALID_RESPONSE = 112;
        public static final int CANCELLED = 113;
        public static final int INVALID_PARAM = 114;

        public static final int NO_DATA = 128;
        public static final int INVALID_DATA = 129;

        public static final int API_VERSION = 140;

        public static final int DATASTORE_PUT = 320;
        public static final int DATASTORE_FIND = 321;
        public static final int DATASTORE_QUERY = 322;
        public static final int DATASTORE_DELETE = 323;
        public static final int DATASTORE_GET = 324;

        public static final int INVALID_USER_ID = 200;
        public static final int INVALID_TOKEN = 201;
        public static final int INVALID_AUTH = 202;
        public static final int INVALID_PERMISSION = 203;

        public static final int USERNAME_BLANK = 211;
        public static final int PASSWORD_BLANK = 212;

        public static final int USERNAME_NOT_FOUND = 213;
        public static final int USERNAME_PASSWORD_INVALID = 214;
        public static final int ACCOUNT_BLANK = 215;
        public static final int ACCOUNT_NOT_FOUND = 216;
        public static final int ACCOUNT_TO_MANY_FOUND = 217;

        //2nd Factor Auth
        public static final int USER_MFA_CODE_REQUIRED = 218;


        public static final int USER_MFA_INVALID_CODE = 219;
        public static final int USERNAME_TAKEN = 220;
        public static final int USER_MFA_UPDATE_ACCOUNT = 221;
        public static final int USER_MFA_CODE_EXPIRED = 222;
        public static final int USER_MFA_CODE_SEND_ERROR = 223;

        public static final int BARCODE_IN_USE = 250;
        public static final int BARCODE_NOT_FOUND = 251;

        public static final int EMAIL_TAKEN = 236;
    }

    public HttpResponse() {
    }

    /**
     * A null string gives an empty response; malformed JSON makes the parser throw.
     */
    public HttpResponse(String jsonStr) throws JSONException {
        if (jsonStr == null) return;
        JSONObject obj = new JSONObject(jsonStr);
        Iterator<String> itr = obj.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            put(key, obj.get(key));
        }
    }

    public HttpResponse(JSONObject obj) throws JSONException {
        if (obj == null) return;
        Iterator<String> itr = obj.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            put(key, obj.get(key));
        }
    }

    /**
     * Unlike the opt getters, this throws JSONException when no request was stored or the stored
     * value is not an object, and it returns a new HttpRequest wrapping the stored entries.
     */
    public HttpRequest getRequest() throws JSONException {
        return new HttpRequest(getJSONObject(REQUEST));
    }

    /**
     * Stores the toJSON copy, so keys later added to or removed from the request are not reflected
     * here.
     */
    public void setRequest(HttpRequest request) {
        try {
            put(REQUEST, request.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return optInt(STATUS);
    }

    public int getStatus(int defValue) {
        return optInt(STATUS, defValue);
    }

    public void setStatus(int status) {
        try {
            put(STATUS, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBody() {
        return optString(BODY);
    }

    public String getBody(String defValue) {
        return optString(BODY, defValue);
    }

    public void setBody(String body) {
        try {
            put(BODY, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the body string on every call, so a body of {"errorCode":214} returns 214,
     * USERNAME_PASSWORD_INVALID. A missing body becomes an empty string, which fails to parse, so
     * the result is 0, as it is for any non-JSON body or one lacking errorCode.
     */
    public int getErrorCode() {
        try {
            JSONObject responseJson = new JSONObject(optString(BODY));
            return responseJson.optInt("errorCode");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Only timeouts (603) and I/O failures (602) count; other client statuses such as 601 or 600
     * return false.
     */
    public boolean isNetworkError() {
        int status = getStatus();
        return status == STATUS_TIMEOUT || status == STATUS_IO_EXCEPTION;
    }

    public String getErrorMessage() {
        return optString(ERROR);
    }

    public String getErrorMessage(String defValue) {
        return optString(ERROR, defValue);
    }

    public void setErrorMessage(String errorMessage) {
        try {
            put(ERROR, errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored under serverResponse or the value is not a JSON object.
     */
    public JSONObject getServerResponse() {
        return optJSONObject(RESPONSE);
    }

    public void setServerResponse(JSONObject response) {
        try {
            put(RESPONSE, response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        Iterator<String> itr = keys();
        while (itr.hasNext()) {
            String key = itr.next();
            try {
                obj.put(key, opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    public String toString() {
        return toJSON().toString();
    }
}
