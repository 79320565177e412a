/*
 * Configuration record stored as the keys of a JSONObject subclass: a database id, a string id, a
 * name, a type string and an array of models. Both parsing constructors copy every top-level key
 * and throw JSONException on null input. Getters use opt* defaults, so absent keys read as 0, ""
 * or a null array. Setters catch and print JSONException. toJSON makes a plain top-level copy that
 * toString renders.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialItemConfig extends JSONObject {
    public static final String DB_ID = "dbId";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String MODELS = "models";

    /**
     * Values for the TYPE key; getType returns whatever string is stored without checking it
     * against these.
     */
    public static final String TYPE_FOOTBALL_HELMET = "helmet";
    public static final String TYPE_FOOTBALL_SHOULDER_PAD = "shldrpad";

    public SpecialItemConfig() {
    }

    /**
     * Null text throws JSONException, and malformed text throws from the parser.
     */
    public SpecialItemConfig(String jsonString) throws JSONException {
        if (jsonString == null) {
            throw new JSONException("Null string");
        }

        JSONObject json = new JSONObject(jsonString);
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            put(key, json.get(key));
        }
    }

    /**
     * Top-level values are put as they come, so a nested models array is shared with the source
     * object.
     */
    public SpecialItemConfig(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("Null json object");
        }

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            put(key, json.get(key));
        }
    }

    /**
     * Returns 0 when dbId is absent or not numeric.
     */
    public int getDbId() {
        return optInt(DB_ID);
    }

    public int getDbId(int defaultValue) {
        return optInt(DB_ID, defaultValue);
    }

    public void setDbId(int dbId) {
        try {
            put(DB_ID, dbId);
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

    public String getName() {
        return optString(NAME);
    }

    public String getName(String defaultValue) {
        return optString(NAME, defaultValue);
    }

    public void setName(String name) {
        try {
            put(NAME, name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when no type is stored.
     */
    public String getType() {
        return optString(TYPE);
    }

    public String getType(String defaultValue) {
        return optString(TYPE, defaultValue);
    }

    public void setType(String type) {
        try {
            put(TYPE, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent or not an array; otherwise it returns the stored array
     * itself, so edits to it change this config.
     */
    public JSONArray getModelArray() {
        return optJSONArray(MODELS);
    }

    public JSONArray getModelArray(JSONArray defaultValue) {
        JSONArray json = optJSONArray(MODELS);
        return (json != null) ? json : defaultValue;
    }

    public void setModelArray(JSONArray modelArray) {
        try {
            put(MODELS, modelArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each top-level key with opt into a new JSONObject, with nested values shared.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        Iterator<String> iterator = keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                json.put(key, opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Renders the toJSON copy, so the text holds this config's keys.
     */
    public String toString(){
        return toJSON().toString();
    }
}
