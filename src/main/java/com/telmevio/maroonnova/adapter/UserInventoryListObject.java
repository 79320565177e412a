/*
 * Holds one row of a user's inventory list. A row is either an item row filled by the full
 * constructor or a header row made with the no-argument constructor plus setAsHeader. LOC_PRIMARY,
 * LOC_STAGED and LOC_LOST name the location a row belongs to.
 */
package com.telmevio.maroonnova.adapter;

/**
 * An object that is used to display userinventory contents in a recyclerview
 */

public class UserInventoryListObject {
    public static final int LOC_PRIMARY = 1;
    public static final int LOC_STAGED = 2;
    public static final int LOC_LOST = 3;
    private int mInvId;
    private String mItemId;
    private int mItemType;
    private String mSizeId;
    private String mItemName;
    private String mSizeName;
    private String mBarcode;
    private int mQty;
    private int mLocation;
    private boolean isHeader;

    /**
     * Leaves the ids and strings null and the numbers 0. setAsHeader then supplies a name and
     * location.
     */
    public UserInventoryListObject() {

    }

    public UserInventoryListObject(int invId, String itemId, int itemType, String sizeId, String itemName, String sizeName, int qty, int location) {
        isHeader = false;
        mInvId = invId;
        mItemId = itemId;
        mItemType = itemType;
        mSizeId = sizeId;
        mItemName = itemName;
        mSizeName = sizeName;
        mQty = qty;
        mLocation = location;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public int getInvId() {
        return mInvId;
    }

    public String getItemId() {
        return mItemId;
    }

    public int getType() { return mItemType; }

    public String getSizeId() {
        return mSizeId;
    }

    /**
     * A null name comes back as an empty string, so callers can append to it without a null check.
     */
    public String getItemName() {
        return mItemName == null ? "" : mItemName;
    }

    public String getSizeName() {
        return mSizeName == null ? "" : mSizeName;
    }

    public String getBarcode() {
        return mBarcode;
    }

    public int getQty() {
        return mQty;
    }

    public int getLocation() {
        return mLocation;
    }

    public void setAsHeader(String itemName, int location) {
        mItemName = itemName;
        mLocation = location;
        isHeader = true;
    }

    public void setBarcode(String barcode) {
        mBarcode = barcode;
    }

    /**
     * True only for a non-null, non-empty barcode.
     */
    public boolean hasBarcode() {
        return mBarcode != null && !mBarcode.isEmpty();
    }
}
