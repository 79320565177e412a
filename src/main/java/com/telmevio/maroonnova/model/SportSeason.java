/*
 * Represents one season as JSON: an integer id, a display name under "dn", start and end dates
 * stored as text, and an archived flag. The date getters either return the stored text or parse it
 * as MMddyyyy into epoch milliseconds, with -1 for any value that cannot be parsed. The
 * constructors copy every top-level key of the input, and a null input leaves the object empty.
 * Among the keys, only NAME is public.
 */
package com.telmevio.maroonnova.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SportSeason extends JSONObject {
    private static final String ID = "id";
    public static final String NAME = "dn";
    private static final String START = "sd";
    private static final String END = "ed";
    private static final String ARCH = "arch";

    public SportSeason() { }

    public SportSeason(String json) throws JSONException {
        if (json == null) { return; }

        JSONObject jsonObject = new JSONObject(json);
        for(Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, jsonObject.get(property));
        }
    }

    public SportSeason(JSONObject getInventoryItem) throws JSONException {
        if (getInventoryItem == null) { return; }

        for(Iterator<String> keys = getInventoryItem.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, getInventoryItem.get(property));
        }
    }

    /**
     * optInt gives 0 when id is missing or not numeric, so an unset id reads as 0.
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

    public String getName() {
        return optString(NAME);
    }

    public String getName(String defaultInput) {
        return optString(NAME, defaultInput);
    }

    public void setName(String name) {
        try {
            put(NAME, name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getStartDate() {
        return optString(START);
    }

    public String getStartDate(String defaultInput) {
        return optString(START, defaultInput);
    }

    /**
     * Parses the start text as a two-digit month, a two-digit day and a four-digit year in the
     * default time zone, and returns midnight of that day as epoch milliseconds. A missing key
     * gives an empty string, which fails to parse, so the result is -1. SimpleDateFormat is
     * lenient by default, so an out-of-range month such as 13 rolls into the next year instead of
     * failing.
     */
    public long getStartDateMilli() {
        long value = -1;
        // A new formatter on each call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy");
        try {
            Date date = dateFormat.parse(optString(START));
            value = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return value;
    }

    public void setStartDate(String start) {
        try {
            put(START, start);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getEndDate() {
        return optString(END);
    }

    public String getEndDate(String defaultInput) {
        return optString(END, defaultInput);
    }

    /**
     * Applies the same parsing as getStartDateMilli to the end date, returning -1 when the text is
     * missing or unparseable.
     */
    public long getEndDateMilli() {
        long value = -1;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy");
        try {
            Date date = dateFormat.parse(optString(END));
            value = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return value;
    }

    public void setEndDate(String end) {
        try {
            put(END, end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isArchived() {
        return optBoolean(ARCH);
    }

    /**
     * Unlike isArchived, which defaults to false, this returns defaultInput when arch is missing.
     */
    public boolean getArchived(boolean defaultInput) {
        return optBoolean(ARCH, defaultInput);
    }

    /**
     * A JSONException from put is only printed, as in the other setters.
     */
    public void setArchived(boolean arch) {
        try {
            put(ARCH, arch);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new plain JSONObject key by key. toString serializes this copy.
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
