/*
 * Records one inventory entry as JSON: an integer id and season, an item id, a quantity, a
 * sub-item id, a size id, and archived and returned flags. The flag setters either write true or
 * remove the key, so false is never stored and a missing key reads as false. adjQty builds on
 * getQty and setQty to change the quantity in place. The constructors copy the input's top-level
 * keys, and a null input leaves the object empty.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInventory extends JSONObject {
    public static final String ID = "id";
    private static final String SEASON = "szn";
    private static final String ITEM_ID = "itemId";
    private static final String QTY = "qty";
    private static final String SUB_ITEM_ID = "subId";
    private static final String SIZE_ID = "sizeId";
    public static final String ARCHIVED = "arch";
    private static final String RETURNED = "return";

    public UserInventory() { }

    public UserInventory(String json) throws JSONException {
        if (json == null) { return; }

        JSONObject jsonObject = new JSONObject(json);
        for(Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, jsonObject.get(property));
        }
    }

    public UserInventory(JSONObject getInventoryItem) throws JSONException {
        if (getInventoryItem == null) { return; }

        for(Iterator<String> keys = getInventoryItem.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, getInventoryItem.get(property));
        }
    }

    /**
     * optInt yields 0 for a missing or non-numeric id, so an unset id reads as 0.
     */
    public int getId() {
        return optInt(ID);
    }

    public int getId(int defaultInput) {
        return optInt(ID, defaultInput);
    }

    public void setId(int id) {
        try {
            put(ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The season is an integer here, read with 0 as the missing value.
     */
    public int getSeason() {
        return optInt(SEASON);
    }

    public int getSeason(int defaultInput) {
        return optInt(SEASON, defaultInput);
    }

    public void setSeason(int season) {
        try {
            put(SEASON, season);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getItemId() {
        return optString(ITEM_ID);
    }

    public String getItemId(String defaultInput) {
        return optString(ITEM_ID, defaultInput);
    }

    public void setItemId(String id) {
        try {
            put(ITEM_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing qty reads as 0.
     */
    public int getQty() {
        return optInt(QTY);
    }

    public int getQty(int defaultInput) {
        return optInt(QTY, defaultInput);
    }

    public void setQty(int qty) {
        try {
            put(QTY, qty);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds adj to the current quantity, stores the sum, and returns it. A missing qty counts as 0.
     * Example: qty 3 with adj -1 stores and returns 2. No lower bound is applied, so 0 with adj -2
     * gives -2.
     */
    public int adjQty(int adj) {
        int qty = getQty() + adj;
        setQty(qty);

        return qty;
    }

    public boolean isArchived() {
        return optBoolean(ARCHIVED);
    }

    /**
     * true stores the flag and false removes the key, so the JSON never holds a false arch entry.
     * isArchived reads the missing key as false.
     */
    public void setArchived(boolean arch) {
        try {
            if (arch) {
                put(ARCHIVED, true);
            } else {
                remove(ARCHIVED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isReturned() {
        return optBoolean(RETURNED);
    }

    /**
     * Works like setArchived but for the return key. The parameter is named arch, yet it sets the
     * returned flag.
     */
    public void setReturned(boolean arch) {
        try {
            if (arch) {
                put(RETURNED, true);
            } else {
                remove(RETURNED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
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

    public String getSubId() {
        return optString(SUB_ITEM_ID);
    }

    public String getSubId(String defaultInput) {
        return optString(SUB_ITEM_ID, defaultInput);
    }

    public void setSubId(String id) {
        try {
            put(SUB_ITEM_ID, id);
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
