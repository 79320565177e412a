/*
 * Plain Gson data class for the same JSON keys that UserInventory reads, holding every value,
 * including the quantity and the flags, as a String. Gson maps each field by its @SerializedName
 * key, and the getters and setters only read and write the fields.
 */
package com.telmevio.maroonnova.model;

import com.google.gson.annotations.SerializedName;

public class UserInventoryV2 {
    @SerializedName("id")
    private String id;
    @SerializedName("itemId")
    private String itemId;
    @SerializedName("sizeId")
    private String sizeId;
    /**
     * The Java name differs from its JSON key, subId.
     */
    @SerializedName("subId")
    private String subItemId;
    @SerializedName("szn")
    private String season;
    /**
     * The quantity and both flags are text here. Gson's String handling reads JSON numbers and
     * booleans as their text, so a qty of 3 arrives as "3" and an arch of true arrives as "true".
     */
    @SerializedName("qty")
    private String quantity;
    @SerializedName("arch")
    private String archived;
    @SerializedName("return")
    private String returned;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getSizeId() {
        return sizeId;
    }

    public void setSizeId(String sizeId) {
        this.sizeId = sizeId;
    }

    public String getSubItemId() {
        return subItemId;
    }

    public void setSubItemId(String subItemId) {
        this.subItemId = subItemId;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getArchived() {
        return archived;
    }

    public void setArchived(String archived) {
        this.archived = archived;
    }

    public String getReturned() {
        return returned;
    }

    public void setReturned(String returned) {
        this.returned = returned;
    }
}
