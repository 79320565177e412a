/*
 * Plain Gson-mapped counterpart of ItemSize: the annotations bind the same short JSON keys to
 * readable field names, and id binds by its field name. Every field, the quantities and the
 * archive flag included, is a String, so callers parse numbers and booleans themselves.
 */
package com.telmevio.maroonnova.model;

import com.google.gson.annotations.SerializedName;

public class ItemSizeV2 {
    private String id;
    @SerializedName("dn")
    private String name;
    @SerializedName("bc")
    private String barcode;
    /**
     * Gson's String adapter also accepts a JSON number or boolean here and keeps its text, e.g. 5
     * becomes "5".
     */
    @SerializedName("qty")
    private String mainQty;
    @SerializedName("rcyQty")
    private String recycleQty;
    @SerializedName("alrQty")
    private String alertQty;
    @SerializedName("arch")
    private String isArchived;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getMainQty() {
        return mainQty;
    }

    public void setMainQty(String mainQty) {
        this.mainQty = mainQty;
    }

    public String getRecycleQty() {
        return recycleQty;
    }

    public void setRecycleQty(String recycleQty) {
        this.recycleQty = recycleQty;
    }

    public String getAlertQty() {
        return alertQty;
    }

    public void setAlertQty(String alertQty) {
        this.alertQty = alertQty;
    }

    public String getIsArchived() {
        return isArchived;
    }

    public void setIsArchived(String isArchived) {
        this.isArchived = isArchived;
    }
}
