/*
 * Flattened search hit that carries a database id, a cloud id, an image name, a display name and a
 * numeric type code. It is built from a User, from an Item, or field by field. The Item
 * constructor shifts the item's type into the 11–13 range of the TYPE_ constants. toJSON and
 * toString output only the two ids, the image name and the name, so the type code lives only in
 * memory.
 */
package com.telmevio.maroonnova.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult {
    // Types
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PLAYER = 1;
    public static final int TYPE_STAFF = 2;
    public static final int TYPE_COACH = 3;
    public static final int TYPE_DONOR = 4;
    public static final int TYPE_NINJA = 9;
    public static final int TYPE_SINGLE = 11;
    public static final int TYPE_SIZED = 12;
    public static final int TYPE_SERIAL = 13;
    public static final int TYPE_ORDER = 20;

    // Properties
    public static final String DB_ID = "dbId";
    public static final String CLOUD_ID = "_cloudId";
    public static final String propImageName = "imageName";
    public static final String propName = "name";

    // Data
    private int dbId;
    private String cloudId;
    private String imageName;
    private String name;
    private int type;

    /**
     * Leaves every field at its default: dbId and type are 0, and the strings are null.
     */
    public SearchResult() {
    }

    public SearchResult(int dbId) {
        this.dbId = dbId;
    }

    public SearchResult(User user) {
        setDbId(user.getDbId());
        setCloudId(user.getCloudId());
        setImageName(user.getImageName());
        setName(user.getFullName());
        setType(user.getType());
    }

    public SearchResult(Item item) {
        setDbId(item.getDbId());
        setCloudId(item.getCloudId());
        // Passing null as the default means the image name stays null when the item has none.
        setImageName(item.getImageName(null));
        setName(item.getDisplayName());
        // Item types move up by 10. For example, item type 1 becomes 11 (TYPE_SINGLE) and item
        // type 3 becomes 13 (TYPE_SERIAL).
        setType(item.getType()+10);
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    /**
     * Returns "" instead of null, so toJSON drops an unset name.
     */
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

    /**
     * Returns the JSON text, or "" when building it throws JSONException, instead of letting the
     * exception through.
     */
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * dbId is always written, even when it is 0. A null cloudId removes the key. The image name
     * and the name are added only when they are not empty, and type is never written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(DB_ID, dbId);
        json.put(CLOUD_ID, cloudId);
        String data = getImageName();
        if (data != null && data.isEmpty() == false ) {
            json.put(propImageName, data);
        }
        data = getName();
        if (data != null && data.isEmpty() == false) {
            json.put(propName, data);
        }

        return json;
    }
}
