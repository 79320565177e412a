/*
 * Holds per-unit details as JSON: a size id and size name, a manufacture date stored as a long, an
 * archived flag and a nested config object. Every getter reads this object's own keys; optString
 * and optLong give an empty string or 0 for a missing key, and the overloads take a caller
 * default. The constructors copy the input's top-level keys, and a null input leaves the object
 * empty. toJSON and toString return a plain JSONObject with the same keys.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SubData extends JSONObject {
    private static final String SIZE_ID = "szId";
    private static final String SIZE_NAME = "szNm";
    private static final String MANUFACTURE_DATE = "manuDate";
    private static final String ARCHIVED = "arch";
    private static final String CONFIG = "config";

    public SubData() { }

    public SubData(String json) throws JSONException {
        if (json == null) { return; }
        JSONObject jsonObject = new JSONObject(json);
        for(Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, jsonObject.get(property));
        }
    }

    public SubData(JSONObject getInventoryItem) throws JSONException {
        if (getInventoryItem == null) { return; }

        for(Iterator<String> keys = getInventoryItem.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, getInventoryItem.get(property));
        }
    }

    public String getSizeId() {
        return optString(SIZE_ID);
    }

    public String getSizeId(String defaultInput) {
        return optString(SIZE_ID, defaultInput);
    }

    public void setSizeId(String id) {
        try {
            put(SIZE_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSizeName() {
        return optString(SIZE_NAME);
    }

    public String getSizeName(String defaultInput) {
        return optString(SIZE_NAME, defaultInput);
    }

    public void setSizeName(String name) {
        try {
            put(SIZE_NAME, name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * optLong yields 0 when the key is missing, so a stored 0 cannot be told apart from an absent
     * date. The overload with a default such as -1 can tell them apart.
     */
    public long getManufactureDate() {
        return optLong(MANUFACTURE_DATE);
    }

    public long getManufactureDate(long defaultInput) {
        return optLong(MANUFACTURE_DATE, defaultInput);
    }

    public void setManufactureDate(long date) {
        try {
            put(MANUFACTURE_DATE, date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getConfig() {
        return optJSONObject(CONFIG);
    }

    /**
     * Returns defaultInput when config is missing or holds something other than a JSON object,
     * such as a string.
     */
    public JSONObject getConfig(JSONObject defaultInput) {
        JSONObject result = optJSONObject(CONFIG);
        if (result == null) { result = defaultInput; }

        return result;
    }

    /**
     * Passing null removes the config key, after which getConfig returns null.
     */
    public void setConfig(JSONObject config) {
        try {
            put(CONFIG, config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isArchived() {
        return optBoolean(ARCHIVED);
    }

    public boolean getArchived(boolean defaultInput) {
        return optBoolean(ARCHIVED, defaultInput);
    }

    /**
     * As with every setter here, a JSONException from put is only printed and the call returns
     * normally.
     */
    public void setArchived(boolean arch) {
        try {
            put(ARCHIVED, arch);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each top-level key through opt into a new plain JSONObject. toString serializes this
     * copy.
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
