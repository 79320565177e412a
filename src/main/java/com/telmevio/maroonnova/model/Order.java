/*
 * Models a purchase order as typed fields that round-trip through JSON. mergeJson reads a JSON
 * object into the fields and overwrites only those whose keys are present, so it serves both the
 * constructors and later partial updates. toJSON builds a fresh object back and leaves out unset
 * or non-positive values. Line items stay stored as a raw JSONArray: getItemList wraps each entry
 * in an OrderItem copy, and setItemList or addItem write items back through OrderItem.toJSON. The
 * updated flag is separate state that only setUpdated changes.
 */
package com.telmevio.maroonnova.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    // Reference Ids
    public static final String DB_ID = "dbId";
    public static final String CLOUD_ID = "_cloudId";
    public static final String propCreatedBy = "createdBy";
    public static final String propModifiedBy = "modifiedBy";
    public static final String propCreatedDate = "createdDate";
    public static final String propModifiedDate = "modifiedDate";
    // Data Properties
    public static final String propBudgetId = "budgetId";
    public static final String propPoId = "poId";
    public static final String propPoName = "poName";
    public static final String propVendor = "vendor";
    public static final String propStatus = "status";
    public static final String propSportIds = "sportIds";
    public static final String propItems = "items";
    public static final String propComments = "comments";
    public static final int STATUS_ORDERED = 1; // Ordered - not received
    public static final int STATUS_PARTAL = 2; // Partially received
    public static final int STATUS_RECEIVED = 3; // Fully received
    public static final int STATUS_CANCELED = 4; // Canceled
    private static final String propDisplayName = "displayName";
    private static final String propOrderNumber = "orderNum";
    private static final String propPoNumber = "poNum";
    /**
     * Row id under the "dbId" key; 0 unless given to the int constructor or merged from JSON.
     */
    private int dbId;

    private String cloudId;
    private int status;
    private String[] sports;
    private String budgetId;
    private String poId;
    private String poName;
    private String displayName;
    private String orderNumber;
    private String poNum;
    private JSONObject vendor;
    private String comments;
    private JSONArray jItems;
    private long createdDate;
    private String createdBy;
    private long modifiedDate;
    private String modifiedBy;

    /**
     * Set only by setUpdated; neither mergeJson nor toJSON reads or changes it, and nothing here
     * clears it.
     */
    private boolean updated = false;

    public Order() {
    }

    public Order(int id) {
        dbId = id;
    }

    /**
     * Unlike NfcTag and OrderItem, a null argument throws instead of giving an empty object; a
     * malformed string throws from the parse.
     */
    public Order(String jsonString) throws JSONException {
        if (jsonString == null) throw new JSONException("Null data");
        mergeJson(new JSONObject(jsonString));
    }

    public Order(JSONObject json) throws JSONException {
        if (json == null) throw new JSONException("Null data");
        mergeJson(json);
    }

    /**
     * Each field changes only when its key is present, so keys absent from obj keep their current
     * values, and a null obj changes nothing. Presence is judged by sentinels: optString(key,
     * null) yields null for a missing key, and status and dates use -1.
     */
    public void mergeJson(JSONObject obj) throws JSONException {
        if (obj == null) return;
        // Passing the current values as fallbacks keeps dbId and cloudId when their keys are
        // missing.
        dbId = obj.optInt(DB_ID, dbId);
        cloudId = obj.optString(CLOUD_ID, cloudId);

        // A status of 0 in the JSON is still applied because 0 > -1, though toJSON later omits it;
        // e.g. {"status":3} sets STATUS_RECEIVED.
        int status = obj.optInt(propStatus, -1);
        if (status > -1) setStatus(status);

        JSONArray sports = obj.optJSONArray(propSportIds);
        if (sports != null) setSportsArray(sports);

        String val;
        if ((val = obj.optString(propBudgetId, null)) != null) {
            setBudgetId(val);
        }
        if ((val = obj.optString(propPoId, null)) != null) {
            setPoId(val);
        }
        if ((val = obj.optString(propPoName, null)) != null) {
            setPoName(val);
        }
        JSONObject vendor;
        if ((vendor = obj.optJSONObject(propVendor)) != null) {
            setVendor(vendor);
        }
        if ((val = obj.optString(propDisplayName, null)) != null) {
            setDisplayName(val);
        }
        if ((val = obj.optString(propOrderNumber, null)) != null) {
            setOrderNumber(val);
        }
        if ((val = obj.optString(propPoNumber, null)) != null) {
            setPoNumber(val);
        }
        if ((val = obj.optString(propComments, null)) != null) {
            setComments(val);
        }
        JSONArray items;
        // The array is stored by reference, not copied, so later changes to obj's item array show
        // in this order.
        if ((items = obj.optJSONArray(propItems)) != null) {
            setItemArray(items);
        }
        if ((val = obj.optString(propCreatedBy, null)) != null) {
            setCreatedBy(val);
        }
        long date;
        // As with status, a date of 0 is applied here but dropped by toJSON, which writes only
        // positive times.
        if ((date = obj.optLong(propCreatedDate, -1)) > -1) {
            setCreatedDate(date);
        }
        if ((val = obj.optString(propModifiedBy, null)) != null) {
            setModifiedBy(val);
        }
        if ((date = obj.optLong(propModifiedDate, -1)) > -1) {
            setModifiedDate(date);
        }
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

    public void setCloudId(String id) {
        this.cloudId = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String[] getSports() {
        return sports;
    }

    /**
     * Always returns a new array, empty when sports is null.
     */
    public JSONArray getSportsArray() {
        if (sports == null) return new JSONArray();
        JSONArray jsonSports = new JSONArray();
        for (int i = 0; i < sports.length; i++) {
            jsonSports.put(sports[i]);
        }
        return jsonSports;
    }

    /**
     * Joins ids with commas: {"a","b"} gives "a,b" and {"a"} gives "a". A null or empty array
     * gives null rather than "".
     */
    public String getSportsString() {
        if (sports == null) return null;
        if (sports.length == 0) return null;
        StringBuilder b = new StringBuilder();
        if (sports.length > 1) {
            for (int i = 0; i < sports.length; i++) {
                if (i > 0) b.append(",");
                b.append(sports[i]);
            }
        } else {
            b.append(sports[0]);
        }
        return b.toString();
    }

    public void setSports(String[] sports) {
        this.sports = sports;
    }

    /**
     * Entries are read with optString, so non-string values become their string form; the result
     * replaces any previous sports array.
     */
    public void setSportsArray(JSONArray array) {
        String[] sportsArray = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            sportsArray[i] = array.optString(i);
        }
        setSports(sportsArray);
    }

    public String getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(String budgetId) {
        this.budgetId = budgetId;
    }

    public String getPoId() {
        return poId;
    }

    public void setPoId(String poId) {
        this.poId = poId;
    }

    public String getPoName() {
        return poName;
    }

    public void setPoName(String poName) {
        this.poName = poName;
    }

    public String getDisplayName() {
        return displayName;
    }


    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNum) {
        this.orderNumber = orderNum;
    }

    public String getPoNumber() {
        return poNum;
    }

    public void setPoNumber(String poNum) {
        this.poNum = poNum;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public JSONObject getVendor() {
        return vendor;
    }

    public void setVendor(JSONObject json) {
        this.vendor = json;
    }

    /**
     * Returns the live array, not a copy, so changes made through it alter this order.
     */
    public JSONArray getItemArray() {
        return jItems;
    }

    public void setItemArray(JSONArray array) {
        jItems = array;
    }

    /**
     * Each entry becomes a new OrderItem copied from the stored object, so editing a returned item
     * doesn't change this order until the list is passed to setItemList. Entries that are not JSON
     * objects are skipped silently, and a null array gives an empty list.
     */
    public List<OrderItem> getItemList() {
        List<OrderItem> list = new ArrayList<OrderItem>();
        JSONArray array = getItemArray();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    list.add(new OrderItem(array.getJSONObject(i)));
                } catch (JSONException ignored) {
                }
            }
        }
        return list;
    }

    /**
     * Replaces the whole item array, and list must not be null. Each item goes in as the plain
     * JSONObject copy from its toJSON.
     */
    public void setItemList(List<OrderItem> list) {
        JSONArray array = new JSONArray();
        for (OrderItem item : list) {
            array.put(item.toJSON());
        }
        setItemArray(array);
    }

    /**
     * Appends to the existing array in place and creates one only when none is set yet.
     */
    public void addItem(OrderItem item) {
        JSONArray array = getItemArray();
        if (array == null) array = new JSONArray();
        array.put(item.toJSON());
        setItemArray(array);
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Never returns null; an unset creator reads as "".
     */
    public String getCreatedBy() {
        return createdBy != null ? createdBy : "";
    }

    public void setCreatedBy(String user) {
        this.createdBy = user;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedBy() {
        return modifiedBy != null ? modifiedBy : "";
    }

    public void setModifiedBy(String user) {
        this.modifiedBy = user;
    }

    @Override
    public String toString() {
        // Serialisation errors give "" instead of throwing.
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Builds a new object on each call. dbId is always written. cloudId is passed even when null,
     * and org.json drops a key that is put with a null value.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject order = new JSONObject();
        order.put(DB_ID, dbId);
        order.put(CLOUD_ID, cloudId);

        int status = getStatus();
        // Only positive status codes are written, so 0 and negative values are left out.
        if (status > 0) {
            order.put(propStatus, status);
        }

        JSONArray sportIds = getSportsArray();
        if (sportIds != null && sportIds.length() > 0) {
            order.put(propSportIds, sportIds);
        }

        String str;
        if ((str = getCreatedBy()) != null && !str.isEmpty()) {
            order.put(propCreatedBy, str);
        }

        if ((str = getBudgetId()) != null && !str.isEmpty()) {
            order.put(propBudgetId, str);
        }
        if ((str = getPoId()) != null && !str.isEmpty()) {
            order.put(propPoId, str);
        }
        if ((str = getPoName()) != null && !str.isEmpty()) {
            order.put(propPoName, str);
        }
        // The display name is also written as poNum, and the check below overwrites poNum when a
        // PO number is set. So displayName "A" with poNum "B" gives poNum "B", and with no poNum
        // it gives "A"; merging that JSON back then sets poNumber to "A".
        if ((str = getDisplayName()) != null && !str.isEmpty()) {
            order.put(propDisplayName, str);
            order.put(propPoNumber, str);
        }
        if ((str = getPoNumber()) != null && !str.isEmpty()) {
            order.put(propPoNumber, str);
        }
        if ((str = getOrderNumber()) != null && !str.isEmpty()) {
            order.put(propOrderNumber, str);
        }
        if ((str = getComments()) != null && !str.isEmpty()) {
            order.put(propComments, str);
        }

        JSONObject vendor = getVendor();
        if (vendor != null) {
            order.put(propVendor, vendor);
        }

        JSONArray items = getItemArray();
        if (items != null && items.length() > 0) {
            order.put(propItems, items);
        }
        // Only positive times are written, so an unset date of 0 is left out.
        long time = getCreatedDate();
        if (time > 0) {
            order.put(propCreatedDate, time);
        }
        // Written again unconditionally, so createdBy is always present, as "" when unset;
        // modifiedBy below behaves the same.
        order.put(propCreatedBy, getCreatedBy());
        time = getModifiedDate();
        if (time > 0) {
            order.put(propModifiedDate, time);
        }
        order.put(propModifiedBy, getModifiedBy());
        return order;
    }
}
