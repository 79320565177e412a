/*
 * One size entry of a size chart, stored as keys of a JSONObject subclass under short key names
 * such as dn and sort. Unlike the other wrappers here, its string and JSONObject constructors
 * return an empty object for null input instead of throwing. Getters read with opt* defaults, and
 * setters catch and print JSONException. toJSON gives a plain top-level copy that toString
 * renders.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SizeChartSize extends JSONObject {
    public static final String ID = "id";
    public static final String NAME = "dn";
    public static final String SORT_INDEX = "sort";
    public static final String ARCHIVED = "arch";

    public SizeChartSize() {
    }

    /**
     * Creates a size with only its id and display name; sort index and archived flag stay absent
     * until set.
     */
    public SizeChartSize(String id, String displayName) throws JSONException {
        put(ID,id);
        put(NAME,displayName);
    }

    /**
     * Null text gives an empty size instead of an exception, but malformed text still throws from
     * the parser.
     */
    public SizeChartSize(String jsonString) throws JSONException {
        if (jsonString == null) {
            return;
        }

        JSONObject json = new JSONObject(jsonString);
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            put(key, json.get(key));
        }
    }

    /**
     * A null object also gives an empty size; otherwise every top-level key is copied over.
     */
    public SizeChartSize(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            put(key, json.get(key));
        }
    }

    /**
     * Returns "" when the id is absent.
     */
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
     * Returns 0 when the key is absent or not numeric, the same as an explicit index of 0; use the
     * overload to tell them apart.
     */
    public int getSortIndex() {
        return optInt(SORT_INDEX);
    }

    public int getSortIndex(int defaultValue) {
        return optInt(SORT_INDEX, defaultValue);
    }

    public void setSortIndex(int sortIndex) {
        try {
            put(SORT_INDEX, sortIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An absent key reads as not archived; getArchived lets callers choose that fallback.
     */
    public boolean isArchived() {
        return optBoolean(ARCHIVED);
    }

    public boolean getArchived(boolean defaultValue) {
        return optBoolean(ARCHIVED, defaultValue);
    }

    public void setArchived(boolean value) {
        try {
            put(ARCHIVED, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Top-level copy built with opt, so nested values are the same instances as in this size.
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

    public String toString(){
        return toJSON().toString();
    }
}
