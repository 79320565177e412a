/*
 * Gson-mapped metadata holding two levels of location names and color suggestions for two item
 * types. getColorSuggestions picks a list by type code, and getLocationConfig pairs the location
 * lists into one holder.
 */
package com.telmevio.maroonnova.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MetaConfig {

    @SerializedName("loc1")
    private List<String> loc1List; //location level 1
    @SerializedName("loc2")
    private List<String> loc2List; //location level 2

    @SerializedName("11-color")
    private List<Config> helmetColors;

    @SerializedName("12-color")
    private List<Config> shoulderPadColors;

    /**
     * Only codes 11 and 12 are recognized; any other code, and a recognized code whose list was
     * absent from the JSON, returns null.
     */
    public List<Config> getColorSuggestions(int type) {
        if (type == 11) {
            return helmetColors;
        } else if (type == 12) {
            return shoulderPadColors;
        } else {
            return null;
        }

    }

    /** Returns both location levels, or null when neither is set. */
    public LocationConfig getLocationConfig() {
        if (loc1List == null && loc2List == null) {
            return null;
        } else {
            // One list may still be null when only the other was present.
            return new LocationConfig(loc1List, loc2List);
        }
    }

    public static class LocationConfig {
        private List<String> loc1List;
        private List<String> loc2List;

        public LocationConfig(List<String> loc1List, List<String> loc2List) {
            this.loc1List = loc1List;
            this.loc2List = loc2List;
        }

        public List<String> getLoc1List() {
            return loc1List;
        }

        public List<String> getLoc2List() {
            return loc2List;
        }
    }

    public static class Config {
        @SerializedName("_id")
        private String id;

        @SerializedName("_cloudId")
        private String cloudId;

        private String name;
        /**
         * 0 when the JSON omits it.
         */
        private int count;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
