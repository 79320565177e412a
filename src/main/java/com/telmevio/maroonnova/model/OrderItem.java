/*
 * Wraps one order line item as a JSONObject subclass, keyed by the constant names below: item id,
 * category id, size id, ordered and received quantities, and unit cost. The constructors copy
 * every top-level key from a string or an object and leave the item empty for null input. Getters
 * go through optString and optInt, so a missing key reads as "" or 0 unless a default is passed.
 * Setters print and swallow JSONException, so callers need no try block. toJSON gives a plain
 * JSONObject copy, which Order stores in its item array.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a wrapper class for accessing order item json data.
 * <p/>
 * {
 * "itemId": "000000000000000000000000",
 * "sizeId": "000000000000000000000000",
 * "oriQty": 1,
 * "recQty": 0,
 * "unitCost": 2000
 * }
 * <p/>
 */
public class OrderItem extends JSONObject {

    public static final String ITEM_ID = "itemId";
    public static final String CATEGORY_ID = "catId";
    public static final String SIZE_ID = "sizeId";
    public static final String ORIGINAL_QTY = "oriQty";
    public static final String RECEIVED_QTY = "recQty";
    public static final String UNIT_COST = "unitCost";

    public OrderItem() {
        super();
    }

    /**
     * A malformed string throws JSONException; a null one gives an empty item.
     */
    public OrderItem(String str) throws JSONException {
        super();
        if (str == null) return;
        JSONObject json = new JSONObject(str);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            put(key, json.get(key));
        }
    }

    public OrderItem(JSONObject json) throws JSONException {
        super();
        if (json == null) return;
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            put(key, json.get(key));
        }
    }

    /*
       Accessors
    */

    public String getItemId() {
        return optString(ITEM_ID);
    }

    public String getItemId(String defaultValue) {
        return optString(ITEM_ID, defaultValue);
    }

    /**
     * In org.json a null id removes the itemId key instead of storing null.
     */
    public void setItemId(String itemId) {
        try {
            put(ITEM_ID, itemId);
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

    public void setSizeId(String sizeId) {
        try {
            put(SIZE_ID, sizeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored under "catId" and carried into toJSON output like any other key.
     */
    public void setCategoryId(String reference) {
        try {
            put(CATEGORY_ID, reference);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getOriginalQty() {
        return optInt(ORIGINAL_QTY);
    }

    public int getOriginalQty(int defaultValue) {
        return optInt(ORIGINAL_QTY, defaultValue);
    }

    /**
     * The parameter named orderId is stored as the ordered quantity under "oriQty".
     */
    public void setOriginalQty(int orderId) {
        try {
            put(ORIGINAL_QTY, orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getReceivedQty() {
        return optInt(RECEIVED_QTY);
    }

    public int getReceivedQty(int defaultValue) {
        return optInt(RECEIVED_QTY, defaultValue);
    }

    public void setReceivedQty(int qty) {
        try {
            put(RECEIVED_QTY, qty);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getUnitCost() {
        return optInt(UNIT_COST);
    }

    public int getUnitCost(int defaultValue) {
        return optInt(UNIT_COST, defaultValue);
    }

    public void setUnitCost(int cost) {
        try {
            put(UNIT_COST, cost);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
        Utility functions
     */

    public JSONObject toJSON() {
        // Copies each top-level key into a fresh JSONObject, so Order stores a plain object rather
        // than this subclass; nested values are shared, not cloned.
        JSONObject order = new JSONObject();
        for (Iterator<String> it = keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                order.put(key, opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return order;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
