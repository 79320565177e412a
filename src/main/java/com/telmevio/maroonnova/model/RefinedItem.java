/*
 * Holds one item record as typed fields and converts it to and from JSON under the prop* key
 * names. The constructors and mergeJson copy in only the keys that are present, so a partial
 * object can update an existing instance without clearing its other fields. Setting the sizes
 * array also rebuilds the barcode list from each size's barcode, which keeps barcodes tied to the
 * sizes. toJSON writes the fields back out and drops empty strings and out-of-range numbers. Sizes
 * stay as raw JSON until getSizeList wraps them in ItemSize objects.
 */
package com.telmevio.maroonnova.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefinedItem {
    // Properties
    public static final String CLOUD_ID = "_cloudId";
    public static final String propDisplayManu = "dispManu";
    public static final String propDisplayModel = "dispModel";
    public static final String propManu = "manu";
    public static final String propModel = "model";
    public static final String propName = "name";
    public static final String propType = "type";
    public static final String propUpc = "upc";
    public static final String propBarcodes = "barcodes";
    public static final String propSizeChartId = "sizeChartId";
    public static final String propSizeChartName = "sizeChartName";
    public static final String propSizes = "sizes";
    public static final String propUnit = "unit";
    public static final String propCost = "cost";
    public static final String propWeight = "weight";
    public static final String propCreatedDate = "createdDate";
    public static final String propModifiedDate = "modifiedDate";

    // Data
    private String cloudId;
    private String manu;
    private String model;
    private String dispManu;
    private String dispModel;
    private String name;
    /**
     * Stays 0 when neither mergeJson nor setType assigns it.
     */
    private int type;
    private String upc;
    /**
     * Source for getBarcodeArray and getBarcodeString, which build new views from it on each call;
     * setSizeArray overwrites it.
     */
    private String[] barcodeArray;
    private String sizeChartId;
    private String sizeChartName;
    /**
     * Raw size objects as received; ItemSize wrappers are built from it only inside getSizeList
     * and setSizeArray.
     */
    private JSONArray jSizes;
    private String unit;
    private int cost;
    private int weight;
    private long createdDate;
    private long modifiedDate;

    /**
     * A null string throws JSONException instead of giving an empty item, and malformed text
     * throws from the JSONObject parser.
     */
    public RefinedItem(String jsonString) throws JSONException {
        if (jsonString == null) {
            throw new JSONException("Null object");
        }

        mergeJson(new JSONObject(jsonString));
    }

    public RefinedItem(JSONObject json) throws JSONException {
        mergeJson(json);
    }

    /**
     * Each key is read with a sentinel default (null, or -1 for numbers), so absent keys leave the
     * field untouched; negative numbers are treated like absent ones, e.g. {"cost": -5} leaves
     * cost as it was.
     */
    public void mergeJson(JSONObject json) throws JSONException {
        String str = json.optString(propManu, null);
        if (str != null) {
            setManufature(str);
        }
        str = json.optString(propModel, null);
        if (str != null) {
            setModel(str);
        }
        str = json.optString(propDisplayManu, null);
        if (str != null) {
            setDisplayManufature(str);
        }
        str = json.optString(propDisplayModel, null);
        if (str != null) {
            setDisplayModel(str);
        }
        str = json.optString(propName, null);
        if (str != null) {
            setName(str);
        }
        int num = json.optInt(propType, -1);
        if (num > -1) {
            setType(num);
        }
        str = json.optString(propUpc, null);
        if (str != null) {
            setUPC(str);
        }
        JSONArray array = json.optJSONArray(propBarcodes);
        if (array != null) {
            setBarcodeArray(array);
        }
        str = json.optString(propSizeChartId, null);
        if (str!= null) {
            setSizeChartId(str);
        }
        str = json.optString(propSizeChartName, null);
        if (str != null) {
            setSizeChartName(str);
        }
        // Sizes are applied after barcodes, and setSizeArray replaces the barcode list with one
        // built from the sizes, so when both keys are present the explicit barcodes array is
        // discarded.
        array = json.optJSONArray(propSizes);
        if (array != null) {
            setSizeArray(array);
        }
        str = json.optString(propUnit, null);
        if (str != null) {
            setUnit(str);
        }
        num = json.optInt(propCost, -1);
        if (num > -1) {
            setCost(num);
        }
        num = json.optInt(propWeight, -1);
        if (num > -1) {
            setWeight(num);
        }
        // Zero passes the check, so a date of 0 is stored here even though toJSON will not write
        // it back.
        long time = json.optLong(propCreatedDate, -1);
        if (time > -1) {
            setCreatedDate(time);
        }
        time = json.optLong(propModifiedDate, -1);
        if (time > -1) {
            setModifiedDate(time);
        }
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    /**
     * Text getters such as this one return "" instead of null; getUPC(), the size chart id and
     * name, and the cloud id return the raw value, which may be null.
     */
    public String getManufacture() {
        return (manu == null) ? "" : manu;
    }

    public void setManufature(String manufature) {
        manu = manufature;
    }

    public String getModel() {
        return (model == null) ? "" : model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDisplayManufacture() {
        return (dispManu == null) ? "" : dispManu;
    }

    public void setDisplayManufature(String displayManufature) {
        dispManu = displayManufature;
    }

    public String getDisplayModel() {
        return (dispModel == null) ? "" : dispModel;
    }

    public void setDisplayModel(String displayModel) {
        dispModel = displayModel;
    }

    public String getName() {
        return (name == null) ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUPC() {
        return upc;
    }

    /**
     * Lets callers choose the fallback, e.g. getUPC("") for display.
     */
    public String getUPC(String defval) {
        return (upc != null) ? upc : defval;
    }

    public void setUPC(String upc) {
        this.upc = upc;
    }

    public String[] getBarcodes() {
        return barcodeArray;
    }

    public void setBarcodes(String[] barcodes) {
        this.barcodeArray = barcodes;
    }

    /**
     * Joins the barcodes with commas, e.g. ["A1","B2"] gives "A1,B2" and ["A1"] gives "A1";
     * returns null when there are no barcodes or the joined text is empty.
     */
    public String getBarcodeString() {
        JSONArray jBarcodes = getBarcodeArray();
        if (jBarcodes == null) {
            return null;
        }
        if (jBarcodes.length() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();

        // In the multi-entry path an entry whose getString fails is skipped, while the
        // single-entry path returns null.
        if (jBarcodes.length() > 1) {
            for (int i=0;i<jBarcodes.length();i++) {
                String code;
                try {
                    code = jBarcodes.getString(i);
                } catch (JSONException e) {
                    continue;
                }
                if (i > 0) {
                    builder.append(",");
                }
                builder.append(code);
            }
        }
        else {
            try {
                builder.append(jBarcodes.getString(0));
            } catch (JSONException e) {
                return null;
            }
        }

        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Builds a new JSONArray on every call and returns null for both a null and a zero-length
     * array, so callers cannot tell "never set" from "empty".
     */
    public JSONArray getBarcodeArray() {
        if (barcodeArray == null || barcodeArray.length == 0) {
            return null;
        }
        JSONArray jBarcodes = new JSONArray();
        for (int i=0;i<barcodeArray.length;i++) {
            jBarcodes.put(barcodeArray[i]);
        }
        return jBarcodes;
    }

    /**
     * Entries are read with optString, so numbers become their text form; the array must not be
     * null.
     */
    public void setBarcodeArray(JSONArray jBarcodes) {
        String[] arrayBarcodes = new String[jBarcodes.length()];
        for (int i=0;i<jBarcodes.length();i++) {
            String barcode = jBarcodes.optString(i);
            arrayBarcodes[i] = barcode;
        }
        setBarcodes(arrayBarcodes);
    }

    public String getSizeChartId() {
        return sizeChartId;
    }

    public void setSizeChartId(String sizeChartId) {
        this.sizeChartId = sizeChartId;
    }

    public String getSizeChartName() {
        return sizeChartName;
    }

    public void setSizeChartName(String sizeChartName) {
        this.sizeChartName = sizeChartName;
    }

    public JSONArray getSizeArray() {
        return jSizes;
    }

    /**
     * Keeps the caller's array instance, so later edits to it show through getSizeArray, but
     * barcodes are derived only now. Entries that are not objects are skipped, and so are sizes
     * with an empty barcode, e.g. sizes with barcodes "X", "" and "Y" give barcodes ["X","Y"]. The
     * array must not be null.
     */
    public void setSizeArray(JSONArray jSizeArray) {
        this.jSizes = jSizeArray;

        // Build up UPCs
        JSONArray jUPCs = new JSONArray();
        for (int i=0;i<jSizes.length();i++) {
            ItemSize size;
            try {
                size = new ItemSize(jSizes.getJSONObject(i));
            } catch (JSONException e) {
                continue;
            }

            String upc = size.getBarcode();
            if (upc.isEmpty() == false) {
                jUPCs.put(upc);
            }
        }
        setBarcodeArray(jUPCs);
    }

    /**
     * Returns a new list on every call, or an empty list when no sizes are set; malformed entries
     * are skipped after printing the trace. To store changes, pass the list back through
     * setSizeList.
     */
    public List<ItemSize> getSizeList() {
        ArrayList<ItemSize> sizeList = new ArrayList<ItemSize>();
        if (jSizes == null) {
            return sizeList;
        }
        for (int i=0;i<jSizes.length();i++) {
            ItemSize itemSize;
            try {
                itemSize = new ItemSize(jSizes.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            sizeList.add(itemSize);
        }
        return sizeList;
    }

    /**
     * Serializes each size with toJSON and goes through setSizeArray, so the barcode list is
     * rebuilt from the new sizes as well.
     */
    public void setSizeList(List<ItemSize> sizeList) {
        JSONArray sizeArray = new JSONArray();
        for (ItemSize size : sizeList) {
            sizeArray.put(size.toJSON());
        }
        setSizeArray(sizeArray);
    }

    public String getUnit() {
        return (unit == null) ? "" : unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cents) {
        this.cost = cents;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int grams) {
        this.weight = grams;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Shows the display model, or "" when none is set.
     */
    public String toString() {
        return getDisplayModel();
    }

    /**
     * CLOUD_ID is put even when null; JSONObject.put with a null value removes the key, so an
     * unset id is simply absent.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(CLOUD_ID, getCloudId());

        String data = getManufacture();
        if (data != null && data.isEmpty() == false) {
            json.put(propManu, data);
        }
        data = getModel();
        if (data != null && data.isEmpty() == false) {
            json.put(propModel, data);
        }
        data = getDisplayManufacture();
        if (data != null && data.isEmpty() == false) {
            json.put(propDisplayManu, data);
        }
        data = getDisplayModel();
        if (data != null && data.isEmpty() == false) {
            json.put(propDisplayModel, data);
        }
        data = getName();
        if (data != null && data.isEmpty() == false) {
            json.put(propName, data);
        }
        // Number fields use different limits: type and weight are written when 0 or more, so 0 is
        // written; cost and the two dates only when positive, so a zero cost or date is omitted.
        int idata = getType();
        if (idata > -1) {
            json.put(propType, idata);
        }
        data = getUPC();
        if (data != null && data.isEmpty() == false) {
            json.put(propUpc, data);
        }
        JSONArray jsonData = getBarcodeArray();
        if (jsonData != null) {
            json.put(propBarcodes, jsonData);
        }
        data = getSizeChartId();
        if (data != null && data.isEmpty() == false) {
            json.put(propSizeChartId, data);
        }
        data = getSizeChartName();
        if (data != null && data.isEmpty() == false) {
            json.put(propSizeChartName, data);
        }
        jsonData = getSizeArray();
        if (jsonData != null) {
            json.put(propSizes, jsonData);
        }
        data = getUnit();
        if (data != null && data.isEmpty() == false) {
            json.put(propUnit, data);
        }
        idata = getCost();
        if (idata > 0) {
            json.put(propCost, idata);
        }
        idata = getWeight();
        if (idata > -1) {
            json.put(propWeight, idata);
        }
        long ldata = getCreatedDate();
        if (ldata > 0) {
            json.put(propCreatedDate, ldata);
        }
        ldata = getModifiedDate();
        if (ldata > 0) {
            json.put(propModifiedDate, ldata);
        }

        return json;
    }
}
