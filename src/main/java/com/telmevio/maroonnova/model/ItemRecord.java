/*
 * Wraps a JSONObject for one record tied to an item: a cloud id, an integer type code, item and
 * user ids, free-text comments and creation audit fields. Getters come in pairs, one using
 * org.json's fallback (empty string or 0) and one taking a caller default. Every setter writes the
 * value unconditionally and only prints the stack trace if put fails. toJSON copies the entries
 * into a plain JSONObject, which toString serializes.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemRecord extends JSONObject {

    public static final String CLOUD_ID = "_cloudId";
    public static final String TYPE = "type";
    public static final String ITEM_ID = "itemId";
    public static final String USER_ID = "userId";
    public static final String COMMENTS = "comments";
    public static final String CREATED_DATE = "createdDate";
    public static final String CREATED_BY = "createdBy";

    /**
     * Record type codes stored under TYPE; the values are not contiguous and none is 0, so
     * getType() returning 0 means no type was stored.
     */
    public static final int TYPE_REPAIR = 35;
    public static final int TYPE_REC_RECON = 37;
    public static final int TYPE_SENT_RECON = 36;
    public static final int TYPE_OTHER = 30;
    public static final int TYPE_PURCHASE = 44;
    public static final int TYPE_SCRAP = 45;
    public static final int TYPE_SELL = 46;
    public static final int TYPE_GIVE_AWAY = 47;

    public ItemRecord() {
    }

    /**
     * Null input yields an empty record; otherwise the text is parsed and each key copied, and bad
     * JSON throws JSONException.
     */
    public ItemRecord(String string) throws JSONException {
        if (string == null) return;
        JSONObject object = new JSONObject(string);
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, object.get(key));
        }
    }

    /**
     * Copies every key from the given object; null leaves the record empty.
     */
    public ItemRecord(JSONObject object) throws JSONException {
        if (object == null) return;
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, object.get(key));
        }
    }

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

    public int getType() {
        return optInt(TYPE);
    }

    /**
     * Pass a value outside the type codes, such as -1, to detect a missing type.
     */
    public int getType(int defaultValue) {
        return optInt(TYPE, defaultValue);
    }

    public void setType(int type) {
        try {
            put(TYPE, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids are read through optString, so a number stored under this key comes back as its text
     * form.
     */
    public String getItemId() {
        return optString(ITEM_ID);
    }

    public String getItemId(String defaultValue) {
        return optString(ITEM_ID, defaultValue);
    }

    public void setItemId(String itemId) {
        try {
            put(ITEM_ID, itemId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUserId() {
        return optString(USER_ID);
    }

    public String getUserId(String defaultValue) {
        return optString(USER_ID, defaultValue);
    }

    public void setUserId(String userId) {
        try {
            put(USER_ID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the empty string when no comments exist.
     */
    public String getComments() {
        return optString(COMMENTS);
    }

    public String getComments(String defaultValue) {
        return optString(COMMENTS, defaultValue);
    }

    public void setComments(String comments) {
        try {
            put(COMMENTS, comments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 when absent; the overload below takes another fallback.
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
     * Produces a new plain JSONObject with each current key and value.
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
