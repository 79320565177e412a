/*
 * Wraps a JSONObject for a group, identified by a cloud id, an integer type, a display name and a
 * sport id, plus an archive flag. The four-argument constructor routes through the setters, so
 * their filters apply: a type of TYPE_BASIC or lower and a null sport id are not written. Unlike
 * the other JSONObject wrappers in this package, the parsing constructors reject null input with
 * JSONException. toJSON copies the entries for toString.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Group extends JSONObject {

    /**
     * TYPE_BASIC is 0, which is also optInt's fallback, so a group with no stored type reads as
     * basic.
     */
    public static final int TYPE_BASIC = 0;
    public static final int TYPE_USER = 1;
    public static final int TYPE_ITEM = 2;

    public static final String BASIC_ALL = "All";
    public static final String BASIC_PLAYER = "Player";
    public static final String BASIC_COACH = "Coach";
    public static final String BASIC_DONOR = "Donor";
    public static final String BASIC_STAFF = "Staff";
    public static final String BASIC_OTHER = "Other"; //Generic other

    public static final String CLOUD_ID = "_cloudId";
    public static final String TYPE = "type";
    public static final String DISPLAY_NAME = "name";
    public static final String SPORT_ID = "sportId";
    public static final String ARCHIVED = "arch";

    public Group() {
    }

    public Group(String cloudId, int type, String name, String sportId) {
        setCloudId(cloudId);
        setType(type);
        setName(name);
        setSportId(sportId);
    }

    /**
     * Throws on null rather than producing an empty group; otherwise parses the string and copies
     * each key.
     */
    public Group(String string) throws JSONException {
        if (string == null)
            throw new JSONException("Null string");

        JSONObject object = new JSONObject(string);
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, object.get(key));
        }
    }

    public Group(JSONObject object) throws JSONException {
        if (object == null)
            throw new JSONException("Null json object");

        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, object.get(key));
        }
    }

    public String getCloudId() {
        return optString(CLOUD_ID);
    }

    public String getCloudId(String defaultVal) {
        return optString(CLOUD_ID, defaultVal);
    }

    public void setCloudId(String cloudId) {
        try {
            put(CLOUD_ID, cloudId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getType() {
        return optInt(TYPE);
    }

    /**
     * Only positive codes are stored; e.g. setType(0) writes nothing and getType() then returns 0
     * from the default, while setType(2) stores 2. A stored type cannot be set back to basic
     * through this method.
     */
    public void setType(int type) {
        if (type > TYPE_BASIC) {
            try {
                put(TYPE, type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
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

    public String getSportId() {
        return optString(SPORT_ID);
    }

    public String getSportId(String defaultValue) {
        return optString(SPORT_ID, defaultValue);
    }

    /**
     * A null sport id is skipped, leaving any earlier value in place.
     */
    public void setSportId(String sportId) {
        if (sportId != null) {
            try {
                put(SPORT_ID, sportId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Absent means not archived.
     */
    public boolean isArchived() {
        return optBoolean(ARCHIVED, false);
    }

    public void setArchived(boolean archived) {
        try {
            put(ARCHIVED, archived);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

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
