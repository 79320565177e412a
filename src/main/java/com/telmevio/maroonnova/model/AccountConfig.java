/*
 * Wraps a JSONObject of account settings with typed getters and setters for each of its six keys.
 * Version and type are always written. The three flags and the sport limit are stored sparsely: a
 * setter writes the key only when the value differs from the getter's default and removes it
 * otherwise, so an absent key reads as the default. toJSON copies the entries into a plain
 * JSONObject, which toString serializes.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountConfig extends JSONObject {

    public static final String VERSION = "v";
    public static final String TYPE = "type";
    public static final String ORDER_MODULE = "orderModule";
    public static final String SPORT_LIMIT = "sportLimit";
    public static final String STAGING = "staging";
    public static final String SIMPLE_UI = "simpUI";

    public AccountConfig() {
    }

    /**
     * A null string leaves the config empty; otherwise the text is parsed and each top-level key
     * copied in, and malformed JSON throws JSONException.
     */
    public AccountConfig(String string) throws JSONException {
        if (string == null) return;
        JSONObject object = new JSONObject(string);
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, object.get(key));
        }
    }

    /**
     * Copies each top-level key of the given object; a null object yields an empty config.
     */
    public AccountConfig(JSONObject object) throws JSONException {
        if (object == null) return;
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, object.get(key));
        }
    }

    /**
     * optInt yields 0 when the key is absent or not numeric.
     */
    public int getVersion() {
        return optInt(VERSION);
    }

    public void setVersion(int version) {
        try {
            put(VERSION, version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getType(String defaultType) {
        return optString(TYPE, defaultType);
    }

    public void setType(String type) {
        try {
            put(TYPE, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Absent means enabled: the fallback is true, so only an explicit false turns this off.
     */
    public boolean hasOrderModule() {
        return optBoolean(ORDER_MODULE, true);
    }

    /**
     * Enabling removes the key rather than storing true; e.g. setOrderModule(false) stores false,
     * then setOrderModule(true) deletes it and hasOrderModule() falls back to true.
     */
    public void setOrderModule(boolean orderModule) {
        try {
            if (orderModule == false) {
                put(ORDER_MODULE, false);
            } else {
                remove(ORDER_MODULE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean hasStaging() {
        return optBoolean(STAGING, true);
    }

    /**
     * Same sparse rule as setOrderModule: false is stored, while true removes the key and relies
     * on hasStaging's default.
     */
    public void setStaging(boolean staging) {
        try {
            if (staging == false) {
                put(STAGING, false);
            } else {
                remove(STAGING);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean hasSimpleUI() {
        return optBoolean(SIMPLE_UI, false);
    }

    /**
     * Inverse of the other flags: the default is false, so only true is stored and false removes
     * the key.
     */
    public void setSimpleUI(boolean simpleUI) {
        try {
            if (simpleUI == true) {
                put(SIMPLE_UI, true);
            } else {
                remove(SIMPLE_UI);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getSportLimit() {
        return optInt(SPORT_LIMIT, 0);
    }

    /**
     * 0 is the getter's default, so it removes the key; any other value, negative included, is
     * stored.
     */
    public void setSportLimit(int sportLimit) {
        try {
            if (sportLimit == 0) {
                remove(SPORT_LIMIT);
            } else {
                put(SPORT_LIMIT, sportLimit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new plain JSONObject holding each current key and value, so the result is not an
     * AccountConfig.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        Iterator<String> it = keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                obj.put(key, opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
