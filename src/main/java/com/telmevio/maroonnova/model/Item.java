/*
 * Inventory item model that holds its data in two parallel shapes: fields Gson can fill directly
 * (sizes, subItems, subDataV2, metaV2) and org.json forms (jSizes, jSubItems, subDataV1, metaV1)
 * built by mergeJson or converted lazily from the Gson fields by the getters. mergeJson is the
 * single JSON intake and overwrites only the fields whose keys are present and valid. toJSON is
 * the single JSON output and is reused by toString and the copy constructor. Setting sizes or
 * sub-items also rebuilds the barcode array from their entries, so whichever of those setters runs
 * last decides the item's barcodes.
 */
package com.telmevio.maroonnova.model;

import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item {

    public static final String DB_ID = "dbId";

    public static final String CLOUD_ID = "_cloudId";

    public static final String propModel = "model";
    public static final String propDispModel = "dispModel";
    public static final String propName = "name";
    public static final String propDispName = "dispName";
    public static final String propStatus = "status";
    public static final String propType = "type";
    public static final String propSubType = "subType";
    public static final String propSportId = "sportId";
    public static final String propCategory = "category";
    public static final String propImageName = "imageName";
    public static final String propImageDate = "imageDate";
    public static final String propUnit = "unit";
    public static final String propCost = "cost";
    public static final String propManufacturer = "manufacturer";
    public static final String propColor = "color";
    public static final String propUpc = "upc";
    public static final String propBarcode = "barcode"; // barcode for single and unique items only
    public static final String propBarcodes = "barcodes"; // barcodes for all types
    public static final String propSizeChartId = "sizeChartId";
    public static final String propSizes = "sizes";
    public static final String propSubItems = "subItems";
    public static final String propIssuedTo = "issuedTo";
    public static final String propLocation = "location";
    /**
     * The JSON key is "qty" rather than the field name, and the SerializedName on mainQty uses
     * this constant, so Gson reads and the org.json paths share one key.
     */
    public static final String propMainQty = "qty";

    public static final String propRecycleBinQty = "rcyQty";
    public static final String propAlertQty = "alertQty";
    public static final String propComments = "comments";
    public static final String propMeta = "meta";
    public static final String propSubData = "subData";
    public static final String propCrowdSourced = "isCrdSrc";
    public static final String propCreatedDate = "createdDate";
    public static final String propCreatedBy = "createdBy";
    public static final String propModifiedDate = "modifiedDate";
    public static final String propModifiedBy = "modifiedBy";

    /**
     * Status and type codes overlap numerically (both start at 1), so a value is only meaningful
     * against the field it came from: status for STATUS_* and type for TYPE_*.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_ACTIVE = 2;
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_SIZED = 2;
    public static final int TYPE_SERIAL = 3;
    public static final int TYPE_UNIQUE = 4;
    /**
     * isArchived treats only this status as archived.
     */
    public static final int STATUS_INACTIVE = 3;
    public static final int STATUS_DELETED = 4;
    public static final int STATUS_RESERVED = 5;

    public static final int UNIQUE_ITEM_LOC_MAIN = 1;
    public static final int UNIQUE_ITEM_LOC_USER_PRIMARY = 2;
    public static final int UNIQUE_ITEM_LOC_USER_STAGED = 3;
    public static final int UNIQUE_ITEM_LOC_USER_LOST = 4;
    public static final int UNIQUE_ITEM_LOC_ORDER = 5;
    public static final int UNIQUE_ITEM_LOC_RECYCLE_BIN = 6;

    /**
     * getSubTypeName maps these three codes to names; any other code also yields "none".
     */
    public static final int SUB_TYPE_NONE = 0;
    public static final int SUB_TYPE_FOOTBALL_HELMET = 11;
    public static final int SUB_TYPE_FOOTBALL_SHOULDER_PADS = 12;

    /**
     * Starts false in every constructor and is only ever set to true by setUpdated; it is neither
     * read nor written by mergeJson or toJSON, so a copy made with the copy constructor starts
     * false again.
     */
    private boolean updated = false;
    private int dbId;
    /**
     * Gson reads and writes this field under "_cloudId", the same key mergeJson and toJSON use.
     */
    @SerializedName(value = Item.CLOUD_ID)
    private String cloudId;
    private String model;
    private String dispModel;
    private String dispName;
    private String name;
    private int status;
    private int type;
    private int subType;
    private String sportId;
    /**
     * Stored under the "category" key in both Gson and org.json forms.
     */
    @SerializedName(value = Item.propCategory)
    private String categoryId;
    private String imageName;
    private long imageDate;
    private String unit;
    private Integer cost;
    private String manufacturer;
    private String color;
    private String upc;
    @SerializedName(value = Item.propBarcodes)
    private String[] barcodeArray;
    private String sizeChartId;
    /**
     * Gson-filled form of the sizes; once jSizes is non-null the size getters read jSizes and
     * ignore this list.
     */
    private List<ItemSizeV2> sizes;
    /**
     * org.json form of the sizes, set by setSizeArray or cached from sizes by getSizeList.
     */
    private JSONArray jSizes;
    /**
     * Gson-filled form of the sub-items; used only while jSubItems is null.
     */
    private List<SubItemV2> subItems;
    private JSONArray jSubItems;
    @SerializedName(value = Item.propSubData)
    private SubDataV2 subDataV2;
    /**
     * org.json form of subData, built from subDataV2 on first call to getSubData when absent.
     */
    private SubData subDataV1;
    private String issuedTo;
    private int location;
    @SerializedName(value = Item.propMainQty)
    private int mainQty;
    @SerializedName(value = Item.propRecycleBinQty)
    private int recycleBinQty;
    private int alertQty;
    private String comments;
    @SerializedName(value = Item.propMeta)
    private MetaV2 metaV2;
    /**
     * org.json form of "meta", set from mergeJson or created by setLocations.
     */
    private JSONObject metaV1;
    @SerializedName(value = Item.propCrowdSourced)
    private boolean isCrowdSourced;
    private long createdDate;
    private String createdBy;
    private long modifiedDate;
    private String modifiedBy;

    /**
     * Every field keeps its Java default, so status, type, quantities and dates are 0 and string
     * fields are null until set.
     */
    public Item() {
        updated = false;
    }

    public Item(int dbId) {
        this.updated = false;
        this.dbId = dbId;
    }

    /**
     * A null string is rejected with a JSONException here; malformed text fails in the JSONObject
     * constructor the same way.
     */
    public Item(String jsonData) throws JSONException {
        if (jsonData == null) {
            throw new JSONException("Null object");
        }

        JSONObject json = new JSONObject(jsonData);

        mergeJson(json);
    }

    /**
     * Fields whose keys are absent from json keep their Java defaults.
     */
    public Item(JSONObject json) throws JSONException {
        mergeJson(json);
    }

    /**
     * Copies by round-tripping the source through toJSON(false) and mergeJson; a JSONException
     * there is swallowed, leaving only the fields merged so far. The quantities are then set again
     * explicitly. The last step replaces jSizes with the source's sizes unmerged, and setSizeArray
     * then rebuilds the barcode array from those sizes' barcodes, replacing the barcodes mergeJson
     * copied. Calling getSizeList on the source also caches its jSizes.
     */
    public Item(Item item) {
        try {
            mergeJson(item.toJSON(false));
        } catch (JSONException e) {
        }
        setMainQty(item.getMainQty());
        setRecycleBinQty(item.getRecycleBinQty());
        setSizeList(item.getSizeList(), false);
    }

    /**
     * Parses the text and delegates to mergeJson(JSONObject); parse errors propagate as
     * JSONException.
     */
    public void mergeJson(String jsonData) throws JSONException {
        JSONObject json = new JSONObject(jsonData);
        mergeJson(json);
    }

    /**
     * Each key overwrites a field only when present and valid, so merging a partial object keeps
     * the other fields. Meta is read first because manufacturer falls back to meta's
     * "manufacturer" key. Order matters later too: barcodes are set first, then setSizeArray and
     * setSubItemArray each rebuild and replace them.
     */
    public void mergeJson(JSONObject json) throws JSONException {
        JSONObject meta = null;
        if (json.has("meta")) {
            meta = json.optJSONObject("meta");

            if (meta != null) {
                setMetaV1(meta);
            }
        }

        dbId = json.optInt(Item.DB_ID, dbId);
        cloudId = json.optString(Item.CLOUD_ID, cloudId);
        // The display value is preferred because setModel stores the raw text as display and
        // derives the model field from it; {"model":"a","dispModel":"B"} ends with display "B" and
        // model derived from "B".
        String s_dispModel = json.optString(propDispModel, null);
        if (s_dispModel != null) {
            setModel(s_dispModel);
        } else {
            String s_model = json.optString(Item.propModel, null);
            if (s_model != null) {
                setModel(s_model);
            }
        }
        // Same rule as the model: setName derives name from the display text, so dispName wins
        // over name when both are sent.
        String s_displayName = json.optString(propDispName, null);
        if (s_displayName != null) {
            setName(s_displayName);
        } else {
            String s_name = json.optString(Item.propName, null);
            if (s_name != null) {
                setName(s_name);
            }
        }

        // -1 marks absence, so a missing key or any negative status leaves the current status
        // unchanged.
        int status = json.optInt(propStatus, -1);
        if (status > -1) {
            setStatus(status);
        }

        // has() guards these because optInt yields 0 for a value that isn't a number, which would
        // otherwise overwrite the type.
        if (json.has(propType)) {
            setType(json.optInt(propType));
        }
        if (json.has(propSubType)) {
            setSubType(json.optInt(propSubType));
        }

        String sportId = json.optString(propSportId, null);
        if (sportId != null) {
            setSportId(sportId);
        }

        String categoryId = json.optString(propCategory, null);
        if (categoryId != null) {
            setCategoryId(categoryId);
        }

        String imageName = json.optString(propImageName, null);
        if (imageName != null) {
            setImageName(imageName);
        }

        // Only positive dates are taken; 0 or missing keeps the existing image date.
        long imageDate = json.optLong(propImageDate, 0);
        if (imageDate > 0) {
            setImageDate(imageDate);
        }

        String unit = json.optString(propUnit, null);
        if (unit != null) {
            setUnit(unit);
        }

        // Negative or missing cost is skipped, so setCost's clamp to 0 is never reached from here.
        int cost = json.optInt(propCost, -1);
        if (cost > -1) {
            setCost(cost);
        }

        String manufacturer = json.optString(propManufacturer, null);
        if (manufacturer != null) {
            setManufacturer(manufacturer);
        } else if (meta != null && meta.has("manufacturer")) {
            setManufacturer(meta.optString("manufacturer"));
        }

        String color = json.optString(propColor, null);
        if (color != null) {
            setColor(color);
        }

        String upc = json.optString(propUpc, null);
        if (upc != null) {
            setUPC(upc);
        }

        if (json.has(propBarcodes)) {
            JSONArray barcodeArray = json.optJSONArray(propBarcodes);
            if (barcodeArray != null) {
                setBarcodeArray(barcodeArray);
            }
        }

        String sizeChartId = json.optString(propSizeChartId, null);
        if (sizeChartId != null) {
            setSizeChartId(sizeChartId);
        }

        // Merged rather than replaced: the incoming array is passed as the existing side of
        // mergeSizes and the item's current sizes as the new side, so for matching ids the
        // incoming barcode and quantities win. setSizeArray then replaces the barcodes set above
        // with those found in the sizes.
        JSONArray sizes = json.optJSONArray(propSizes);
        if (sizes != null) {
            setSizeArray(sizes, true);
        }

        // Runs after sizes, so when both are present the sub-items' barcodes are the ones left on
        // the item.
        JSONArray subItems = json.optJSONArray(propSubItems);
        if (subItems != null) {
            setSubItemArray(subItems);
        }

        JSONObject subData = json.optJSONObject(propSubData);
        if (subData != null) {
            setSubData(subData);
        }

        String issuedTo = json.optString(propIssuedTo, null);
        if (issuedTo != null) {
            setIssuedTo(issuedTo);
        }

        if (json.has(propLocation)) {
            setLocation(json.optInt(propLocation));
        }

        if (json.has(propMainQty)) {
            // Integer.MIN_VALUE marks a missing or non-numeric value; a quantity of exactly
            // Integer.MIN_VALUE is therefore also ignored.
            int mainQty = json.optInt(propMainQty, Integer.MIN_VALUE);
            if (mainQty > Integer.MIN_VALUE) {
                setMainQty(mainQty);
            }
        }

        if (json.has(propRecycleBinQty)) {
            int recycleBinQty = json.optInt(propRecycleBinQty, Integer.MIN_VALUE);
            if (recycleBinQty > Integer.MIN_VALUE) {
                setRecycleBinQty(recycleBinQty);
            }
        }

        if (json.has(propAlertQty)) {
            int alertQty = json.optInt(propAlertQty, Integer.MIN_VALUE);
            if (alertQty > Integer.MIN_VALUE) {
                setAlertQty(alertQty);
            }
        }

        String comments = json.optString(propComments, null);
        if (comments != null) {
            setComments(comments);
        }

        if (json.has(propCrowdSourced)) {
            setCrowdSourced(json.optBoolean(propCrowdSourced));
        }

        if (json.has(propCreatedBy)) {
            String createdBy = json.optString(propCreatedBy, null);
            if (createdBy != null) {
                setCreatedBy(createdBy);
            }
        }

        if (json.has(propCreatedDate)) {
            // -1 marks absence, so 0 is accepted here although toJSON omits dates that are not
            // positive.
            long createdDate = json.optLong(propCreatedDate, -1);
            if (createdDate > -1) {
                setCreatedDate(createdDate);
            }
        }

        if (json.has(propModifiedBy)) {
            String modifiedBy = json.optString(propModifiedBy, null);
            if (modifiedBy != null) {
                setModifiedBy(modifiedBy);
            }
        }

        if (json.has(propModifiedDate)) {
            long modifieddDate = json.optLong(propModifiedDate, -1);
            if (modifieddDate > -1) {
                setModifiedDate(modifieddDate);
            }
        }

    }

    /**
     * Mutates and returns newSizes; existingSizes is only read. Pass one copies barcode and
     * quantities from existing to new entries with the same id; pass two appends existing sizes
     * missing from newSizes. Example: existing [{id S, barcode 111, qty 3}], new [{id S, qty 0},
     * {id M}] gives S rewritten with barcode 111 and qty 3 and M unchanged; nothing is appended
     * since S was found. Each pass builds an ItemSize for every pair it compares.
     */
    public static JSONArray mergeSizes(JSONArray existingSizes, JSONArray newSizes) {
        // A null new side becomes an empty array, so every existing size is rebuilt by pass two
        // with only id, barcode and quantities.
        if (newSizes == null) {
            newSizes = new JSONArray();
        }

        // Nothing to carry over; newSizes is returned as is, possibly the empty array just
        // created.
        if (existingSizes == null) {
            return newSizes;
        }

        for (int i = 0; i < newSizes.length(); i++) {
            ItemSize mNewSize;
            try {
                mNewSize = new ItemSize(newSizes.getJSONObject(i));
            } catch (JSONException e) {
                // An entry that can't be read as an ItemSize is left in place untouched.
                continue;
            }
            for (int j = 0; j < existingSizes.length(); j++) {
                ItemSize mExistingSize;
                try {
                    mExistingSize = new ItemSize(existingSizes.getJSONObject(j));
                } catch (JSONException e) {
                    continue;
                }

                // Ids are compared with equals and only the first match is used.
                if (mNewSize.getId().equals(mExistingSize.getId())) {
                    String existingSizeBarcode = mExistingSize.getBarcode();
                    // An empty existing barcode doesn't blank a barcode already on the new entry.
                    if (!existingSizeBarcode.isEmpty()) {
                        mNewSize.setBarcode(existingSizeBarcode);
                    }
                    // Quantities are copied only when the existing entry has the key, so a missing
                    // "qty" doesn't zero the new one.
                    if (mExistingSize.has("qty")) {
                        mNewSize.setMainQty(mExistingSize.getMainQty());
                    }
                    if (mExistingSize.has("rcyQty")) {
                        mNewSize.setRecycleBinQty(mExistingSize.getRecycleBinQty());
                    }
                    if (mExistingSize.has("alrQty")) {
                        mNewSize.setAlertQty(mExistingSize.getAlertQty());
                    }
                    try {
                        // Overwrites slot i in place; if serialisation fails the original entry
                        // stays.
                        newSizes.put(i, mNewSize.toJSON());
                    } catch (JSONException e) {
                    }
                    break;
                }
            }
        }

        for (int i = 0; i < existingSizes.length(); i++) {
            ItemSize mExistingSize;
            try {
                mExistingSize = new ItemSize(existingSizes.getJSONObject(i));
            } catch (JSONException e) {
                continue;
            }

            boolean isFound = false;
            for (int j = 0; j < newSizes.length(); j++) {
                ItemSize mNewSize;
                try {
                    mNewSize = new ItemSize(newSizes.getJSONObject(j));
                } catch (JSONException e) {
                    continue;
                }

                if (mNewSize.getId().equals(mExistingSize.getId())) {
                    isFound = true;
                    break;
                }
            }

            // if mExistingSize is not found in newSizes, then add it to the newSizes json array
            if (!isFound) {
                ItemSize mSize = new ItemSize();
                mSize.setId(mExistingSize.getId());
                String existingSizeBarcode = mExistingSize.getBarcode();
                if (!existingSizeBarcode.isEmpty()) {
                    mSize.setBarcode(existingSizeBarcode);
                }
                // Unlike pass one, main quantity is copied unconditionally here, while recycle-bin
                // and alert quantities still need their keys.
                mSize.setMainQty(mExistingSize.getMainQty());
                if (mExistingSize.has("rcyQty")) {
                    mSize.setRecycleBinQty(mExistingSize.getRecycleBinQty());
                }
                if (mExistingSize.has("alrQty")) {
                    mSize.setAlertQty(mExistingSize.getAlertQty());
                }
                newSizes.put(mSize);
            }
        }

        return newSizes;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated() {
        this.updated = true;
    }

    public int getDbId() {
        return dbId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getModel() {
        // Never returns null; an unset model reads as "".
        return model == null ? "" : model;
    }

    /**
     * Both fields come from one argument: the raw text goes to dispModel and the
     * Util.searchableString result to model, so the two can't be set separately.
     */
    public void setModel(String model) {
        this.dispModel = model;
        this.model = Util.searchableString(model);
    }

    public String getDisplayModel() {
        return dispModel == null ? "" : dispModel;
    }

    public String getDisplayName() {
        return dispName == null ? "" : dispName;
    }

    /**
     * Changes only the display name; the name field keeps whatever setName last derived.
     */
    public void setDisplayName(String name) {
        this.dispName = name;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    /**
     * Like setModel, stores the raw text as display name and the Util.searchableString result as
     * name.
     */
    public void setName(String name) {
        this.dispName = name;
        this.name = Util.searchableString(name);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isArchived() {
        return status == Item.STATUS_INACTIVE;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getSubTypeName() {

        // Starts as "none" and there is no default case, so any code other than the three known
        // ones also returns "none".
        String subTypeName = "none";

        switch (getSubType()) {
            case Item.SUB_TYPE_NONE:
                subTypeName = "none";
                break;
            case Item.SUB_TYPE_FOOTBALL_HELMET:
                subTypeName = "helmet";
                break;
            case Item.SUB_TYPE_FOOTBALL_SHOULDER_PADS:
                subTypeName = "shoulder-pad";
                break;
        }

        return subTypeName;
    }

    public String getSportId() {
        return sportId;
    }

    public void setSportId(String sportId) {
        this.sportId = sportId;
    }

    public String getCategoryId(String defaultVal) {
        // Because setCategoryId turns null and "" into "none", the default is returned only when
        // the field was never set or was filled directly by Gson.
        return categoryId == null || categoryId.isEmpty() ? defaultVal : categoryId;
    }

    public void setCategoryId(String categoryId) {
        // null or "" is stored as "none"; setCategoryId("") then getCategoryId("x") returns
        // "none".
        this.categoryId = categoryId == null || categoryId.isEmpty() ? "none" : categoryId;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageName(String defaultVal) {
        return imageName != null ? imageName : defaultVal;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public long getImageDate() {
        return imageDate;
    }

    public void setImageDate(long imageDate) {
        this.imageDate = imageDate;
    }

    public String getUnit() {
        return unit;
    }

    public String getUnit(String defaultVal) {
        return unit != null ? unit : defaultVal;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getCost(int defaultVal) {
        // cost is null until set, so getCost(-1) reports -1 for an item with no cost, which toJSON
        // uses to omit the key.
        return cost != null && cost >= 0 ? cost : defaultVal;
    }

    public void setCost(int cost) {
        // Negative values are clamped to 0 rather than rejected.
        if (cost >= 0) {
            this.cost = cost;
        } else {
            this.cost = 0;
        }
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getManufacturer(String defaultVal) {
        return this.manufacturer != null ? this.manufacturer : defaultVal;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getColor() {
        return color == null ? "" : color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUPC() {
        return upc;
    }

    public String getUPC(String defaultVal) {
        return upc != null ? upc : defaultVal;
    }

    public void setUPC(String upc) {
        this.upc = upc;
    }

    /**
     * Returns a barcode only when there is exactly one; with ["a","b"] or a single "" the default
     * comes back.
     */
    public String getBarcode(String defaultVal) {
        String[] mBarcodes = getBarcodes();
        if (mBarcodes == null) {
            return defaultVal;
        }

        if (mBarcodes.length == 1) {
            String barcode = mBarcodes[0];
            return barcode.isEmpty() ? defaultVal : barcode;
        }

        return defaultVal;
    }

    public void setBarcode(String barcode) {
        // null or "" clears the barcodes entirely rather than storing an empty entry.
        if (barcode != null && !barcode.isEmpty()) {
            barcodeArray = new String[1];
            barcodeArray[0] = barcode;
        } else {
            barcodeArray = null;
        }
    }

    public String[] getBarcodes() {
        return barcodeArray;
    }

    public void setBarcodes(String[] barcodes) {
        // Stores the caller's array itself, so later changes to that array show on the item.
        this.barcodeArray = barcodes;
    }

    public String getFirstBarcode() {
        String[] barcodes = getBarcodes();
        // Returns "" when there are no barcodes; with several it returns the first.
        return barcodes != null && barcodes.length > 0 ? barcodes[0] : "";
    }

    /**
     * Comma-joins the barcodes, e.g. ["a","b"] gives "a,b"; returns null when there are none or
     * the result is empty, such as a single "".
     */
    public String getBarcodeString() {
        JSONArray barcodeArray = getBarcodeArray();
        if (barcodeArray == null) {
            return null;
        }
        if (barcodeArray.length() == 0) {
            return null;
        }
        StringBuilder barcodeString = new StringBuilder();
        if (barcodeArray.length() > 1) {
            for (int i = 0; i < barcodeArray.length(); i++) {
                try {
                    String barcode = barcodeArray.getString(i);
                    if (i > 0) {
                        barcodeString.append(",");
                    }
                    barcodeString.append(barcode);
                } catch (JSONException e) {
                }
            }
        } else {
            try {
                barcodeString.append(barcodeArray.getString(0));
            } catch (JSONException e) {
                return null;
            }
        }

        if (barcodeString.length() == 0) {
            return null;
        }

        return barcodeString.toString();
    }

    /**
     * Returns a new JSONArray each call; a null or zero-length array reports as null, which is why
     * toJSON writes [] in that case.
     */
    public JSONArray getBarcodeArray() {
        if (barcodeArray == null) {
            return null;
        }

        if (barcodeArray.length == 0) {
            return null;
        }

        JSONArray barcodes = new JSONArray();
        for (int i = 0; i < barcodeArray.length; i++) {
            barcodes.put(barcodeArray[i]);
        }

        return barcodes;
    }

    public void setBarcodeArray(JSONArray barcodeArray) {
        // optString turns each element into text, so non-string entries are stored in their string
        // form; an empty JSON array yields a zero-length array.
        String[] barcodes = new String[barcodeArray.length()];
        for (int i = 0; i < barcodeArray.length(); i++) {
            barcodes[i] = barcodeArray.optString(i);
        }

        setBarcodes(barcodes);
    }

    public String getSizeChartId() {
        return sizeChartId;
    }

    public void setSizeChartId(String sizeChartId) {
        this.sizeChartId = sizeChartId;
    }

    /**
     * When converting from the Gson list, a fresh array is returned each call and not cached, so
     * changes to it don't reach the item; once jSizes is set, the item's own array is returned. A
     * failed conversion is logged and null is returned.
     */
    public JSONArray getSizeArray() {
        if (jSizes == null && sizes != null) {
            try {
                return new JSONArray(new Gson().toJson(sizes));
            } catch (JSONException e) {
                Debug.error("Failed to parse sizes", e);
            }
        }

        return jSizes;
    }

    public void setSizeArray(JSONArray sizeArray, boolean mergeSizes) {
        if (mergeSizes) {
            // merge sizes without losing unsaved data
            this.jSizes = Item.mergeSizes(sizeArray, getSizeArray());
        } else {
            this.jSizes = sizeArray;
        }

        // update barcode of item
        JSONArray barcodeArray = new JSONArray();

        if (jSizes != null) {
            for (int i = 0; i < jSizes.length(); i++) {
                ItemSize size;
                try {
                    size = new ItemSize(jSizes.getJSONObject(i));
                } catch (JSONException e) {
                    continue;
                }

                String barcode = size.getBarcode();
                if (!barcode.isEmpty()) {
                    barcodeArray.put(barcode);
                }
            }
        }

        setBarcodeArray(barcodeArray);
    }

    public List<ItemSize> getSizeList() {
        if (jSizes == null && sizes != null) {
            try {
                // Unlike getSizeArray, this caches the converted sizes in jSizes, so later calls
                // and setters see them.
                jSizes = new JSONArray(new Gson().toJson(sizes));
            } catch (JSONException e) {
                Debug.error("Failed to parse sizes", e);
            }
        }

        List<ItemSize> sizeList = new ArrayList<>();
        if (jSizes != null) {
            for (int i = 0; i < jSizes.length(); i++) {
                try {
                    sizeList.add(new ItemSize(jSizes.getJSONObject(i)));
                } catch (JSONException e) {
                    // An entry that fails to parse is left out of the returned list; jSizes keeps
                    // it.
                    e.printStackTrace();
                }
            }
        }

        return sizeList;
    }

    /**
     * Serialises each size and hands the array to setSizeArray, which also rebuilds the item's
     * barcodes.
     */
    public void setSizeList(List<ItemSize> sizes, boolean mergeSizes) {
        JSONArray sizeArray = new JSONArray();
        for (ItemSize size : sizes) {
            sizeArray.put(size.toJSON());
        }
        setSizeArray(sizeArray, mergeSizes);
    }

    /**
     * Same lazy conversion as getSizeArray: uncached when converting from the Gson list, null when
     * conversion fails.
     */
    public JSONArray getSubItemArray() {
        if (jSubItems == null && subItems != null) {
            try {
                return new JSONArray(new Gson().toJson(subItems));
            } catch (JSONException e) {
                Debug.error("Failed to parse subitems");
            }
        }

        return jSubItems;
    }

    public void setSubItemArray(JSONArray subItemArray) {
        // The argument is stored as given and must not be null, since its length is read below.
        this.jSubItems = subItemArray;

        // update barcode of item
        JSONArray barcodeArray = new JSONArray();

        for (int i = 0; i < subItemArray.length(); i++) {
            SubItem subItem;
            try {
                subItem = new SubItem(subItemArray.optJSONObject(i));
            } catch (JSONException e) {
                continue;
            }

            String barcode = subItem.getBarcode();
            if (!barcode.isEmpty()) {
                barcodeArray.put(barcode);
            }
        }

        setBarcodeArray(barcodeArray);
    }

    public List<SubItem> getSubItemList() {
        if (jSubItems == null && subItems != null) {
            try {
                // Caches the conversion into jSubItems, as getSizeList does for sizes.
                jSubItems = new JSONArray(new Gson().toJson(subItems));
            } catch (JSONException e) {
                Debug.error("Failed to parse subitems");
            }
        }

        List<SubItem> subItemList = new ArrayList<>();

        if (jSubItems != null) {
            for (int i = 0; i < jSubItems.length(); i++) {
                try {
                    subItemList.add(new SubItem(jSubItems.optJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return subItemList;
    }

    public void setSubItemList(List<SubItem> subItems) {
        JSONArray subItemArray = new JSONArray();
        for (SubItem subItem : subItems) {
            subItemArray.put(subItem.toJSON());
        }
        setSubItemArray(subItemArray);
    }

    public SubDataV2 getSubDataV2() {
        return subDataV2;
    }

    public void setSubDataV2(SubDataV2 subDataV2) {
        this.subDataV2 = subDataV2;
    }

    public SubData getSubData() {
        // An item read by Gson (Retrofit) has only subDataV2; the JSON form is made from it.
        if (subDataV1 == null && subDataV2 != null) {
            try {
                // Once built, subDataV1 is cached, so a later setSubDataV2 does not refresh it. A
                // failed conversion leaves it null.
                subDataV1 = new SubData(new Gson().toJson(subDataV2));
            } catch (JSONException e) {
            }
        }
        return subDataV1;
    }

    public void setSubData(SubData subData) {
        // Sets only the org.json form; toJSON writes subDataV2 whenever it is non-null, so a value
        // set only here is written out only while subDataV2 is null.
        this.subDataV1 = subData;
    }

    public void setSubData(JSONObject subDataObj) {
        try {
            // Both forms are built from the same object; if the SubData constructor throws,
            // neither field changes because the Gson form is assigned after it.
            this.subDataV1 = new SubData(subDataObj);
            this.subDataV2 = new Gson().fromJson(subDataObj.toString(), SubDataV2.class);
        } catch (JSONException e) {
        }
    }

    public void mergeSubData(SubData subData) {
        // A null argument is a no-op, and an item with no subData simply adopts the given one.
        if (subData == null) {
            return;
        }

        SubData mSubData = getSubData();
        if (mSubData == null) {
            setSubData(subData);
            return;
        }

        // The current and given data are combined by Util.mergerJson; a null result leaves the
        // item's subData unchanged.
        JSONObject json = Util.mergerJson(mSubData.toJSON(), subData.toJSON());
        if (json != null) {
            try {
                setSubData(new SubData(json));
            } catch (JSONException e) {
            }
        }
    }

    public boolean isIssued() {
        String sIssuedTo = getIssuedTo();
        // Both "" and the literal "none" mean the item is not issued.
        return !sIssuedTo.isEmpty() && !sIssuedTo.equals("none");
    }

    public String getIssuedTo() {
        return issuedTo == null ? "" : issuedTo;
    }

    public void setIssuedTo(String issuedTo) {
        this.issuedTo = issuedTo;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getMainQty() {
        return mainQty;
    }

    public void setMainQty(int mainQty) {
        this.mainQty = mainQty;
    }

    public int getRecycleBinQty() {
        return recycleBinQty;
    }

    public void setRecycleBinQty(int recycleBinQty) {
        this.recycleBinQty = recycleBinQty;
    }

    public int getAlertQty() {
        return alertQty;
    }

    public void setAlertQty(int alertQty) {
        this.alertQty = alertQty;
    }

    public String getComments() {
        return comments == null ? "" : comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Returns the stored object or null, unlike getMetaV1, which returns a new empty object when
     * none is stored.
     */
    public JSONObject getMetaOrNull() {
        return metaV1;
    }

    public JSONObject getMetaV1() {
        // The empty object returned when metaV1 is null is not stored, so writing to it changes
        // nothing.
        return metaV1 == null ? new JSONObject() : metaV1;
    }

    public void setMetaV1(JSONObject meta) {
        this.metaV1 = meta;
    }

    public Locations getLocations() {
        // metaV2 is used only while there is no metaV1; otherwise the loc keys are read from
        // metaV1, and missing keys read as "".
        if (metaV1 == null && metaV2 != null) {
            return new Locations(metaV2.getLoc1(), metaV2.getLoc2());
        } else {
            return new Locations(getMetaV1().optString(Meta.LOC1), getMetaV1().optString(Meta.LOC2));
        }
    }

    public void setLocations(Locations locations) {
        // Creates metaV1 when absent because getMetaV1 would hand back an unstored object; from
        // then on getLocations reads metaV1 and ignores metaV2.
        if (metaV1 == null) {
            metaV1 = new JSONObject();
        }
        try {
            metaV1.put(Meta.LOC1, locations.getLoc1());
            metaV1.put(Meta.LOC2, locations.getLoc2());
        } catch (JSONException e) {
        }
    }

    public boolean isCrowdSourced() {
        return isCrowdSourced;
    }

    public void setCrowdSourced(boolean crowdSourced) {
        isCrowdSourced = crowdSourced;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedBy() {
        return createdBy == null ? "" : createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedBy() {
        return modifiedBy == null ? "" : modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    @Override
    public String toString() {
        try {
            // Serialises with large properties included; on failure the text from Debug.getError
            // is returned instead.
            return toJSON(false).toString();
        } catch (JSONException e) {
            return Debug.getError(e);
        }
    }

    /**
     * Getters such as getModel, getName, getColor and getComments never return null, so their keys
     * are always written, as "" when unset; categoryId is always written too, as "none" at least.
     * With ignoreLargeProps true, subItems, issuedTo and both stock quantities are left out.
     */
    public JSONObject toJSON(boolean ignoreLargeProps) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(Item.DB_ID, dbId);
        json.put(Item.CLOUD_ID, getCloudId());
        String model = getModel();
        if (model != null) {
            json.put(Item.propModel, model);
        }
        String displayModel = getDisplayModel();
        if (displayModel != null) {
            json.put(Item.propDispModel, displayModel);
        }
        String name = getName();
        if (name != null) {
            json.put(Item.propName, name);
        }
        String displayName = getDisplayName();
        if (displayName != null) {
            json.put(Item.propDispName, displayName);
        }
        int status = getStatus();
        // An unset status is 0 and passes this check, so status, type and subType are always
        // written.
        if (status > -1) {
            json.put(Item.propStatus, status);
        }
        int type = getType();
        if (type > -1) {
            json.put(Item.propType, type);
        }
        int subType = getSubType();
        if (subType > -1) {
            json.put(Item.propSubType, subType);
        }
        String sportId = getSportId();
        if (sportId != null) {
            json.put(Item.propSportId, sportId);
        }
        String categoryId = getCategoryId("none");
        if (categoryId != null) {
            json.put(Item.propCategory, categoryId);
        }
        String imageName = getImageName(null);
        if (imageName != null && !imageName.isEmpty()) {
            json.put(Item.propImageName, imageName);
        }
        long imageDate = getImageDate();
        if (imageDate > 0) {
            json.put(Item.propImageDate, imageDate);
        }
        String unit = getUnit();
        if (unit != null) {
            json.put(Item.propUnit, unit);
        }
        int cost = getCost(-1);
        if (cost > -1) {
            json.put(Item.propCost, cost);
        }
        String manufacturer = getManufacturer();
        if (manufacturer != null) {
            json.put(Item.propManufacturer, manufacturer);
        }
        String color = getColor();
        if (color != null) {
            json.put(Item.propColor, color);
        }
        String upc = getUPC();
        if (upc != null) {
            json.put(Item.propUpc, upc);
        }
        JSONArray barcodeArray = getBarcodeArray();
        if (barcodeArray != null) {
            // The single "barcode" key is written only for single and unique items, taking the
            // first barcode.
            if (getType() == Item.TYPE_SINGLE || getType() == Item.TYPE_UNIQUE) {
                json.put(Item.propBarcode, barcodeArray.optString(0));
            }
            json.put(Item.propBarcodes, barcodeArray);
        } else {
            // "barcodes" is always present, as an empty array when the item has none.
            json.put(Item.propBarcodes, new JSONArray());
        }

        String sizeChartId = getSizeChartId();
        if (sizeChartId != null) {
            json.put(Item.propSizeChartId, sizeChartId);
        }
        JSONArray sizesArray = getSizeArray();
        if (sizesArray != null && sizesArray.length() > 0) {
            json.put(Item.propSizes, sizesArray);
        }
        JSONArray subItemsArray = getSubItemArray();
        if (subItemsArray != null && subItemsArray.length() > 0 && !ignoreLargeProps) {
            json.put(Item.propSubItems, subItemsArray);
        }
        // The Gson form wins when present; otherwise getSubData, which may convert from subDataV2,
        // is used.
        if (subDataV2 == null) {
            SubData subData = getSubData();
            if (subData != null) {
                json.put(Item.propSubData, subData.toJSON());
            }
        } else {
            json.put(Item.propSubData, new JSONObject(new Gson().toJson(subDataV2)));
        }
        if (!ignoreLargeProps) {
            String issuedTo = getIssuedTo();
            if (issuedTo != null) {
                json.put(Item.propIssuedTo, issuedTo);
            }
        }
        int location = getLocation();
        // Only positive locations are written, so the default 0 is omitted.
        if (location > 0) {
            json.put(Item.propLocation, location);
        }
        if (!ignoreLargeProps) {
            int mainQty = getMainQty();
            // Every int except Integer.MIN_VALUE passes, so unless large properties are skipped
            // both quantities are always written; the alert quantity below is always written.
            if (mainQty > Integer.MIN_VALUE) {
                json.put(Item.propMainQty, mainQty);
            }
            int recycleBinQty = getRecycleBinQty();
            if (recycleBinQty > Integer.MIN_VALUE) {
                json.put(Item.propRecycleBinQty, recycleBinQty);
            }
        }
        int alertQty = getAlertQty();
        if (alertQty > Integer.MIN_VALUE) {
            json.put(Item.propAlertQty, alertQty);
        }
        String comments = getComments();
        if (comments != null) {
            json.put(Item.propComments, comments);
        }
        JSONObject meta = getMetaOrNull();
        // Only metaV1 is written; meta held only in metaV2 produces no "meta" key.
        if (meta != null) {
            json.put(Item.propMeta, meta);
        }
        boolean isCrowdSourced = isCrowdSourced();
        // Written only when true, so a false value and a missing key read back the same way.
        if (isCrowdSourced) {
            json.put(Item.propCrowdSourced, isCrowdSourced);
        }
        long createdDate = getCreatedDate();
        if (createdDate > 0) {
            json.put(Item.propCreatedDate, createdDate);
        }
        // createdBy and modifiedBy are always written, as "" when unset, while dates appear only
        // when positive.
        json.put(Item.propCreatedBy, getCreatedBy());
        long modifiedDate = getModifiedDate();
        if (modifiedDate > 0) {
            json.put(Item.propModifiedDate, modifiedDate);
        }
        json.put(Item.propModifiedBy, getModifiedBy());
        return json;
    }

    /**
     * Key names inside the "meta" object; LOC1 and LOC2 are what getLocations and setLocations
     * read and write, and MANUFACTURER matches the fallback key mergeJson reads.
     */
    public static class Meta {
        public static final String VENDOR = "vendor";
        public static final String MANUFACTURER = "manufacturer";
        public static final String LOC1 = "loc1";
        public static final String LOC2 = "loc2";
    }

    public static class Locations {
        private String loc1;
        private String loc2;

        public Locations(String loc1, String loc2) {
            this.loc1 = loc1;
            this.loc2 = loc2;
        }

        public String getLoc1() {
            return loc1;
        }

        public void setLoc1(String loc1) {
            this.loc1 = loc1;
        }

        public String getLoc2() {
            return loc2;
        }

        public void setLoc2(String loc2) {
            this.loc2 = loc2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Each location is compared null-safely, so two Locations with both fields null are
            // equal.
            if (o == null || getClass() != o.getClass()) return false;
            Locations location = (Locations) o;
            return (loc1 == null ? location.loc1 == null : loc1.equals(location.loc1))
                    && (loc2 == null ? location.loc2 == null : loc2.equals(location.loc2));
        }
    }

    public static class ItemResponse {
        public List<Item> items;
    }

    /**
     * Gson form of the meta object holding only the two location strings; other meta keys have no
     * field here.
     */
    public static class MetaV2 {
        private String loc1;
        private String loc2;

        public String getLoc1() {
            return loc1;
        }

        public void setLoc1(String loc1) {
            this.loc1 = loc1;
        }

        public String getLoc2() {
            return loc2;
        }

        public void setLoc2(String loc2) {
            this.loc2 = loc2;
        }
    }
}
