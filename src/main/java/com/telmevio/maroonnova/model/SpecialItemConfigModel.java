/*
 * Wraps a JSON object holding an id, a name and an "options" array whose entries each carry their
 * own id and name, and resolves an option id to its display name. Both constructors copy every
 * top-level key of the input into this instance, so the object itself is the data store and every
 * getter and setter reads or writes its keys. optString gives an empty string for a missing key,
 * while the overloads take a caller default. toJSON and toString produce a separate plain
 * JSONObject with the same keys.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialItemConfigModel extends JSONObject {
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String OPTIONS = "options";

    public static final String TYPE_HELMET = "helmet";

    public SpecialItemConfigModel() { }

    /**
     * Unlike the other model classes, a null input raises JSONException here instead of yielding
     * an empty object. Malformed text also raises it, from the parse.
     */
    public SpecialItemConfigModel(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("Null string");
        }

        JSONObject jsonObject = new JSONObject(json);
        for(Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, jsonObject.get(property));
        }
    }

    public SpecialItemConfigModel(JSONObject getInventoryItem) throws JSONException {
        if (getInventoryItem == null) {
            throw new JSONException("Null json object");
        }

        for(Iterator<String> keys = getInventoryItem.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, getInventoryItem.get(property));
        }
    }

    public String getId() {
        return optString(ID);
    }

    public String getId(String defaultInput) {
        return optString(ID, defaultInput);
    }

    /**
     * Setters print any JSONException from put and return normally, so the caller gets no failure
     * signal. Passing null removes the key.
     */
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

    public String getName(String defaultInput) {
        return optString(NAME, defaultInput);
    }

    public void setName(String id) {
        try {
            put(NAME, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getOptionsArray() {
        return optJSONArray(OPTIONS);
    }

    /**
     * Returns defaultInput when options is missing or holds something other than a JSON array.
     */
    public JSONArray getOptionsArray(JSONArray defaultInput) {
        JSONArray result = optJSONArray(OPTIONS);
        if (result == null) {
            result = defaultInput;
        }

        return result;
    }

    public void setOptionsArray(JSONArray OptionsArray) {
        try {
            put(OPTIONS, OptionsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the options in order and returns the name of the first object whose id equals id.
     * Entries that are not objects are skipped. A match with no name yields an empty string, not
     * defaultValue. Example: with options [{"id":"a","name":"Red"}], "a" gives "Red", while "b" or
     * a null id gives defaultValue, since equals(null) is false.
     */
    public String getOptionName(String id, String defaultValue) {
        String result = defaultValue;

        JSONArray optionsArray = getOptionsArray(null);
        if (optionsArray == null) { return result; }

        for(int i = 0; i < optionsArray.length(); i++) {
            JSONObject jsonObject = optionsArray.optJSONObject(i);
            if (jsonObject == null) { continue; }

            String configId = jsonObject.optString(ID);
            if (configId.equals(id)) {
                result = jsonObject.optString(NAME);
                break;
            }
        }

        return result;
    }

    /**
     * Copies each top-level key into a new plain JSONObject, so the result is not an instance of
     * this class.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();

        for(Iterator<String> keys = keys(); keys.hasNext(); ) {
            String property = keys.next();
            try {
                jsonObject.put(property, opt(property));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
