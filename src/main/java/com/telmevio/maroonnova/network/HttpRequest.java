/*
 * Describes an outgoing HTTP request as a JSON object, storing URL, method, request id, action,
 * payload, timeout and cache flags under fixed keys of the inherited map. Because it is plain
 * JSON, a request can be turned into a string and rebuilt through the string or JSONObject
 * constructors, and HttpResponse keeps a copy of it through toJSON. Getters never throw: missing
 * keys give zero, false, an empty string, null or a supplied default.
 */
package com.telmevio.maroonnova.network;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JSONObject {

    /**
     * Keys inside the JSON map; renaming one changes the serialised form, so requests stored under
     * the old key would no longer be read back.
     */
    private static final String URL = "url";
    private static final String METHOD = "method";
    private static final String REQ_ID = "reqId";
    private static final String ACTION = "action";
    private static final String DATA = "data";
    private static final String TIMEOUT = "timeout";
    private static final String CACHEABLE = "cacheable";
    private static final String CACHED = "cached";

    /**
     * Method codes are stored as integers; a request with no method set reads back as 0, that is
     * METHOD_GET.
     */
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    public HttpRequest() {
    }

    /**
     * Null leaves the request empty; invalid JSON makes the parser throw before any key is copied.
     */
    public HttpRequest(String jsonStr) throws JSONException {
        if (jsonStr == null) return;
        JSONObject obj = new JSONObject(jsonStr);
        Iterator<String> itr = obj.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            put(key, obj.get(key));
        }
    }

    public HttpRequest(JSONObject obj) throws JSONException {
        if (obj == null) return;
        Iterator<String> itr = obj.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            put(key, obj.get(key));
        }
    }

    public String getUrl() {
        return optString(URL);
    }

    public String getUrl(String defValue) {
        return optString(URL, defValue);
    }

    public void setUrl(String url) {
        try {
            put(URL, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * optInt yields 0 when the key is absent or not numeric, so getMethod() defaults to
     * METHOD_GET.
     */
    public int getMethod() {
        return optInt(METHOD);
    }

    public int getMethod(int defValue) {
        return optInt(METHOD, defValue);
    }

    public void setMethod(int value) {
        try {
            put(METHOD, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getRequestId() {
        return optString(REQ_ID);
    }

    public String getRequestId(String defValue) {
        return optString(REQ_ID, defValue);
    }

    public void setRequestId(String requestId) {
        try {
            put(REQ_ID, requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAction() {
        return optString(ACTION);
    }

    public String getAction(String defValue) {
        return optString(ACTION, defValue);
    }

    public void setAction(String action) {
        try {
            put(ACTION, action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no data is stored or the stored value is not a JSON object.
     */
    public JSONObject getRequestData() {
        return optJSONObject(DATA);
    }

    public void setRequestData(JSONObject obj) {
        try {
            put(DATA, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing timeout reads as 0; the overload returns its argument instead, e.g.
     * getTimeout(30000) gives 30000 when unset.
     */
    public int getTimeout() {
        return optInt(TIMEOUT);
    }

    public int getTimeout(int value) {
        return optInt(TIMEOUT, value);
    }

    public void setTimeout(int timeout) {
        try {
            put(TIMEOUT, timeout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isCacheable() {
        return optBoolean(CACHEABLE, false);
    }

    public void setCacheable(boolean value) {
        try {
            put(CACHEABLE, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unset flags read as false; the matching setter for this flag is setCache.
     */
    public boolean isCached() {
        return optBoolean(CACHED, false);
    }

    public void setCache(boolean value) {
        try {
            put(CACHED, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh JSONObject holding the same top-level entries, so adding or removing keys on
     * the copy does not touch this request.
     */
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
