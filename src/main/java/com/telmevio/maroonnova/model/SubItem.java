/*
 * Holds one individual unit as JSON: an id, a barcode, a size id and size name, the uid it is
 * issued to, an archived flag and a sort index. getBarcode falls back to the id. isIssued derives
 * its answer from the issued-to text, and setIssuedTo removes that key instead of storing an empty
 * value. The constructors copy every top-level key of the input, and a null input leaves the
 * object empty. toJSON and toString produce a plain JSONObject with the same keys.
 */
package com.telmevio.maroonnova.model;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SubItem extends JSONObject {
    public static final String ID = "id";
    public static final String BARCODE = "bc";
    public static final String SIZE_ID = "szId";
    public static final String SIZE_NAME = "szNm";
    public static final String ISSUED_TO = "isu";
    public static final String ARCHIVED = "arch";
    public static final String SORT_INDEX = "sort";
    public static final String LOC_RCY_BIN = "rcy";

    public SubItem() { }

    public SubItem(String json) throws JSONException {
        if (json == null) { return; }

        JSONObject jsonObject = new JSONObject(json);
        for(Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, jsonObject.get(property));
        }
    }

    public SubItem(JSONObject inputObject) throws JSONException {
        if (inputObject == null) { return; }

        for(Iterator<String> keys = inputObject.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, inputObject.get(property));
        }
    }

    public String getId() {
        return optString(ID);
    }

    public String getId(String defaultInput) {
        return optString(ID, defaultInput);
    }

    public void setId(String id) {
        try {
            put(ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or empty bc value falls back to the id, so an item without its own barcode uses
     * its id. If both are missing, the result is an empty string.
     */
    public String getBarcode() {
        String value = optString(BARCODE);
        if (value.isEmpty()) {
            value = getId();
        }

        return value;
    }

    public void setBarcode(String id) {
        try {
            put(BARCODE, id);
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

    public String getSizeName() {
        return optString(SIZE_NAME);
    }

    public String getSizeName(String defaultInput) {
        return optString(SIZE_NAME, defaultInput);
    }

    public void setSizeName(String name) {
        try {
            put(SIZE_NAME, name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts as issued only when the issued-to text is non-empty and is not the literal "none".
     * Example: "" and "none" give false, while "u1" gives true.
     */
    public boolean isIssued() {
        String value = getIssuedTo();
        return !value.isEmpty() && !value.equals("none");
    }

    public String getIssuedTo() {
        return optString(ISSUED_TO);
    }

    public String getIssuedTo(String defaultInput) {
        return optString(ISSUED_TO, defaultInput);
    }

    /**
     * Null or empty input removes the isu key rather than storing an empty string, so an unissued
     * item has no isu key and isIssued returns false.
     */
    public void setIssuedTo(String uid) {
        try {
            if (uid == null || uid.isEmpty()) {
                remove(ISSUED_TO);
            } else {
                put(ISSUED_TO, uid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * optInt yields 0 when sort is missing, so every item without a stored index reads as 0.
     */
    public int getSortIndex() {
        return optInt(SORT_INDEX);
    }

    /**
     * Returns input instead of 0 when sort is missing or not numeric.
     */
    public int getSortIndex(int input) {
        return optInt(SORT_INDEX, input);
    }

    public void setSortIndex(int sortIndex) {
        try {
            put(SORT_INDEX, sortIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isArchived() {
        return optBoolean(ARCHIVED);
    }

    public boolean getArchived(boolean defaultInput) {
        return optBoolean(ARCHIVED, defaultInput);
    }

    public void setArchived(boolean arch) {
        try {
            put(ARCHIVED, arch);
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
