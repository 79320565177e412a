package com.telmevio.maroonnova.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of an item's sub data, using the same keys as SubData. The scalar fields are Strings,
 * as in the other V2 models; "config" is read as a list of ConfigItem. Two instances are equal when
 * all their values, including every config entry, are equal.
 */
public class SubDataV2 {
    @SerializedName("szId")
    private String sizeId;
    @SerializedName("szNm")
    private String sizeName;
    @SerializedName("manuDate")
    private String manufactureDate;
    @SerializedName("arch")
    private String archived;
    @SerializedName("config")
    private List<ConfigItem> config;

    /**
     * Never null: when the JSON has no config list an empty one is made here, which callers may
     * add to or remove from.
     */
    public List<ConfigItem> getConfig() {
        if (config == null) {
            config = new ArrayList<>();
        }
        return config;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SubDataV2 other = (SubDataV2) o;
        if (!Objects.equals(sizeId, other.sizeId)
                || !Objects.equals(sizeName, other.sizeName)
                || !Objects.equals(manufactureDate, other.manufactureDate)
                || !Objects.equals(archived, other.archived)) {
            return false;
        }
        // Config entries are compared by value here; ConfigItem itself keeps identity equality so
        // that removing an entry from the list removes that very entry.
        List<ConfigItem> mine = getConfig();
        List<ConfigItem> theirs = other.getConfig();
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (int i = 0; i < mine.size(); i++) {
            if (!ConfigItem.sameValues(mine.get(i), theirs.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(sizeId, sizeName, manufactureDate, archived);
        for (ConfigItem item : getConfig()) {
            result = 31 * result + ConfigItem.valueHash(item);
        }
        return result;
    }

    /**
     * One configured option. An entry without an id was added by hand and counts as custom.
     */
    public static class ConfigItem {
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("value")
        private String value;

        public ConfigItem() {
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isCustom() {
            return id == null;
        }

        private static boolean sameValues(ConfigItem a, ConfigItem b) {
            if (a == b) {
                return true;
            }
            if (a == null || b == null) {
                return false;
            }
            return Objects.equals(a.id, b.id)
                    && Objects.equals(a.name, b.name)
                    && Objects.equals(a.value, b.value);
        }

        private static int valueHash(ConfigItem item) {
            return item == null ? 0 : Objects.hash(item.id, item.name, item.value);
        }
    }
}
