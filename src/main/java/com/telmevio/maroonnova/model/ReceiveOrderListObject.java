/*
 * Holds one row for receiving an order: item and size ids, display names, the ordered and received
 * quantities, a barcode, and an adjustment that starts at 0. isModified reports whether the
 * adjustment is non-zero, so setting it back to 0 marks the row unmodified again. The model and
 * item name getters return "" for null, while the size name and barcode may be null.
 */
package com.telmevio.maroonnova.model;

public class ReceiveOrderListObject {

    private String mItemId;
    private String mSizeId;
    private String mModelNumber;
    private String mItemName;
    private String mSizeName;
    private int mOriQty;
    private int mRecQty;
    private int mAdjQty;
    private String mBarcode;

    public ReceiveOrderListObject(String itemId,
                                  String sizeId,
                                  String modelNumber,
                                  String itemName,
                                  String sizeName,
                                  int oriQty,
                                  int recQty,
                                  String barcode) {
        mItemId = itemId;
        mSizeId = sizeId;
        mModelNumber = modelNumber;
        mItemName = itemName;
        mSizeName = sizeName;
        mOriQty = oriQty;
        mRecQty = recQty;
        mAdjQty = 0;
        mBarcode = barcode;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getSizeId() {
        return mSizeId;
    }

    public String getModel() {
        return mModelNumber != null ? mModelNumber : "";
    }

    public String getItemName() {
        return mItemName != null ? mItemName : "";
    }

    public String getSizeName() {
        return mSizeName;
    }

    public int getOriQty() {
        return mOriQty;
    }

    public int getRecQty() {
        return mRecQty;
    }

    public int getAdjQty() {
        return mAdjQty;
    }

    public void setRecQty(int qty) {
        mRecQty = qty;
    }

    public void setAdjQty(int qty) {
        mAdjQty = qty;
    }

    public void setBarcode(String barcode) {
        this.mBarcode = barcode;
    }

    public String getBarcode() {
        return mBarcode;
    }

    /**
     * Any non-zero adjustment counts, including a negative one; changing the received quantity
     * alone doesn't affect the result.
     */
    public boolean isModified() {
        return mAdjQty != 0;
    }
}
