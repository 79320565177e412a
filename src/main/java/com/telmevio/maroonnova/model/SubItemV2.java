package com.telmevio.maroonnova.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one sub-item, using the same short keys as SubItem. Every field is a String, so
 * numeric or boolean JSON values are read as text, and keys missing from the input stay null and
 * are left out when written back.
 */
public class SubItemV2 {
    @SerializedName("id")
    private String id;
    @SerializedName("bc")
    private String barcode;
    @SerializedName("szId")
    private String sizeId;
    @SerializedName("szNm")
    private String sizeName;
    @SerializedName("isu")
    private String issuedTo;
    @SerializedName("arch")
    private String archived;
    @SerializedName("sort")
    private String sortIndex;
    @SerializedName("rcy")
    private String recycleBin;
}
