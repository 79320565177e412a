/*
 * Pairs a size id under "sz" with a chart id under "cht" in a JSON object. Both getters use
 * optString, so a missing key reads as an empty string unless the overload's default is given. The
 * setters print any JSONException from put instead of throwing. The constructors copy the input's
 * top-level keys, and a null input leaves the object empty.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSizeChart extends JSONObject {
    private static final String SIZE_ID = "sz";
    private static final String CHART_ID = "cht";

    public UserSizeChart() { }

    public UserSizeChart(String json) throws JSONException {
        if (json == null) { return; }

        JSONObject jsonObject = new JSONObject(json);
        for(Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, jsonObject.get(property));
        }
    }

    public UserSizeChart(JSONObject getInventoryItem) throws JSONException {
        if (getInventoryItem == null) { return; }

        for(Iterator<String> keys = getInventoryItem.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, getInventoryItem.get(property));
        }
    }

    public String getChartId() {
        return optString(CHART_ID);
    }

    public String getChartId(String defaultValue) {
        return optString(CHART_ID, defaultValue);
    }

    public void setChartId(String id) {
        try {
            put(CHART_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSizeId() {
        return optString(SIZE_ID);
    }

    public String getSizeId(String defaultValue) {
        return optString(SIZE_ID, defaultValue);
    }

    public void setSizeId(String id) {
        try {
            put(SIZE_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new plain JSONObject with the same keys. toString serializes this copy rather than
     * the instance.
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
