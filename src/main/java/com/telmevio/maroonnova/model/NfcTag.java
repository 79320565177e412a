/*
 * Holds the JSON payload of an NFC tag record as a JSONObject subclass, so the tag's keys live
 * directly in this object. The constructors copy every top-level key from a parsed string or an
 * existing object, and a null argument leaves the tag empty instead of failing. Typed accessors
 * read and write the version under "v" and the identifier under "id". toJSON copies the keys into
 * a plain JSONObject, and toString serialises that copy.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For writing and managing records written to NFC tags
 */
public class NfcTag extends JSONObject {
    public static final String MIME_TYPE_APP = "application/com.telmevio";
    public static final String MIME_TYPE_EQUIPCHECK = "application/vnd.at-equipcheck+json";
    public static final int TAG_VERSION = 1;

    private static final String VERSION = "v";
    private static final String ID = "id";


    public NfcTag() {
    }

    /**
     * A malformed string throws JSONException from the parse, before any key is copied.
     */
    public NfcTag(String jsonString) throws JSONException {
        if (jsonString == null) return;
        JSONObject oldTag = new JSONObject(jsonString);
        for (Iterator<String> it = oldTag.keys(); it.hasNext(); ) {
            String key = it.next();
            put(key, oldTag.get(key));
        }
    }

    public NfcTag(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return;
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String key = it.next();
            put(key, jsonObject.get(key));
        }
    }

    public int getVersion() {
        // optInt gives 0 when "v" is absent or not numeric, so a missing version can't be told
        // apart from 0; use getVersion(int) to get a distinct fallback.
        return optInt(VERSION);
    }

    public int getVersion(int defaultValue) {
        return optInt(VERSION, defaultValue);
    }

    public void setVersion(int version) {
        try {
            put(VERSION, version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return optString(ID);
    }

    public String getId(String defaultValue) {
        return optString(ID, defaultValue);
    }

    public void setId(String id) {
        try {
            put(ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (Iterator<String> it = keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                json.put(key, opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
