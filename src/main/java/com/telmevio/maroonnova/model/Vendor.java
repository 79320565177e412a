/*
 * Holds a vendor record as a JSON object, reading and writing its fields straight through the
 * inherited JSONObject map under the key constants below. Constructors copy every top-level key of
 * a parsed string or an existing object, getters fall back to an empty string or a given default,
 * and toJSON copies the keys into a plain JSONObject for serialising.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Vendor extends JSONObject {

    public static final String CLOUD_ID = "_cloudId";
    public static final String NAME = "name";
    public static final String propSportIds = "sportIds";
    public static final String propCreatedBy = "createdBy";
    public static final String propDate = "date";
    public static final String propContact = "contact";
    public static final String propEmail = "email";
    public static final String propPhone = "phone";
    public static final String propAddress = "address";
    public static final String propCity = "city";
    public static final String propState = "state";
    public static final String propZip = "zip";

    public Vendor() {
    }

    /**
     * A null string leaves the vendor empty, while malformed JSON makes the parser throw
     * JSONException before any key is copied.
     */
    public Vendor(String jsonStr) throws JSONException {
        if (jsonStr == null) return;
        JSONObject obj = new JSONObject(jsonStr);
        Iterator<String> itr = obj.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            put(key, obj.get(key));
        }
    }

    /**
     * Copies each top-level key of obj into this vendor; a null argument yields an empty vendor.
     */
    public Vendor(JSONObject obj) throws JSONException {
        if (obj == null) return;
        Iterator<String> itr = obj.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            put(key, obj.get(key));
        }
    }

    /**
     * Returns an empty string, not null, when no cloud id is stored.
     */
    public String getCloudId() {
        return optString(CLOUD_ID);
    }

    public String getCloudId(String defValue) {
        return optString(CLOUD_ID, defValue);
    }

    /**
     * Passing null removes the key, since JSONObject.put drops a key whose value is null.
     */
    public void setCloudId(String cloudId) {
        try {
            put(CLOUD_ID, cloudId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return optString(NAME);
    }

    public String getName(String defValue) {
        return optString(NAME, defValue);
    }

    public void setName(String name) {
        try {
            put(NAME, name);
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
