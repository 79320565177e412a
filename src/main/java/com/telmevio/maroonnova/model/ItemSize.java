/*
 * Wraps a JSONObject holding one size entry of an item under short keys: an id, a display name, a
 * barcode, main, recycle and alert quantities, and an archive flag. The id key may hold a number,
 * written by the int constructor, or a string, written by setId, and getId reads either as text.
 * Quantity getters fall back to 0 and the archive getters to false or a caller default. toJSON
 * copies the entries for toString.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ItemSize - Represents the sizing of an item.
 */

public class ItemSize extends JSONObject {

    /**
     * ItemSizeV2 maps these same JSON key names to its fields.
     */
    public static final String ID = "id"; //Id = size
    public static final String NAME = "dn";
    public static final String BARCODE = "bc";
    public static final String MAIN_QTY = "qty";
    public static final String RECYCLE_QTY = "rcyQty";
    public static final String ALERT_QTY = "alrQty";
    public static final String ARCHIVED = "arch";

    public ItemSize() {
    }

    /**
     * Stores the size as an int under ID; e.g. new ItemSize(10).getId() returns "10" because
     * optString converts the number to text.
     */
    public ItemSize(int size) throws JSONException {
        put(ID, size);
    }

    /**
     * Null gives an empty size; otherwise each parsed key is copied, and invalid JSON throws
     * JSONException.
     */
    public ItemSize(String string) throws JSONException {
        if (string == null) return;
        JSONObject object = new JSONObject(string);
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, object.get(key));
        }
    }

    public ItemSize(JSONObject object) throws JSONException {
        if (object == null) return;
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, object.get(key));
        }
    }

    public String getId() {
        return optString(ID);
    }

    public String getId(String defaultValue) {
        return optString(ID, defaultValue);
    }

    /**
     * Stores a string, so after this call the id is text even if the int constructor stored a
     * number.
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

    public String getBarcode() {
        return optString(BARCODE);
    }

    public String getBarcode(String defaultValue) {
        return optString(BARCODE, defaultValue);
    }

    public void setBarcode(String barcode) {
        try {
            put(BARCODE, barcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 when the key is absent; the overload below takes another fallback.
     */
    public int getMainQty() {
        return optInt(MAIN_QTY);
    }

    public int getMainQty(int defaultValue) {
        return optInt(MAIN_QTY, defaultValue);
    }

    public void setMainQty(int mainQty) {
        try {
            put(MAIN_QTY, mainQty);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getRecycleBinQty() {
        return optInt(RECYCLE_QTY);
    }

    public int getRecycleBinQty(int defaultValue) {
        return optInt(RECYCLE_QTY, defaultValue);
    }

    public void setRecycleBinQty(int recycleQty) {
        try {
            put(RECYCLE_QTY, recycleQty);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getAlertQty() {
        return optInt(ALERT_QTY);
    }

    public int getAlertQty(int defaultVal) {
        return optInt(ALERT_QTY, defaultVal);
    }

    public void setAlertQty(int alertQty) {
        try {
            put(ALERT_QTY, alertQty);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * false when the key is absent; getArchived lets the caller choose that fallback.
     */
    public boolean isArchived() {
        return optBoolean(ARCHIVED);
    }

    public boolean getArchived(boolean defaultVal) {
        return optBoolean(ARCHIVED, defaultVal);
    }

    public void setArchived(boolean archived) {
        try {
            put(ARCHIVED, archived);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies each key and value into a new plain JSONObject.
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
