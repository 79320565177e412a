/*
 * Holds a sport record as JSON: a cloud id, a display name, archived and default flags, a list of
 * inventory modules and a list of seasons. The modules are kept as one JSON string made with Gson:
 * getInvModuleList parses that string on every call, and setInvModuleList replaces it. The seasons
 * are kept as a JSONArray of objects that are wrapped in SportSeason on read.
 * getActiveInvModuleList builds on getInvModuleList and always returns at least one module. The
 * constructors copy every top-level key of the input, and a null input leaves the object empty.
 */
package com.telmevio.maroonnova.model;

import com.telmevio.maroonnova.utils.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sport extends JSONObject {
    public static final String CLOUD_ID = "_cloudId";
    public static final String DISPLAY_NAME = "displayName";
    public static final String ARCHIVE = "arch";
    public static final String DEFAULT = "isDefault";
    public static final String INV_MODULES = "invModules";
    public static final String SEASONS = "szn";

    public Sport() { }

    /**
     * A null input yields an empty Sport rather than an error. Malformed text still throws
     * JSONException.
     */
    public Sport(String json) throws JSONException {
        if (json == null) { return; }
        JSONObject jsonObject = new JSONObject(json);
        for(Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, jsonObject.get(property));
        }
    }

    public Sport(JSONObject getInventoryItem) throws JSONException {
        if (getInventoryItem == null) { return; }

        for(Iterator<String> keys = getInventoryItem.keys(); keys.hasNext(); ) {
            String property = keys.next();
            put(property, getInventoryItem.get(property));
        }
    }

    public String getCloudId() {
        return optString(CLOUD_ID);
    }

    public String getCloudId(String defaultInput) {
        return optString(CLOUD_ID, defaultInput);
    }

    public void setCloudId(String id) {
        try {
            put(CLOUD_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return optString(DISPLAY_NAME);
    }

    public String getName(String defaultInput) {
        return optString(DISPLAY_NAME, defaultInput);
    }

    public void setName(String name) {
        try {
            put(DISPLAY_NAME, name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * optBoolean yields false when the key is missing, and setDefault's flag reads the same way.
     */
    public boolean isArchived() {
        return optBoolean(ARCHIVE);
    }
    public void setArchive(boolean archive) {
        try {
            put(ARCHIVE, archive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isDefault() {
        return optBoolean(DEFAULT);
    }
    public void setDefault(boolean def) {
        try {
            put(DEFAULT, def);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored value is a string, not an array, so Gson decodes it into a new list on each call
     * and changes to that list never reach the stored JSON. The list is sorted with
     * Util.ModuleComparator before it is returned. A missing key or an empty string returns null.
     */
    public List<SportInvModule> getInvModuleList() {
        if (has(INV_MODULES) && !optString(INV_MODULES).isEmpty()) {
            Type listType = new TypeToken<List<SportInvModule>>(){}.getType();
            List<SportInvModule> list = new Gson().fromJson(optString(INV_MODULES), listType);
            Collections.sort(list, new Util.ModuleComparator());
            return list;
        } else { return null; }
    }

    public List<SportInvModule> getActiveInvModuleList() {
        List<SportInvModule> list = getInvModuleList();
        if (list != null) {
            // Walks backwards so that removing index i does not shift the entries still to be
            // checked. A forward loop would skip the entry after each removal.
            for(int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).isArchived()) {
                    list.remove(i);
                }
            }
        }

        // When no modules are stored or all are archived, falls back to a single SportInvModule
        // built with "inv", so callers never get null or an empty list. Example: modules A
        // (archived) and B give [B], while A alone gives the single "inv" module.
        if (list == null || list.isEmpty()) {
            list = new ArrayList<>();
            list.add(new SportInvModule("inv"));
        }

        return list;
    }

    /**
     * Stores Gson's JSON text of the list under invModules, which is the form getInvModuleList
     * parses back.
     */
    public void setInvModuleList(List<SportInvModule> list) {
        try {
            String json = new Gson().toJson(list);
            put(INV_MODULES, json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when szn is missing. An entry that is not a JSON object makes
     * getJSONObject throw and is silently skipped.
     */
    public ArrayList<SportSeason> getSeasons() {
        ArrayList<SportSeason> seasonsList = new ArrayList<>();
        JSONArray jsonArray = optJSONArray(SEASONS);
        if (jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
                try {
                    seasonsList.add(new SportSeason(jsonArray.getJSONObject(i)));
                } catch (JSONException e) { }
            }
        }

        return seasonsList;
    }

    public JSONArray getSeasonsArray() {
        return optJSONArray(SEASONS);
    }

    /**
     * Each season is stored through its toJSON copy, so later setter calls on those SportSeason
     * objects do not alter this array.
     */
    public void setSeasons(ArrayList<SportSeason> seasons) {
        JSONArray jsonArray = new JSONArray();
        for(SportSeason season : seasons) {
            jsonArray.put(season.toJSON());
        }
        try {
            put(SEASONS, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the given array as it is. Its object entries are wrapped in SportSeason only when
     * read through getSeasons.
     */
    public void setSeasonArray(JSONArray json) {
        try {
            put(SEASONS, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new plain JSONObject key by key. toString serializes this copy rather than the
     * instance.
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

    public static final String ALL = "all";
    public static final String UNIVERSAL = "uni";
}
