/*
 * Wraps a JSONObject describing a category record: a cloud id, display name, sport id, a special
 * marker, an archive flag and created/modified audit fields. Each string getter has a no-argument
 * form, which falls back to optString's empty string, and a form taking an explicit default; the
 * long getters fall back to 0. Every setter writes its value as given, with no sparse defaults,
 * and toJSON copies the entries into a plain JSONObject that toString serializes.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Category extends JSONObject {

    public static final String CLOUD_ID = "_cloudId";
    public static final String DISPLAY_NAME = "displayName";
    public static final String SPORT_ID = "sportId";
    public static final String SPECIAL = "special";
    public static final String ARCHIVE = "arch";

    /**
     * String values defined alongside the SPECIAL key; setSpecial accepts any string, not only
     * these.
     */
    public static final String SPECIAL_HELMET = "helmet";
    public static final String SPECIAL_SHLDR_PAD = "shldrpad";

    public static final String CREATED_DATE = "createdDate";
    public static final String CREATED_BY = "createdBy";

    public static final String MODIFIED_DATE = "modifiedDate";
    public static final String MODIFIED_BY = "modifiedBy";

    public Category() {
    }

    /**
     * Null input gives an empty category; otherwise the string is parsed and every top-level key
     * copied, and invalid JSON throws JSONException.
     */
    public Category(String string) throws JSONException {
        if (string == null) return;
        JSONObject object = new JSONObject(string);
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, object.get(key));
        }
    }

    /**
     * Copies each key of an existing object; a null object leaves this one empty.
     */
    public Category(JSONObject object) throws JSONException {
        if (object == null) return;
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, object.get(key));
        }
    }

    /**
     * Returns the empty string when no cloud id is stored, so this form cannot tell missing from
     * empty; getCloudId(String) with a sentinel default can.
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

    public String getSportId() {
        return optString(SPORT_ID);
    }

    public String getSportId(String defaultValue) {
        return optString(SPORT_ID, defaultValue);
    }

    public void setSportId(String sportId) {
        try {
            put(SPORT_ID, sportId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSpecial() {
        return optString(SPECIAL);
    }

    public String getSpecial(String defaultValue) {
        return optString(SPECIAL, defaultValue);
    }

    public void setSpecial(String special) {
        try {
            put(SPECIAL, special);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tests only whether the archive key exists, whatever its value, so it separates never-set
     * from explicitly false.
     */
    public boolean hasArchived() {
        return has(ARCHIVE);
    }

    /**
     * Falls back to false when the key is absent.
     */
    public boolean isArchived() {
        return optBoolean(ARCHIVE);
    }

    /**
     * Always writes the key, so after any call hasArchived() returns true, even when false was
     * passed.
     */
    public void setArchived(boolean archive) {
        try {
            put(ARCHIVE, archive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * optLong returns 0 when no date is stored; the overload below lets a caller pick another
     * fallback such as -1.
     */
    public long getCreatedDate() {
        return optLong(CREATED_DATE);
    }

    public long getCreatedDate(long defaultValue) {
        return optLong(CREATED_DATE, defaultValue);
    }

    public void setCreatedDate(long createdDate) {
        try {
            put(CREATED_DATE, createdDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreatedBy() {
        return optString(CREATED_BY);
    }

    public String getCreatedBy(String defaultValue) {
        return optString(CREATED_BY, defaultValue);
    }

    public void setCreatedBy(String admin) {
        try {
            put(CREATED_BY, admin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument form cannot distinguish an unset date from a stored 0; use
     * getModifiedDate(long) for that.
     */
    public long getModifiedDate() {
        return optLong(MODIFIED_DATE);
    }

    public long getModifiedDate(long defaultValue) {
        return optLong(MODIFIED_DATE, defaultValue);
    }

    public void setModifiedDate(long modifiedDate) {
        try {
            put(MODIFIED_DATE, modifiedDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getModifiedBy() {
        return optString(MODIFIED_BY);
    }

    public String getModifiedBy(String defaultValue) {
        return optString(MODIFIED_BY, defaultValue);
    }

    public void setModifiedBy(String admin) {
        try {
            put(MODIFIED_BY, admin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every key into a fresh plain JSONObject; toString below serializes this copy.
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
