/*
 * Size chart stored directly as the keys of a JSONObject subclass rather than in fields, so every
 * getter reads and every setter writes the underlying map under the constant key names. The
 * constructors copy each top-level key from parsed text or from a given object. Sizes stay a raw
 * JSON array that getSizeList wraps in SizeChartSize objects and setSizeList serializes back.
 * Setters catch JSONException and only print it, so a failed put keeps the old value without
 * telling the caller. toJSON returns a plain JSONObject copy of the top-level keys.
 */
package com.telmevio.maroonnova.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SizeChart extends JSONObject {
    public static final String CLOUD_ID = "_cloudId";
    public static final String SPORT = "sportId";
    public static final String DISPLAY_NAME = "displayName";
    public static final String SIZES = "sizes";
    public static final String SORT_ORDER = "sortOrder";
    public static final String HIDDEN_SPORTS = "hideSportIds";
    public static final String ARCHIVED = "arch";

    /**
     * Values for the SORT_ORDER key; getSortOrder() returns -1 when the key is absent, which
     * matches none of them.
     */
    public static final int SORT_ORDER_SMART = 0;
    public static final int SORT_ORDER_ALPHA = 1;
    public static final int SORT_ORDER_NUM = 2;
    public static final int SORT_ORDER_CUSTOM  = 3;

    public SizeChart() {
    }

    /**
     * Null text throws JSONException, and malformed text throws from the parser; each top-level
     * key is then copied into this chart.
     */
    public SizeChart(String jsonString) throws JSONException {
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
     * Values are put as they come, so nested arrays and objects are the same instances as in the
     * source object, and edits through either one show in both.
     */
    public SizeChart(JSONObject json) throws JSONException {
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
     * optString without a default returns "" when the key is absent; the overload below lets
     * callers get null or another fallback instead.
     */
    public String getCloudId() {
        return optString(CLOUD_ID);
    }

    public String getCloudId(String defaultValue) {
        return optString(CLOUD_ID, defaultValue);
    }

    public void setCloudId(String cloudId) {
        try {
            put(CLOUD_ID, cloudId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return optString(DISPLAY_NAME);
    }

    public String getName(String defaultValue) {
        return optString(DISPLAY_NAME, defaultValue);
    }

    public void setName(String name) {
        try {
            put(DISPLAY_NAME, name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSport() {
        return optString(SPORT);
    }

    public String getSport(String defaultValue) {
        return optString(SPORT, defaultValue);
    }

    public void setSport(String sportId) {
        try {
            put(SPORT, sportId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getSizeArray() {
        return optJSONArray(SIZES);
    }

    public JSONArray getSizeArray(JSONArray defaultValue) {
        JSONArray json = optJSONArray(SIZES);
        return (json != null) ? json : defaultValue;
    }

    /**
     * Builds new SizeChartSize copies on each call. Entries that are not objects are skipped after
     * printing the trace, and the list is empty when no sizes array is stored.
     */
    public List<SizeChartSize> getSizeList() {
        ArrayList<SizeChartSize> sizeList = new ArrayList<SizeChartSize>();
        JSONArray jSize = getSizeArray();
        if (jSize != null) {
            for (int i=0;i<jSize.length();i++) {
                try {
                    sizeList.add(new SizeChartSize(jSize.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sizeList;
    }

    public void setSizeArray(JSONArray sizeArray) {
        try {
            put(SIZES, sizeArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole sizes array with the serialized list; an empty list stores an empty array
     * rather than removing the key.
     */
    public void setSizeList(List<SizeChartSize> sizeList) {
        JSONArray json = new JSONArray();
        for (SizeChartSize size : sizeList) {
            json.put(size.toJSON());
        }
        setSizeArray(json);
    }

    /**
     * Absent or non-numeric values give -1, so callers can tell "not set" apart from
     * SORT_ORDER_SMART (0).
     */
    public int getSortOrder() {
        return optInt(SORT_ORDER, -1);
    }

    public int getSortOrder(int defaultValue) {
        return optInt(SORT_ORDER, defaultValue);
    }

    public void setSortOrder(int sortOrder) {
        try {
            put(SORT_ORDER, sortOrder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getHiddenSportsArray() {
        return optJSONArray(HIDDEN_SPORTS);
    }

    public JSONArray getHiddenSportsArray(JSONArray defaultValue) {
        JSONArray json = optJSONArray(HIDDEN_SPORTS);
        return (json != null) ? json : defaultValue;
    }

    public void setHiddenSportsArray(JSONArray sportsArray) {
        try {
            put(HIDDEN_SPORTS, sportsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An absent key reads as not archived.
     */
    public boolean isArchived() {
        return optBoolean(ARCHIVED, false);
    }

    public void setArchived(boolean isArchive) {
        try {
            put(ARCHIVED, isArchive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each top-level key with opt, so values carry over unchanged; nested arrays and
     * objects stay the same instances as in this chart.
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
     * Renders the copy from toJSON, so the text holds the same keys and values as this chart.
     */
    public String toString(){
        return toJSON().toString();
    }
}
