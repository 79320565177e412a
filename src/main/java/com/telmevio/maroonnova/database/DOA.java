/*
 * Maps the app's model objects (users, items, orders, item categories, sports, size charts, groups
 * and special item configs) to and from rows of a SQLite database obtained through DbHelper. Every
 * query, insert, update and delete goes through the shared database field, so open must be called
 * before any of them, and close sets that field back to null. Reads run database.query and hand
 * the cursor to a private converter per type, which reads each column in its own try block so a
 * projected query with fewer columns still yields a partly filled object. Writes build
 * ContentValues from the model, storing string arrays in a parenthesised comma form made by
 * prepMultiValue and JSON fields as JSON text; retrieveMultiValue and JSON parsing reverse this on
 * read. Lookups, updates and deletes keyed by cloudId match with LIKE and a bound argument.
 */
package com.telmevio.maroonnova.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.telmevio.maroonnova.model.Category;
import com.telmevio.maroonnova.model.Group;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.model.Order;
import com.telmevio.maroonnova.model.SizeChart;
import com.telmevio.maroonnova.model.SizeChartSize;
import com.telmevio.maroonnova.model.SpecialItemConfig;
import com.telmevio.maroonnova.model.Sport;
import com.telmevio.maroonnova.model.SportInvModule;
import com.telmevio.maroonnova.model.SportSeason;
import com.telmevio.maroonnova.model.SubItem;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.model.UserInventory;
import com.telmevio.maroonnova.utils.Debug;
import com.telmevio.maroonnova.utils.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one context, one helper and one open database handle, so callers open it, run
 * their queries and close it; the helper comes from DbHelper.getInstance.
 */
public class DOA {
    /**
     * The closing and opening delimiters of the multi-value encoding; prepMultiValue and
     * retrieveMultiValue write and strip the same characters as literals.
     */
    private static final String MULTI_FD_ED = ")";
    private static final String MULTI_FD_ST = "(";
    /**
     * Tag passed with every message to Debug.Log by the private Log overloads.
     */
    private static final String className = "DOA";

    /**
     * Kept for Debug.Log; stays null when the constructor receives a null context.
     */
    private Context mContext = null;
    /**
     * Stays null when the constructor receives a null context, which makes open throw and the
     * table helpers fail.
     */
    private DbHelper dbHelper;
    /**
     * Null until open succeeds and again after close; isOpen reports exactly whether this is set,
     * and every query method dereferences it.
     */
    private SQLiteDatabase database = null;

    /**
     * Default projection for user queries; passing a shorter array to the overloads that take
     * columns limits what cursorToUser can fill, because that converter looks each column up by
     * name rather than by position.
     */
    private String[] allUserColumns = {
            "_id",
            "cloudId",
            "type",
            "status",
            "username",
            "barcode",
            "email",
            "groups",
            "sports",
            "firstName",
            "lastName",
            "classYear",
            "jerseyNum",
            "imageName",
            "imageDate",
            "sizeChart",
            "meta",
            "inventory",
            "staged",
            "lost",
            "createdDate",
            "createdBy",
            "modifiedDate",
            "modifiedBy"
    };

    /**
     * Default projection for item queries; cursorToItem looks columns up by name, so order here
     * does not matter, only which names are present.
     */
    private String[] allItemColumns = {
            "_id",
            "cloudId",
            "model",
            "dispModel",
            "name",
            "dispName",
            "type",
            "subType",
            "status",
            "sportId",
            "category",
            "imageName",
            "imageDate",
            "unit",
            "cost",
            "manufacturer",
            "color",
            "upc",
            "barcodes",
            "sizeChartId",
            "sizes",
            "subItems",
            "subData",
            "issuedTo",
            "location",
            "qty",
            "rcyQty",
            "alrQty",
            "comments",
            "meta",
            "isCrdSrc",
            "createdDate",
            "createdBy",
            "modifiedDate",
            "modifiedBy"
    };

    /**
     * Default projection for order queries, also used by createOrder to read the inserted row
     * back.
     */
    private String[] allOrderColumns = {
            "_id",
            "cloudId",
            "status",
            "sports",
            "budgetId",
            "poId",
            "poName",
            "vendor",
            "displayName",
            "orderNum",
            "poNum",
            "comments",
            "items",
            "createdDate",
            "createdBy",
            "modifiedDate",
            "modifiedBy"
    };

    /**
     * Category columns; the sport id lives in a column named "sport", while the Category model
     * uses the key "sportId", and categoryToContentValue and cursorToCategory translate between
     * the two.
     */
    private String[] allItemCategoryColumns = {
            "_id",
            "cloudId",
            "displayName",
            "sport",
            "special",
            "arch",
            "createdDate",
            "createdBy",
            "modifiedDate",
            "modifiedBy"
    };

    /**
     * Sport columns; invModules holds a Gson-written JSON list and szn the seasons array as JSON
     * text.
     */
    private String[] allSportColumns = {
            "_id",
            "cloudId",
            "displayName",
            "arch",
            "isDefault",
            "invModules",
            "szn",
            "createdDate",
            "createdBy",
            "modifiedDate",
            "modifiedBy"
    };

    /**
     * Size chart columns; sizes and hideSportIds hold JSON arrays as text and archived holds 1 or
     * 0.
     */
    private String[] allSizeChartColumns = {
            "_id",
            "cloudId",
            "displayName",
            "sport",
            "sizes",
            "sortOrder",
            "hideSportIds",
            "archived",
            "createdDate",
            "createdBy",
            "modifiedDate",
            "modifiedBy"
    };

    /**
     * Group columns; unlike categories and size charts, the sport id column here is named sportId.
     */
    private String[] allGroupColumns = {
            "_id",
            "cloudId",
            "type",
            "name",
            "sportId",
            "arch",
            "createdDate",
            "createdBy",
            "modifiedDate",
            "modifiedBy"
    };

    /**
     * Special item config rows have no cloudId; createSpecialItemConfig identifies an existing row
     * by the idName and type pair.
     */
    private String[] allSpecialItemConfigColumns = {
            "_id",
            "idName",
            "name",
            "type",
            "models"
    };



    /**
     * Only obtains the helper; the database itself is not opened until open is called.
     */
    public DOA(Context context) {
        if (context != null) {
            mContext = context;

            dbHelper = DbHelper.getInstance(mContext);
        }
    }

    /**
     * Must be called before any other data method, since they all use the database field without a
     * null check of their own; the helper's getWritableDatabase supplies a handle that allows both
     * reads and writes.
     */
    public void open() throws android.database.SQLException {
        if (dbHelper == null) {
            // Reached when the instance was built with a null context and so has no helper.
            throw new android.database.SQLException("NULL helper");
        }

        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper and clears the handle, so isOpen returns false afterwards and
     * further queries need another open.
     */
    public void close(){
        if (dbHelper != null) {
            dbHelper.close();
        }

        database = null;
    }

    /**
     * Only checks whether open has run since the last close; it does not ask SQLite whether the
     * connection is still usable.
     */
    public boolean isOpen(){
        if (database != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates table creation to the helper with the current handle, so open must have been
     * called first.
     */
    public void createTable(String tableName){
        dbHelper.createTable(database, tableName);
    }

    public void dropTable(String tableName){
        dbHelper.dropTable(database, tableName);
    }

    /**
     * Drops first and then recreates, leaving the named table empty with its schema rebuilt by the
     * helper.
     */
    public void resetTable(String tableName){
        dropTable(tableName);
        createTable(tableName);
    }

    /**
     * Drops every table through the helper and then reruns the helper's onCreate on the same
     * handle to rebuild the full schema with no rows.
     */
    public void clear(){
        dbHelper.dropAll(database);
        dbHelper.onCreate(database);
    }


    //region SEARCH


    /**
     * This is a very open search of the database. Everything returned here is considered a search hit.
     */
    public List<Object> searchBarcode(String barcode){
        // Collects at most two hits: the first user whose barcode matches and then the first item
        // whose barcode list contains the code, so a result list holds 0, 1 or 2 objects with the
        // user first.
        List<Object> searchResults = new ArrayList<>();

        // user
        Cursor cursor = database.query("users", allUserColumns,
                                    "barcode LIKE ?", new String[]{String.valueOf(barcode)},
                                    null, null, null);

        // Only the first matching row is converted; further users with the same barcode are not
        // returned.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            User user = cursorToUser(cursor);
            searchResults.add(user);
        }
        cursor.close();

        // Item
        cursor = database.query("items", allItemColumns,
                                    "barcodes LIKE ?", new String[]{"%(" + barcode + ")%"},
                                    null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            Item item = cursorToItem(cursor);
            searchResults.add(item);
        }
        cursor.close();

        return searchResults;
    }


    //endregion


    //region USER_CRUD
    public User getUser(int dbId){
        // Uses the full user projection; the two-argument form accepts a narrower one.
        return getUser(dbId, allUserColumns);
    }

    public User getUser(int dbId, String[] columns){
        // A null projection falls back to every user column.
        String[] cols = columns != null ? columns : allUserColumns;

        try {
            // The id is an int, so concatenating it into the WHERE text can only add digits or a
            // minus sign.
            Cursor cursor = database.query("users", cols, "_id = " + dbId, null, null, null, null);

            // An empty cursor is closed and null returned; otherwise only the first row is
            // converted.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                User user = cursorToUser(cursor);
                cursor.close();
                return user;
            } else {
                cursor.close();
                return null;
            }
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to get user from db.", ex);
        }

        return null;
    }

    public User getUserById(String cloudId){
        return getUserById(cloudId, allUserColumns);
    }

    public User getUserById(String cloudId, String[] columns){
        // A null or empty cloudId returns null without touching the database.
        if (cloudId == null || cloudId.isEmpty()) {
            return null;
        }

        String[] cols = columns != null ? columns : allUserColumns;

        try {
            Cursor cursor = database.query("users", cols, "cloudId LIKE ?", new String[]{String.valueOf(cloudId)}, null, null, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                User user = cursorToUser(cursor);
                cursor.close();
                return user;
            } else {
                cursor.close();
                return null;
            }
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to get user by id from db.", ex);
        }

        return null;
    }

    public List<User> getAllUsers(int status, int type, String sportId){
        return getAllUsers(status, type, null, sportId, null);
    }

    /**
     * Builds the WHERE clause and its argument list in step, adding one placeholder per active
     * filter; for example status 2, type 0, groupId "g1" and sportId "all" give "status = ? AND
     * groups LIKE ?" with arguments "2" and "%(g1)%".
     */
    public List<User> getAllUsers(int status, int type, String groupId, String sportId, String[] columns){
        String[] cols = allUserColumns;

        if (columns != null) {
            cols = columns;
            // A projected query still goes through cursorToUser, which silently leaves out any
            // column not in the projection, so the returned users carry default values for those
            // fields.
            Log(0, "Running a projected query. Be carefull that it contains everything you need.");
        }

        List<User> users = new ArrayList<>();

        String where = "";
        List<String> whereClauses = new ArrayList<>();
        // A status or type of zero or below means no filter on that column.
        if (status > 0) {
            where += "status = ?";
            whereClauses.add(String.valueOf(status));
        }
        if (type > 0) {
            where += where.isEmpty() ? "" : " AND ";
            where += "type = ?";
            whereClauses.add(String.valueOf(type));
        }
        if (groupId != null && !groupId.isEmpty()) {
            where += where.isEmpty() ? "" : " AND ";
            where += "groups LIKE ?";
            // Group and sport ids are wrapped as "%(id)%" to match one entry in the parenthesised
            // list that prepMultiValue stored.
            whereClauses.add("%(" + groupId + ")%");
        }
        // Both null and the literal "all" disable the sport filter.
        if (sportId != null && !sportId.equals("all")) {
            where += where.isEmpty() ? "" : " AND ";
            where += "sports LIKE ?";
            whereClauses.add("%(" + sportId + ")%");
        }

        where = where.isEmpty() ? null : where;

        // With no filters the argument array is null as well, matching the null WHERE.
        String[] whereArgs = whereClauses.size() == 0 ? null : whereClauses.toArray(new String[whereClauses.size()]);

        try {
            // Rows come back sorted by last name ascending.
            Cursor cursor = database.query("users", cols, where, whereArgs, null, null, "lastName ASC");

            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs
            // and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                User user = cursorToUser(cursor);
                users.add(user);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to search db for all users.", ex);
        }

        return users;
    }

    /**
     * Inserts a new row from every user field; the row id from insert is not read back, so the
     * returned object is the argument unchanged and keeps whatever dbId it already had.
     */
    public User createUser(User user){
        ContentValues values = new ContentValues();

        values.put("cloudId", user.getCloudId());
        values.put("type", user.getType());
        values.put("username", user.getUsername());
        values.put("status", user.getStatus());
        values.put("barcode", user.getBarcode());
        values.put("email", user.getEmail());

        // prepMultiValue returns null for a null or empty array, in which case the groups column
        // is left out of the insert; {"a","b"} is stored as "(a),(b)".
        String data = prepMultiValue(user.getGroups());
        if (data != null) { values.put("groups", data); }

        data = prepMultiValue(user.getSports());
        if (data != null) { values.put("sports", data); }

        values.put("imageName", user.getImageName());
        // The image date is stored as the text form of the long; cursorToUser parses it back with
        // Long.valueOf.
        values.put("imageDate", String.valueOf(user.getImageDate()));

        values.put("firstName", user.getFirstName());
        values.put("lastName", user.getLastName());
        values.put("classYear", user.getClassYear());
        values.put("jerseyNum", user.getJerseyNum());

        // Each JSON field is stored as its JSON text and only when the model returns a non-null
        // value.
        JSONArray tmpJSA = user.getSizeChart();
        if (tmpJSA != null) { values.put("sizeChart", tmpJSA.toString()); }

        JSONObject tmpJSO = user.getMeta(null);
        if (tmpJSO != null) { values.put("meta", tmpJSO.toString()); }

        tmpJSA = user.getPrimaryInventoryArray();
        if (tmpJSA != null) { values.put("inventory", tmpJSA.toString()); }

        tmpJSA = user.getStagedArray();
        if (tmpJSA != null) { values.put("staged", tmpJSA.toString()); }

        tmpJSA = user.getLostInventoryArray();
        if (tmpJSA != null) { values.put("lost", tmpJSA.toString()); }


        values.put("createdDate", user.getCreatedDate());
        values.put("createdBy", user.getCreatedBy());
        values.put("modifiedDate", user.getModifiedDate());
        values.put("modifiedBy", user.getModifiedBy());

        // The result of insert, including a -1 failure result, is not checked.
        database.insert("users", null, values);

        return user;
    }

    /**
     * Writes only the fields that look set, so a zero number or empty string leaves the stored
     * column as it was; the string getters checked with isEmpty must return non-null values, since
     * isEmpty is called on them directly.
     */
    public boolean updateUser(User user){
        ContentValues values = new ContentValues();

        if (!user.getCloudId().isEmpty()) {
            values.put("cloudId", user.getCloudId());
        }
        if (user.getType() > 0) {
            values.put("type", user.getType());
        }

        if (user.getStatus() > 0) {
            values.put("status", user.getStatus());
        }

        if (!user.getUsername().isEmpty()) {
            values.put("username", user.getUsername());
        }

        // Unlike the other fields, the barcode is written every time, so an empty or null barcode
        // on the user replaces the stored one.
        values.put("barcode", user.getBarcode());

        if (!user.getEmail().isEmpty()) {
            values.put("email", user.getEmail());
        }

        // Group and sport lists are written only when the user has at least one entry, so an
        // emptied list does not clear the stored column.
        String data = prepMultiValue(user.getGroups());
        if (data != null) { values.put("groups", data); }

        data = prepMultiValue(user.getSports());
        if (data != null) { values.put("sports", data); }

        if (user.getImageName() != null) {
            values.put("imageName", user.getImageName());
        }

        // Written here as a long rather than text; cursorToUser reads the column with getString
        // and Long.valueOf, which handles both forms.
        if (user.getImageDate() > 0) {
            values.put("imageDate", user.getImageDate());
        }

        if (!user.getFirstName().isEmpty()) {
            values.put("firstName", user.getFirstName());
        }

        if (!user.getLastName().isEmpty()) {
            values.put("lastName", user.getLastName());
        }

        if (!user.getClassYear().isEmpty()) {
            values.put("classYear", user.getClassYear());
        }

        if (!user.getJerseyNum().isEmpty()) {
            values.put("jerseyNum", user.getJerseyNum());
        }

        JSONArray tmpJSA = user.getSizeChart();
        if (tmpJSA != null) { values.put("sizeChart", tmpJSA.toString()); }

        tmpJSA = user.getPrimaryInventoryArray();
        if (tmpJSA != null) { values.put("inventory", tmpJSA.toString()); }

        tmpJSA = user.getStagedArray();
        if (tmpJSA != null) { values.put("staged", tmpJSA.toString()); }

        tmpJSA = user.getLostInventoryArray();
        if (tmpJSA != null) { values.put("lost", tmpJSA.toString()); }

        JSONObject tmpJSO = user.getMeta(null);
        if (tmpJSO != null) { values.put("meta", tmpJSO.toString()); }

        if (user.getCreatedDate() > 0) {
            values.put("createdDate", user.getCreatedDate());
        }
        if (!user.getCreatedBy().isEmpty()) {
            values.put("createdBy", user.getCreatedBy());
        }

        if (user.getModifiedDate() > 0) {
            values.put("modifiedDate", user.getModifiedDate());
        }
        if (!user.getModifiedBy().isEmpty()) {
            values.put("modifiedBy", user.getModifiedBy());
        }

        // Rows are matched by cloudId with LIKE; the return value is true when at least one row
        // changed.
        int count = database.update("users", values, "cloudId LIKE ?", new String[] { user.getCloudId() });

        return (count > 0);
    }

    public void deleteUser(User user){
        // Deletion is by the local row id from getDbId, not by cloudId, so a user read with a
        // projection lacking _id carries -1 and matches no row.
        int id = user.getDbId();

        // Prints the id to standard output before the delete is attempted, whether or not a row
        // exists.
        System.out.println("User deleted with id: " + id);

        database.delete("users", "_id"
                + " = " + id, null);
    }

    /**
     * Each column is read in its own try block; getColumnIndexOrThrow throws
     * IllegalArgumentException for a column missing from the projection, and the catch simply
     * skips that field so the User keeps its defaults.
     */
    private User cursorToUser(Cursor cursor) {
        // Stays -1 when the projection has no _id column.
        int dbId = -1;
        try {dbId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));} catch(IllegalArgumentException colExcp) { }
        User user = new User(dbId);

        String colData = null;
        String[] multiData;

        try {user.setCloudId(cursor.getString(cursor.getColumnIndexOrThrow("cloudId")));} catch (IllegalArgumentException colExcp) { }

        try {user.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));} catch (IllegalArgumentException colExcp) { }

        try {user.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));} catch (IllegalArgumentException colExcp) { }

        try {user.setUsername(cursor.getString(cursor.getColumnIndexOrThrow("username")));} catch (IllegalArgumentException colExcp) { }

        try {user.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));} catch (IllegalArgumentException colExcp) { }

        try {user.setBarcode(cursor.getString(cursor.getColumnIndexOrThrow("barcode")));} catch (IllegalArgumentException colExcp) { }

        try {
            // retrieveMultiValue returns null for a null or empty column, and then setGroups is
            // not called.
            multiData = retrieveMultiValue(cursor.getString(cursor.getColumnIndexOrThrow("groups")));

            if (multiData != null) {
                user.setGroups(multiData);
            }
        } catch (IllegalArgumentException colExcp) { }

        try {
            multiData = retrieveMultiValue(cursor.getString(cursor.getColumnIndexOrThrow("sports")));

            if (multiData != null) {
                user.setSports(multiData);
            }
        } catch (IllegalArgumentException colExcp) { }

        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("imageName"));
            if (colData != null) {user.setImageName(colData);}
        } catch (IllegalArgumentException colExcp) { }
        // Long.valueOf throws NumberFormatException for null or non-numeric text, and since that
        // is a subclass of IllegalArgumentException the same catch skips the field.
        try {user.setImageDate(Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("imageDate"))));} catch (IllegalArgumentException colExcp) { }

        try {user.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("firstName")));} catch (IllegalArgumentException colExcp) { }
        try {user.setLastName(cursor.getString(cursor.getColumnIndexOrThrow("lastName")));} catch (IllegalArgumentException colExcp) { }
        try {user.setClassYear(cursor.getString(cursor.getColumnIndexOrThrow("classYear")));} catch (IllegalArgumentException colExcp) { }

        try {user.setJerseyNum(cursor.getString(cursor.getColumnIndexOrThrow("jerseyNum")));} catch (IllegalArgumentException colExcp) { }


        // A null column or text that is not a JSON array is swallowed by the catches and the
        // setter is not called, leaving the user's default array.
        try {user.setSizeChart(new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("sizeChart"))));
        } catch (NullPointerException | IllegalArgumentException colExcp) { }
        catch (JSONException ex) { }

        try {user.setPrimaryInventoryArray(new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("inventory"))));
        } catch (NullPointerException | IllegalArgumentException colExcp) { }
        catch (JSONException ex) { }

        try {user.setStagedArray(new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("staged"))));
        } catch (NullPointerException | IllegalArgumentException colExcp) { }
        catch (JSONException ex) { }

        try {user.setLostInventoryArray(new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("lost"))));
        } catch (NullPointerException | IllegalArgumentException colExcp) { }
        catch (JSONException ex) { }

        // For meta, text that fails to parse still leads to setMeta(null), whereas the JSON array
        // fields above skip their setter on a parse failure.
        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("meta"));
            if (colData != null) {
                JSONObject tmpJSO = null;
                try {
                    tmpJSO = new JSONObject(colData);
                } catch (JSONException ex) { }
                user.setMeta(tmpJSO);
            }
        }
        catch (IllegalArgumentException colExcp) { }


        // Dates are read as longs directly, unlike imageDate which goes through getString.
        try {user.setCreatedDate(cursor.getLong(cursor.getColumnIndexOrThrow("createdDate")));} catch (IllegalArgumentException colExcp) { }
        try {user.setCreatedBy(cursor.getString(cursor.getColumnIndexOrThrow("createdBy")));} catch (IllegalArgumentException colExcp) { }
        try {user.setModifiedDate(cursor.getLong(cursor.getColumnIndexOrThrow("modifiedDate")));} catch (IllegalArgumentException colExcp) { }
        try {user.setModifiedBy(cursor.getString(cursor.getColumnIndexOrThrow("modifiedBy")));} catch (IllegalArgumentException colExcp) { }

        return user;
    }


    // Helper for inventory determination
    public static UserInventory findInInventory(User user, int uInvId, String itemId, String sizeId, String subId) {
        // Searches the user's primary, staged and lost lists in that order and returns the first
        // match, so an entry present in several lists is returned from the earliest; when uInvId
        // is 0 and itemId is null nothing is scanned and null is returned.
        List<UserInventory> uInvList;

        // Looking for something to match?
        if (uInvId != 0 || itemId != null) {

            // Check primary inventory
            uInvList = user.getPrimaryInventoryList();
            for (UserInventory uInv : uInvList) {
                // Every entry visited is tagged in place with origLoc "pri", so the returned entry
                // tells the caller which list it came from; entries passed over on the way are
                // tagged too.
                try {uInv.put("origLoc", "pri");} catch (JSONException ex) { }

                // A positive uInvId match returns at once; otherwise the same entry can still
                // match on itemId below, so passing both finds whichever condition is met first in
                // list order.
                if (uInvId > 0) {
                    if (uInv.getId() == uInvId) {
                        // There can be only one!
                        return uInv;
                    }
                }

                // When itemId matches, sizeId is checked if given and subId is ignored; subId is
                // checked only when sizeId is null; with neither, the first entry for that item is
                // returned, for example itemId "i1" with both null returns the first "i1" entry in
                // primary inventory.
                if (itemId != null && uInv.getItemId().equals(itemId)) {

                    // Is a size specified?
                    if (sizeId != null) {
                        // The stored size id must be non-null for this equals call, since it is
                        // invoked on the entry's value.
                        if (uInv.getSizeId().equals(sizeId)) {
                            // There can be only one!
                            return uInv;
                        }
                    } else if (subId != null) {
                        if (uInv.getSubId().equals(subId)) {
                            return uInv;
                        }
                    } else {
                        return uInv;
                    }
                }
            }

            // Reached only when nothing in primary inventory matched; the matching rules are the
            // same, with the tag "stg".
            uInvList = user.getStagedList();
            // Check staged inventory
            for (UserInventory uInv : uInvList) {
                try {uInv.put("origLoc", "stg");} catch (JSONException ex) { }

                if (uInvId > 0) {
                    if (uInv.getId() == uInvId) {
                        // There can be only one!
                        return uInv;
                    }
                }

                if (itemId != null && uInv.getItemId().equals(itemId)) {

                    // Is a size specified?
                    if (sizeId != null) {
                        if (uInv.getSizeId().equals(sizeId)) {
                            // There can be only one!
                            return uInv;
                        }
                    } else if (subId != null) {
                        if (uInv.getSubId().equals(subId)) {
                            return uInv;
                        }
                    } else {
                        return uInv;
                    }
                }
            }

            // Last list searched, tagged "lst"; if nothing matches here the method returns null.
            uInvList = user.getLostList();
            // Check lost inventory
            for (UserInventory uInv : uInvList) {
                try {uInv.put("origLoc", "lst");} catch (JSONException ex) { }

                if (uInvId > 0) {
                    if (uInv.getId() == uInvId) {
                        // There can be only one!
                        return uInv;
                    }
                }

                if (itemId != null && uInv.getItemId().equals(itemId)) {

                    // Is a size specified?
                    if (sizeId != null) {
                        if (uInv.getSizeId().equals(sizeId)) {
                            // There can be only one!
                            return uInv;
                        }
                    } else if (subId != null) {
                        if (uInv.getSubId().equals(subId)) {
                            return uInv;
                        }
                    } else {
                        return uInv;
                    }
                }
            }
        }

        return null;
    }

    //endregion



    //region ITEMS_CRUD
    public Item getItem(int dbId){
        return getItem(dbId, allItemColumns);
    }
    public Item getItem(int dbId, String[] columns){
        // A null projection falls back to every item column.
        String[] cols = columns != null ? columns : allItemColumns;

        try {
            // The int id is concatenated straight into the WHERE text.
            Cursor cursor = database.query("items", cols, "_id = " + dbId, null, null, null, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                Item item = cursorToItem(cursor);
                cursor.close();
                return item;
            } else {
                cursor.close();
                return null;
            }
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to get item in db.", ex);
        }

        return null;
    }
    public Item getItemById(String cloudId){
        return getItemById(cloudId, allItemColumns);
    }
    public Item getItemById(String cloudId, String[] columns){
        // A null or empty cloudId returns null without querying.
        if (cloudId == null || cloudId.isEmpty()) {
            return null;
        }

        String[] cols = columns != null ? columns : allItemColumns;
        
        try {
            // Matches with LIKE and returns only the first row; an empty cursor gives null.
            Cursor cursor = database.query("items", cols, "cloudId LIKE ?", new String[]{String.valueOf(cloudId)}, null, null, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                Item item = cursorToItem(cursor);
                cursor.close();
                return item;
            } else {
                cursor.close();
                return null;
            }
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to get item by id in db.", ex);
        }

        return null;
    }

    public List<Item> getAllItems(String[] sportIds, int[] types, String category) {
        // Delegates with no sub type or location filter and with deleted items hidden.
        return getAllItems(sportIds, types, null, category, null, false, null);
    }

    public List<Item> getAllItems(String[] sportIds, int[] types, String category, String[] columns) {
        return getAllItems(sportIds, types, null, category, null, false, columns);
    }

    /**
     * Filters sport, category, location and deleted status in SQL and types and sub types
     * afterwards in Java; for example sportIds {"s1","s2"}, category "c", no locations and
     * showDeleted false give "(sportId = ? OR sportId = ?) AND category = ? AND status != ?" with
     * arguments "s1", "s2", "c" and "3".
     */
    public List<Item> getAllItems(String[] sportIds, int[] types, int[] subTypes, String category, int[] locations, boolean showDeleted, String[] columns) {
        String[] cols = columns;

        if (columns == null) {
            cols = allItemColumns;
        } else {
            Log(0, "Running a projected query. Be carefull that it contains everything you need.");
        }

        List<Item> items = new ArrayList<Item>();

        String where = "";
        List<String> whereClause = new ArrayList<>();

        // The sport group is always first when present, so it needs no leading " AND ".
        if (sportIds != null) {
            where += "(";
            for (int j = 0; j < sportIds.length; j++) {
                where += j > 0 ? " OR " : "";
                where += "sportId = ?";
                whereClause.add(sportIds[j]);
            }
            where += ")";
        }

        if (category != null) {
            where += where.isEmpty() ? "" : " AND ";
            where += "category = ?";
            whereClause.add(category);
        }

        // Location codes are ORed inside their own parentheses so they bind tighter than the
        // surrounding ANDs.
        if (locations != null) {
            where += where.isEmpty() ? "" : " AND ";
            where += "(";
            for (int j = 0; j < locations.length; j++) {
                where += j > 0 ? " OR " : "";
                where += "location = ?";
                whereClause.add(String.valueOf(locations[j]));
            }
            where += ")";
        }

        // Unless showDeleted is true, the status value 3 is excluded in SQL.
        if (!showDeleted) {
            where += where.isEmpty() ? "" : " AND ";
            where += "status != ?"; // exclude deleted items
            whereClause.add(String.valueOf(3));
        }

        where = where.isEmpty() ? null : where;

        String[] whereArgs = whereClause.size() == 0 ? null : whereClause.toArray(new String[whereClause.size()]);

        // The final WHERE text and each argument are logged through the one-argument Log, which
        // uses type 1.
        Log(where);
        if (whereArgs != null) {
            for (String arg : whereArgs) { Log(arg); }
        }

        try {
            // Rows come back sorted by name; the later type filter keeps that order.
            Cursor cursor = database.query("items", cols, where, whereArgs, null, null, "name ASC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Item item = cursorToItem(cursor);

                // Rows are dropped here rather than in SQL, so every row matching the SQL filter
                // is read and converted before types and sub types are applied.
                if (shouldKeepItem(item, types, subTypes)) {
                    items.add(item);
                }

                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to search db for all items.", ex);
        }

        return items;
    }

    /**
     * The first entry of types equal to the item's type decides: with no sub type filter the item
     * is kept, otherwise it is kept only if its sub type is listed; for types {2} and subTypes
     * {5,6}, an item of type 2 with sub type 6 is kept and one with sub type 7 is dropped.
     */
    private boolean shouldKeepItem(Item item, int[] types, int[] subTypes) {
        // A null type array keeps every item, and sub types are then not checked at all.
        if (types == null) { return true; }

        int itemType = item.getType();
        int itemSubType = item.getSubType();

        for (int type : types) {
            if (itemType == type) {

                if (subTypes == null) { return true; }

                for (int subType : subTypes) {
                    if (itemSubType == subType) { return true; }
                }

                // Returns as soon as the matching type is found, so listing the same type twice
                // makes no difference.
                return false;
            }
        }

        return false;
    }

    /**
     * Reads one array that mixes type values below 10 with sub type values above 10; a value of
     * exactly 10 falls in neither branch and matches nothing.
     */
    private boolean shouldKeepItem(Item item, int[] filter) {
        if (filter == null) { return true; }

        int type = item.getType();
        int subType = item.getSubType();
        boolean filterHasSubType = false;

        // A first pass records whether any sub type value is present, which changes how a type
        // match is judged in the second pass.
        for (int fType : filter) {
            if (fType > 10) { filterHasSubType = true; }
        }

        for (int fType : filter) {

            if (fType < 10) {

                if (type == fType) {
                    // With filter {1,12}, filterHasSubType is true, so any type-1 item is kept
                    // whatever its sub type, and items with sub type 12 are kept whatever their
                    // type.
                    if (filterHasSubType) { return true; }

                    // no sub types in the filter, so only keep items without a sub type
                    return subType <= 0;
                }


            } else if (fType > 10) {

                // Sub type values are compared against the item's sub type only, not its type.
                if (subType == fType) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Inserts or updates by cloudId and returns the object that was written; a null or empty
     * cloudId returns null and writes nothing.
     */
    public Item createUpdateItem(Item item) {
        boolean insert = false;
        String cloudId = item.getCloudId();

        if (cloudId != null && !cloudId.isEmpty()) {

            // Reads the stored copy with every column so that the merge below starts from the full
            // row.
            Item dbItem = getItemById(cloudId);

            if (dbItem != null) {

                try {
                    // Merge the new values into the stored item
                    dbItem.mergeJson(item.toJSON(false));
                } catch (JSONException ignore) { }

                item = dbItem;
            } else {
                // No stored row with this cloudId means the argument itself is inserted.
                insert = true;
            }

            ContentValues vals = new ContentValues();
            vals.put("cloudId", item.getCloudId());
            vals.put("model", item.getModel());
            vals.put("dispModel", item.getDisplayModel());
            vals.put("name", item.getName());
            vals.put("dispName", item.getDisplayName());
            vals.put("type", item.getType());
            vals.put("subType", item.getSubType());
            vals.put("status", item.getStatus());
            vals.put("sportId", item.getSportId());
            vals.put("category", item.getCategoryId("none"));
            vals.put("imageName", item.getImageName(null));
            vals.put("imageDate", String.valueOf(item.getImageDate()));
            vals.put("unit", item.getUnit());
            vals.put("cost", item.getCost(0));
            vals.put("manufacturer", item.getManufacturer());
            vals.put("color", item.getColor());
            vals.put("upc", item.getUPC());

            String tmpS = prepMultiValue(item.getBarcodes());
            // An item with no barcodes writes an empty string, clearing any stored list;
            // retrieveMultiValue turns that empty string back into null on read.
            if (tmpS != null) { vals.put("barcodes", tmpS); } else { vals.put("barcodes", ""); }

            vals.put("sizeChartId", item.getSizeChartId());

            JSONArray tmpJSA = item.getSizeArray();
            if (tmpJSA != null) { vals.put("sizes", tmpJSA.toString()); }
            tmpJSA = item.getSubItemArray();
            if (tmpJSA != null) { vals.put("subItems", tmpJSA.toString()); }

            JSONObject tmpJSO = item.getSubData();
            if (tmpJSO != null) { vals.put("subData", tmpJSO.toString()); }

            vals.put("issuedTo", item.getIssuedTo());
            vals.put("location", item.getLocation());
            vals.put("qty", item.getMainQty());
            vals.put("rcyQty", item.getRecycleBinQty());
            vals.put("alrQty", item.getAlertQty());

            vals.put("comments", item.getComments());

            tmpJSO = item.getMetaOrNull();
            if (tmpJSO != null) { vals.put("meta", tmpJSO.toString()); }

            // The crowd-sourced flag is stored as 1 or 0; cursorToItem treats any nonzero value as
            // true.
            if (item.isCrowdSourced()) {
                vals.put("isCrdSrc", 1);
            } else {
                vals.put("isCrdSrc", 0);
            }

            vals.put("createdDate", item.getCreatedDate());
            vals.put("createdBy", item.getCreatedBy());
            vals.put("modifiedDate", item.getModifiedDate());
            vals.put("modifiedBy", item.getModifiedBy());

            // The update matches by cloudId with LIKE, and its row count is not checked.
            if (insert) {
                database.insert("items", null, vals);
            } else {
                database.update("items", vals, "cloudId LIKE ?", new String[]{item.getCloudId()});
            }

            return item;
        }

        return null;
    }

    /**
     * Inserts without checking for an existing row with the same cloudId, and returns the argument
     * without the new row id.
     */
    public Item createItem(Item item){
        ContentValues values = new ContentValues();

        values.put("cloudId", item.getCloudId());
        values.put("model", item.getModel());
        values.put("dispModel", item.getDisplayModel());
        values.put("name", item.getName());
        values.put("dispName", item.getDisplayName());
        values.put("type", item.getType());
        values.put("subType", item.getSubType());
        values.put("status", item.getStatus());
        values.put("sportId", item.getSportId());
        values.put("category", item.getCategoryId("none"));
        values.put("imageName", item.getImageName(null));
        values.put("imageDate", String.valueOf(item.getImageDate()));
        values.put("unit", item.getUnit());
        values.put("cost", item.getCost(0));
        values.put("manufacturer", item.getManufacturer());
        values.put("color", item.getColor());
        values.put("upc", item.getUPC());

        String tmpS = prepMultiValue(item.getBarcodes());
        // Unlike createUpdateItem and updateItem, no barcodes column is written when the item has
        // none.
        if (tmpS != null) { values.put("barcodes", tmpS); }

        values.put("sizeChartId", item.getSizeChartId());

        JSONArray tmpJSA = item.getSizeArray();
        if (tmpJSA != null) { values.put("sizes", tmpJSA.toString()); }
        tmpJSA = item.getSubItemArray();
        if (tmpJSA != null) { values.put("subItems", tmpJSA.toString()); }

        JSONObject tmpJSO = item.getSubData();
        if (tmpJSO != null) { values.put("subData", tmpJSO.toString()); }

        values.put("issuedTo", item.getIssuedTo());
        values.put("location", item.getLocation());
        values.put("qty", item.getMainQty());
        values.put("rcyQty", item.getRecycleBinQty());
        values.put("alrQty", item.getAlertQty());

        values.put("comments", item.getComments());

        tmpJSO = item.getMetaOrNull();
        if (tmpJSO != null) { values.put("meta", tmpJSO.toString()); }

        if (item.isCrowdSourced()) {
            values.put("isCrdSrc", 1);
        } else {
            values.put("isCrdSrc", 0);
        }

        values.put("createdDate", item.getCreatedDate());
        values.put("createdBy", item.getCreatedBy());
        values.put("modifiedDate", item.getModifiedDate());
        values.put("modifiedBy", item.getModifiedBy());

        database.insert("items", null, values);

        return item;
    }

    /**
     * Writes every column from the argument unconditionally, so any blank field on the item
     * replaces the stored value; the argument is returned whether or not a row matched.
     */
    public Item updateItem(Item item){
        ContentValues values = new ContentValues();

        values.put("cloudId", item.getCloudId());
        values.put("model", item.getModel());
        values.put("dispModel", item.getDisplayModel());
        values.put("name", item.getName());
        values.put("dispName", item.getDisplayName());
        values.put("type", item.getType());
        values.put("subType", item.getSubType());
        values.put("status", item.getStatus());
        values.put("sportId", item.getSportId());
        values.put("category", item.getCategoryId("none"));
        values.put("imageName", item.getImageName(null));
        values.put("imageDate", String.valueOf(item.getImageDate()));
        values.put("unit", item.getUnit());
        values.put("cost", item.getCost(0));
        values.put("manufacturer", item.getManufacturer());
        values.put("color", item.getColor());
        values.put("upc", item.getUPC());

        String tmpS = prepMultiValue(item.getBarcodes());
        // As in createUpdateItem, an item without barcodes stores an empty string.
        if (tmpS != null) { values.put("barcodes", tmpS); } else { values.put("barcodes", ""); }

        values.put("sizeChartId", item.getSizeChartId());

        JSONArray tmpJSA = item.getSizeArray();
        if (tmpJSA != null) { values.put("sizes", tmpJSA.toString()); }
        tmpJSA = item.getSubItemArray();
        if (tmpJSA != null) { values.put("subItems", tmpJSA.toString()); }

        JSONObject tmpJSO = item.getSubData();
        if (tmpJSO != null) { values.put("subData", tmpJSO.toString()); }

        values.put("issuedTo", item.getIssuedTo());
        values.put("location", item.getLocation());
        values.put("qty", item.getMainQty());
        values.put("rcyQty", item.getRecycleBinQty());
        values.put("alrQty", item.getAlertQty());

        values.put("comments", item.getComments());

        tmpJSO = item.getMetaOrNull();
        if (tmpJSO != null) { values.put("meta", tmpJSO.toString()); }

        if (item.isCrowdSourced()) {
            values.put("isCrdSrc", 1);
        } else {
            values.put("isCrdSrc", 0);
        }

        values.put("createdDate", item.getCreatedDate());
        values.put("createdBy", item.getCreatedBy());
        values.put("modifiedDate", item.getModifiedDate());
        values.put("modifiedBy", item.getModifiedBy());

        database.update("items", values, "cloudId LIKE ?", new String[] { item.getCloudId() });

        return item;
    }

    public void deleteItem(Item item){
        // Deletion is by the local row id; cursorToItem sets it to 0 when the projection lacked
        // _id.
        int id = item.getDbId();

        System.out.println("Item deleted with id: " + id);

        database.delete("items", "_id"
                + " = " + id, null);
    }

    /**
     * Each column is read in its own try block so that a column missing from the projection is
     * skipped, leaving the Item defaults.
     */
    private Item cursorToItem(Cursor cursor) {
        Item item;
        // Stays 0 when the projection has no _id, unlike users and orders which default to -1.
        int dbId = 0;

        try {dbId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));} catch(IllegalArgumentException colExcp) { }

        item = new Item(dbId);

        String colData = null;

        try { item.setCloudId(cursor.getString(cursor.getColumnIndexOrThrow("cloudId"))); } catch (IllegalArgumentException colExcp) { }
        try { item.setModel(cursor.getString(cursor.getColumnIndexOrThrow("model"))); } catch (IllegalArgumentException colExcp) { }
        try {
            // A non-empty display model overwrites the model just read, so the returned item holds
            // the display value in its model; with model "X100" and dispModel "X100 Pro" the
            // item's model becomes "X100 Pro".
            colData = cursor.getString(cursor.getColumnIndexOrThrow("dispModel"));
            if (colData != null && !colData.isEmpty()) { item.setModel(colData); }
        } catch (IllegalArgumentException colExcp) { }
        try { item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name"))); } catch (IllegalArgumentException colExcp) { }
        try {
            // The display name likewise replaces the name when it is non-empty.
            colData = cursor.getString(cursor.getColumnIndexOrThrow("dispName"));
            if (colData != null && !colData.isEmpty()) { item.setName(colData); }
        } catch (IllegalArgumentException colExcp) { }
        try { item.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type"))); } catch (IllegalArgumentException colExcp) { }
        try { item.setSubType(cursor.getInt(cursor.getColumnIndexOrThrow("subType"))); } catch (IllegalArgumentException colExcp) { }

        try { item.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status"))); } catch (IllegalArgumentException colExcp) { }

        try { item.setSportId(cursor.getString(cursor.getColumnIndexOrThrow("sportId"))); } catch (IllegalArgumentException colExcp) { }
        try { item.setCategoryId(cursor.getString(cursor.getColumnIndexOrThrow("category"))); } catch (IllegalArgumentException colExcp) { }
        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("imageName"));
            if (colData != null) { item.setImageName(colData); }
        } catch (IllegalArgumentException colExcp) { }
        // A null or non-numeric imageDate raises NumberFormatException, a subclass of
        // IllegalArgumentException, so the field is skipped.
        try { item.setImageDate(Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("imageDate")))); } catch (IllegalArgumentException colExcp) { }
        try { item.setUnit(cursor.getString(cursor.getColumnIndexOrThrow("unit"))); } catch (IllegalArgumentException colExcp) { }
        try { item.setCost(cursor.getInt(cursor.getColumnIndexOrThrow("cost"))); } catch (IllegalArgumentException colExcp) { }


        try { item.setManufacturer(cursor.getString(cursor.getColumnIndexOrThrow("manufacturer"))); } catch (IllegalArgumentException colExcp) { }
        try { item.setColor(cursor.getString(cursor.getColumnIndexOrThrow("color"))); } catch (IllegalArgumentException colExcp) { }
        try { item.setUPC(cursor.getString(cursor.getColumnIndexOrThrow("upc"))); } catch (IllegalArgumentException colExcp) { }
        try {
            // The parenthesised barcode list is split back into an array; a null or empty column
            // leaves the item's barcodes untouched.
            String[] barcodes = retrieveMultiValue(cursor.getString(cursor.getColumnIndexOrThrow("barcodes")));

            if (barcodes != null) {
                item.setBarcodes(barcodes);
            }
        } catch (IllegalArgumentException colExcp) { }

        try { item.setSizeChartId(cursor.getString(cursor.getColumnIndexOrThrow("sizeChartId"))); } catch (IllegalArgumentException colExcp) { }
        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("sizes"));
            // Both a missing column and text that is not a JSON array are caught together, leaving
            // the size array unset.
            if (colData != null) { item.setSizeArray(new JSONArray(colData), false); }
        } catch (IllegalArgumentException | JSONException colExcp) { }
        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("subItems"));
            if (colData != null) { item.setSubItemArray(new JSONArray(colData)); }
        } catch (IllegalArgumentException | JSONException colExcp) { }

        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("subData"));
            if (colData != null) { item.setSubData(new JSONObject(colData)); }
        } catch (IllegalArgumentException | JSONException colExcp) { }

        try { item.setIssuedTo(cursor.getString(cursor.getColumnIndexOrThrow("issuedTo"))); } catch (IllegalArgumentException colExcp) { }
        try { item.setLocation(cursor.getInt(cursor.getColumnIndexOrThrow("location"))); } catch (IllegalArgumentException colExcp) { }

        try { item.setMainQty(cursor.getInt(cursor.getColumnIndexOrThrow("qty"))); } catch (IllegalArgumentException colExcp) { }
        try { item.setRecycleBinQty(cursor.getInt(cursor.getColumnIndexOrThrow("rcyQty"))); } catch (IllegalArgumentException colExcp) { }
        try { item.setAlertQty(cursor.getInt(cursor.getColumnIndexOrThrow("alrQty"))); } catch (IllegalArgumentException colExcp) { }

        try { item.setComments(cursor.getString(cursor.getColumnIndexOrThrow("comments"))); } catch (IllegalArgumentException colExcp) { }

        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("meta"));
            // Text that fails to parse still leads to setMetaV1(null) once the column is present
            // and non-null.
            if (colData != null) {
                JSONObject tmpJSO = null;
                try {
                    tmpJSO = new JSONObject(colData);
                } catch (JSONException ex) { }
                item.setMetaV1(tmpJSO);
            }
        } catch (IllegalArgumentException colExcp) { }

        try { item.setCrowdSourced(cursor.getInt(cursor.getColumnIndexOrThrow("isCrdSrc")) != 0); } catch (IllegalArgumentException colExcp) { }

        return item;
    }


    public SubItem getSubItem(String parentItemId, String subId) {
        // Returns null when the database is not open, because getItemById would otherwise use a
        // null handle.
        if (!isOpen()) {
            return null;
        }

        if (parentItemId == null || subId == null) {
            return null;
        }

        // An unknown parent id makes getItemById return null, and the overload below then returns
        // null.
        Item item = getItemById(parentItemId);
        return getSubItem(item, subId);
    }

    public SubItem getSubItem(Item parent, String subId) {
        if (!isOpen()) {
            return null;
        }

        if (parent == null || subId == null) {
            return null;
        }

        // Scans the parent's sub items in list order and returns the first whose id equals subId.
        List<SubItem> subItems = parent.getSubItemList();

        for (SubItem subItem : subItems) {
            if (subItem.getId().equals(subId)) {
                return subItem;
            }
        }

        return null;
    }
    //endregion


    //region ORDER_CRUD
    public Order getOrder(int dbId) {
        return getOrder(dbId, allOrderColumns);
    }

    public Order getOrder(int dbId, String[] columns) {
        // A null projection falls back to every order column.
        String[] cols = columns != null ? columns : allOrderColumns;

        try {
            Cursor cursor = database.query("orders", cols, "_id = " + dbId, null, null, null, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                Order order = cursorToOrder(cursor);
                cursor.close();
                return order;
            } else {
                cursor.close();
                return null;
            }
        } catch (SQLiteException | IllegalArgumentException ex) {
            Log(4, "Unable to get order from db.", ex);
        }

        return null;
    }

    public Order getOrderById(String cloudId) {
        return getOrderById(cloudId, allOrderColumns);
    }

    public Order getOrderById(String cloudId, String[] columns) {
        // Unlike the user and item lookups, there is no early return for a null or empty cloudId
        // here.
        String[] cols = columns != null ? columns : allOrderColumns;

        try {
            Cursor cursor = database.query("orders", cols, "cloudId LIKE ?", new String[]{String.valueOf(cloudId)}, null, null, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                Order order = cursorToOrder(cursor);
                cursor.close();
                return order;
            } else {
                cursor.close();
                return null;
            }
        } catch (SQLiteException | IllegalArgumentException ex) {
            Log(4, "Unable to get order by uid in db", ex);
        }

        return null;
    }

    public List<Order> getAllOrders(int status, String sportId) {
        return getAllOrders(status, sportId, null);
    }

    /**
     * Filters on status and sport in SQL; for example status 1 and sportId "s1" give "status = ?
     * AND sports LIKE ?" with arguments "1" and "%(s1)%", and results are sorted by createdDate
     * descending so the newest order comes first.
     */
    public List<Order> getAllOrders(int status, String sportId, String[] columns) {
        String[] cols = allOrderColumns;

        if (columns != null) {
            cols = columns;
            Log(0, "Running a projected query. Be carefull that it contains everything you need.");
        }

        List<Order> orders = new ArrayList<>();

        String where = "";
        List<String> whereClause = new ArrayList<>();

        if (status > 0) {
            where += "status = ?";
            whereClause.add(String.valueOf(status));
        }
        // Null or the literal "all" disables the sport filter, as in getAllUsers.
        if (sportId != null && !sportId.equals("all")) {
            where += where.isEmpty() ? "" : " AND ";
            where += "sports LIKE ?";
            whereClause.add("%(" + sportId + ")%");
        }

        where = where.isEmpty() ? null : where;

        String[] whereArgs = whereClause.size() == 0 ? null : whereClause.toArray(new String[whereClause.size()]);

        try {
            Cursor cursor = database.query("orders", cols, where, whereArgs, null, null, "createdDate DESC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Order order = cursorToOrder(cursor);
                orders.add(order);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        } catch (SQLiteException | IllegalArgumentException ex) {
            Log(4, "Unable to search db for all orders.", ex);
        }

        return orders;
    }

    /**
     * Inserts the order and then reads the new row back by the row id from insert, so the returned
     * order carries the database id and the stored values rather than being the argument.
     */
    public Order createOrder(Order order) {
        ContentValues values = new ContentValues();

        values.put("cloudId", order.getCloudId());
        values.put("status", order.getStatus());

        // Sports are written only when the order has at least one, in the "(a),(b)" form matched
        // by getAllOrders.
        String data = prepMultiValue(order.getSports());
        if (data != null) {
            values.put("sports", data);
        }

        values.put("budgetId", order.getBudgetId());

        values.put("poId", order.getPoId());
        values.put("poName", order.getPoName());

        // Vendor and item data are stored as JSON text when present.
        JSONObject vendor = order.getVendor();
        if (vendor != null) {
            values.put("vendor", vendor.toString());
        }

        values.put("displayName", order.getDisplayName());
        values.put("orderNum", order.getOrderNumber());
        values.put("poNum", order.getPoNumber());
        values.put("comments", order.getComments());

        JSONArray items = order.getItemArray();
        if (items != null) {
            values.put("items", items.toString());
        }

        values.put("createdDate", order.getCreatedDate());
        values.put("createdBy", order.getCreatedBy());
        values.put("modifiedDate", order.getModifiedDate());
        values.put("modifiedBy", order.getModifiedBy());

        long dbId = database.insert("orders", null, values);

        try {
            Cursor cursor = database.query("orders", allOrderColumns, "_id = " + dbId, null, null, null, null);

            cursor.moveToFirst();
            order = cursorToOrder(cursor);

            // make sure to close the cursor
            cursor.close();

            return order;
        } catch (SQLiteException | IllegalArgumentException ex) {
            Log(4, "Unable to create order in db.", ex);
        }

        return null;
    }

    /**
     * Writes only fields that look set and matches by cloudId with LIKE, returning whether any row
     * changed; getCloudId, getCreatedBy and getModifiedBy must return non-null since isEmpty is
     * called on them.
     */
    public boolean updateOrder(Order order) {
        ContentValues values = new ContentValues();

        if (!order.getCloudId().isEmpty()) {
            values.put("cloudId", order.getCloudId());
        }

        // Status is written for any value of 0 or more, whereas updateUser requires a positive
        // status.
        if (order.getStatus() > -1) {
            values.put("status", order.getStatus());
        }

        String data = prepMultiValue(order.getSports());
        if (data != null) {
            values.put("sports", data);
        }

        // These string fields are written whenever non-null, so an empty string does replace the
        // stored value, unlike in updateUser.
        if (order.getBudgetId() != null) {
            values.put("budgetId", order.getBudgetId());
        }

        if (order.getPoId() != null) {
            values.put("poId", order.getPoId());
        }

        if (order.getPoName() != null) {
            values.put("poName", order.getPoName());
        }

        JSONObject vendor = order.getVendor();
        if (vendor != null) {
            values.put("vendor", vendor.toString());
        }

        if (order.getDisplayName() != null) {
            values.put("displayName", order.getDisplayName());
        }

        if (order.getOrderNumber() != null) {
            values.put("orderNum", order.getOrderNumber());
        }

        if (order.getPoNumber() != null) {
            values.put("poNum", order.getPoNumber());
        }

        if (order.getComments() != null) {
            values.put("comments", order.getComments());
        }

        JSONArray items = order.getItemArray();
        if (items != null) {
            values.put("items", items.toString());
        }

        if (order.getCreatedDate() > 0) {
            values.put("createdDate", order.getCreatedDate());
        }
        if (!order.getCreatedBy().isEmpty()) {
            values.put("createdBy", order.getCreatedBy());
        }

        if (order.getModifiedDate() > 0) {
            values.put("modifiedDate", order.getModifiedDate());
        }
        if (!order.getModifiedBy().isEmpty()) {
            values.put("modifiedBy", order.getModifiedBy());
        }

        int count = database.update("orders", values, "cloudId LIKE ?", new String[] { order.getCloudId() });

        return (count > 0);
    }

    public void deleteOrder(Order order) {
        // Deletion is by the local row id, which cursorToOrder leaves at -1 when _id was not
        // projected.
        int id = order.getDbId();

        System.out.println("Order deleted with id: " + id);

        database.delete("orders", "_id"
                + " = " + id, null);
    }

    /**
     * Each column is read in its own try block; a column missing from the projection is skipped
     * and the Order keeps its defaults.
     */
    private Order cursorToOrder(Cursor cursor) {
        Order order;
        int dbId = -1;

        try {
            dbId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        } catch (IllegalArgumentException ex) { }

        order = new Order(dbId);
        String colData = null;
        String[] multiData;

        try { order.setCloudId(cursor.getString(cursor.getColumnIndexOrThrow("cloudId"))); } catch (IllegalArgumentException ex) { }

        try { order.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status"))); } catch (IllegalArgumentException ex) { }

        try {
            multiData = retrieveMultiValue(cursor.getString(cursor.getColumnIndexOrThrow("sports")));

            if (multiData != null) { order.setSports(multiData); }

        } catch (IllegalArgumentException ex) { }

        try {
            multiData = retrieveMultiValue(cursor.getString(cursor.getColumnIndexOrThrow("barcodes")));

            if (multiData != null) { order.setSports(multiData); }

        } catch (IllegalArgumentException ex) { }

        try { order.setBudgetId(cursor.getString(cursor.getColumnIndexOrThrow("budgetId"))); } catch (IllegalArgumentException ex) { }

        try { order.setPoId(cursor.getString(cursor.getColumnIndexOrThrow("poId"))); } catch (IllegalArgumentException ex) { }
        try { order.setPoName(cursor.getString(cursor.getColumnIndexOrThrow("poName"))); } catch (IllegalArgumentException ex) { }

        try {
            // Non-null vendor text that fails to parse leads to setVendor(null) rather than
            // leaving the field untouched.
            colData = cursor.getString(cursor.getColumnIndexOrThrow("vendor"));
            if (colData != null) {
                JSONObject vendor = null;

                try {
                    vendor = new JSONObject(colData);
                } catch (JSONException ex) { }

                order.setVendor(vendor);
            }
        } catch (IllegalArgumentException ex) { }

        try { order.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("displayName"))); } catch (IllegalArgumentException ex) { }
        try { order.setOrderNumber(cursor.getString(cursor.getColumnIndexOrThrow("orderNum"))); } catch (IllegalArgumentException ex) { }
        try { order.setPoNumber(cursor.getString(cursor.getColumnIndexOrThrow("poNum"))); } catch (IllegalArgumentException ex) { }
        try { order.setComments(cursor.getString(cursor.getColumnIndexOrThrow("comments"))); } catch (IllegalArgumentException ex) { }

        try {
            // The items column follows the same rule: bad JSON leads to setItemArray(null).
            colData = cursor.getString(cursor.getColumnIndexOrThrow("items"));
            if (colData != null) {
                JSONArray items = null;

                try {
                    items = new JSONArray(colData);
                } catch (JSONException ex) { }

                order.setItemArray(items);
            }
        } catch (IllegalArgumentException ex) { }

        try { order.setCreatedDate(cursor.getLong(cursor.getColumnIndexOrThrow("createdDate"))); } catch (IllegalArgumentException ex) { }
        try { order.setCreatedBy(cursor.getString(cursor.getColumnIndexOrThrow("createdBy"))); } catch (IllegalArgumentException ex) { }
        try { order.setModifiedDate(cursor.getLong(cursor.getColumnIndexOrThrow("modifiedDate"))); } catch (IllegalArgumentException ex) { }
        try { order.setModifiedBy(cursor.getString(cursor.getColumnIndexOrThrow("modifiedBy"))); } catch (IllegalArgumentException ex) { }

        return order;
    }
    //endregion


    //region ITEM_CATEGORY_CRUD
    public Category createCategory(Category cat){

        // Only the keys the category actually has become columns, plus cloudId, which is always
        // written.
        ContentValues values = categoryToContentValue(cat);

        try {
            // The new row is read back by its row id, so the returned category carries the stored
            // values and its database id under the key "dbId".
            long insertId = database.insert("itemCategories", null, values);

            Cursor cursor = database.query("itemCategories", allItemCategoryColumns, "_id = " + insertId, null, null, null, null);
            cursor.moveToFirst();

            cat = cursorToCategory(cursor);

            // make sure to close the cursor
            cursor.close();

            return cat;
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to create category in db.", ex);
        }

        return null;
    }

    public boolean updateCategory(Category cat){
        // Because categoryToContentValue skips keys the category lacks, an update changes only
        // those columns, plus cloudId.
        ContentValues values = categoryToContentValue(cat);

        int count = database.update("itemCategories", values, "cloudId LIKE ?", new String[] { cat.getCloudId() });

        return (count > 0);
    }

    /**
     * Deletes every row whose cloudId matches under LIKE.
     */
    public void deleteCategory(String cloudId){
        database.delete("itemCategories", "cloudId LIKE ?", new String[] { cloudId });
    }

    public Category getCategory(String cloudID){
        return getCategory(cloudID, allItemCategoryColumns);
    }

    public Category getCategory(String cloudID, String[] columns){
        String[] cols = columns != null ? columns : allItemCategoryColumns;

        try {
            Cursor cursor = database.query("itemCategories", cols, "cloudId LIKE ?", new String[]{String.valueOf(cloudID)}, null, null, null);

            // An empty result is closed before returning null.
            if (cursor.getCount() == 0) { cursor.close(); return null; }

            cursor.moveToFirst();
            Category category = cursorToCategory(cursor);
            cursor.close();

            return category;
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to get category from db.", ex);
        }

        return null;
    }

    public List<Category> getAllCategorys(String sportId){

        // Wraps the single id in a one-element array and uses the same OR query.
        return getAllCategorys(new String[] { sportId });
    }

    public List<Category> getAllCategorys(String[] sportIds){
        return getAllCategorys(sportIds, null);
    }

    /**
     * With ids {"s1","uni"} the clause is "sport LIKE ? OR sport LIKE ?" with the ids bound in
     * order; a null array means no WHERE and every category, archived ones included, sorted by
     * display name.
     */
    public List<Category> getAllCategorys(String[] sportIds, String[] columns){
        String[] cols = columns;

        if (columns == null) {
            cols = allItemCategoryColumns;
        } else {
            Log(0, "Running a projected query. Be carefull that it contains everything you need.");
        }


        List<Category> categorys = new ArrayList<>();

        String where = null;
        String[] whereArgs = sportIds == null ? null : new String[sportIds.length];

        if (sportIds != null) {
            where = "";
            for (int j = 0; j < sportIds.length; j++) {
                // The last placeholder gets no trailing " OR ", so n ids give exactly n
                // placeholders joined by n-1 ORs.
                if (j == sportIds.length - 1) {
                    where += "sport LIKE ?";
                } else {
                    where += "sport LIKE ? OR ";
                }

                // Ids are bound without wildcards, so each matches a whole stored sport value
                // under LIKE.
                whereArgs[j] = sportIds[j];
            }
        }

        try {
            Cursor cursor = database.query("itemCategories", cols, where, whereArgs, null, null, "displayName ASC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Category category = cursorToCategory(cursor);
                categorys.add(category);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to search db for all categories.", ex);
        }

        return categorys;
    }

    private ContentValues categoryToContentValue(Category cat) {
        ContentValues values = new ContentValues();

        values.put("cloudId", cat.getCloudId());

        String tmpS;

        // A key that is absent leaves the column out; a display name that is present but empty is
        // also left out, so an update never blanks the stored name.
        if (cat.has("displayName")) {
            tmpS = cat.getName();
            if (!tmpS.isEmpty()) { values.put("displayName", tmpS); }
        }

        if (cat.has("sportId")) {
            tmpS = cat.getSportId();
            // A null, empty or "none" sport id is stored as "uni", the value getSportName maps to
            // "Universal".
            if (tmpS == null || tmpS.isEmpty() || tmpS.equals("none")) { tmpS = "uni"; }
            values.put("sport", tmpS);
        }

        if (cat.has("special")) {
            values.put("special", cat.getSpecial());
        }

        if (cat.has("arch")) {
            if (cat.isArchived()) {
                values.put("arch", 1);
            } else {
                values.put("arch", 0);
            }
        }

        return values;
    }

    /**
     * Collects all column values first and applies them to the Category in one try block, so a
     * JSONException stops the remaining setters but still returns the partly filled object.
     */
    private Category cursorToCategory(Cursor cursor) {
        Category category = new Category();
        int dbId = 0;
        String cloudId = null, displayName = null, sportId = null, special = null;
        boolean archived = false;

        try {dbId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));} catch(IllegalArgumentException colExcp) { }
        try {cloudId = cursor.getString(cursor.getColumnIndexOrThrow("cloudId"));} catch(IllegalArgumentException colExcp) { }
        try {displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));} catch(IllegalArgumentException colExcp) { }
        try {sportId = cursor.getString(cursor.getColumnIndexOrThrow("sport"));} catch(IllegalArgumentException colExcp) { }
        try {special = cursor.getString(cursor.getColumnIndexOrThrow("special"));} catch(IllegalArgumentException colExcp) { }
        try {
            // Only the value 1 counts as archived.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("arch")) == 1) {
                archived = true;
            }
        } catch(IllegalArgumentException colExcp) { }

        try {
            // The row id is stored under the JSON key "dbId" rather than through a setter.
            category.put("dbId", dbId);
            if (cloudId != null) { category.setCloudId(cloudId); }
            if (displayName != null) { category.setName(displayName); }
            if (sportId != null) { category.setSportId(sportId); }
            // An empty special value is not applied, so the category keeps its default.
            if (special != null && !special.isEmpty()) { category.setSpecial(special); }
            category.setArchived(archived);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return category;
    }
    //endregion


    //region SPORT_CRUD
    public Sport createUpdateSport(Sport sport){
        // Inserts when no row has this cloudId and updates otherwise; returns the argument on
        // success and null when an update matched no row.
        boolean insert = false;

        // getSport returns null for a null cloudId, so such a sport takes the insert path.
        Sport dbSport = getSport(sport.getCloudId());

        if (dbSport == null) { insert = true; }

        ContentValues values = new ContentValues();

        values.put("cloudId", sport.getCloudId());

        if (sport.has("displayName")) { values.put("displayName", sport.getName()); }

        if (sport.has("arch")) {
            if (sport.isArchived()) {
                values.put("arch", 1);
            } else {
                values.put("arch", 0);
            }
        } else if (insert) {
            values.put("arch", 0);
        }

        if (sport.has("isDefault")) {
            if (sport.isDefault()) {
                values.put("isDefault", 1);
            } else {
                values.put("isDefault", 0);
            }
        } else if (insert) {
            values.put("isDefault", 0);
        }

        if (sport.has("invModules")) {
            List<SportInvModule> invModules = sport.getInvModuleList();

            if (invModules != null) {
                // The module list is stored as a Gson JSON array, and cursorToSport reads it back
                // with a TypeToken for List<SportInvModule>, so both sides must keep the same
                // element type.
                String invModulesStr = new Gson().toJson(invModules);
                if (invModulesStr != null) {
                    values.put("invModules", invModulesStr);
                }
            }
        }

        // Seasons are stored in the szn column whenever the sport returns a non-null array, on
        // insert and update alike.
        JSONArray seasons = sport.getSeasonsArray();
        if (seasons != null) {
            values.put("szn", seasons.toString());
        }

        if (insert) {

            database.insert("sports", null, values);

        } else {
            int count = database.update("sports", values, "cloudId LIKE ?", new String[]{sport.getCloudId()});

            // A zero count on the update path returns null, so callers can tell a sport that was
            // not written.
            if (count == 0) { // Didn't update??
                return null;
            }
        }

        return sport;
    }

    public void deleteSport(String cloudId){
        database.delete("sports", "cloudId LIKE ?", new String[] { cloudId });
    }

    public Sport getSport(String cloudID){
        return getSport(cloudID, allSportColumns);
    }

    public Sport getSport(String cloudID, String[] columns){
        // A null id returns null; an empty string is still queried.
        if (cloudID == null) { return null; }

        String[] cols = columns != null ? columns : allSportColumns;

        try {
            Cursor cursor = database.query("sports", cols, "cloudId LIKE ?", new String[]{cloudID}, null, null, null);

            if (cursor.getCount() == 0) { cursor.close(); return null; }

            cursor.moveToFirst();
            Sport sport = cursorToSport(cursor);
            cursor.close();

            return sport;
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to get sport id db.", ex);
        }

        return null;
    }

    public List<Sport> getAllSports() {
        return getAllSports(false, null);
    }

    /**
     * Archived sports are filtered out in Java after the query unless includeArchived is true;
     * rows are sorted by display name.
     */
    public List<Sport> getAllSports(boolean includeArchived, String[] columns){
        String[] cols = columns;

        if (columns == null) {
            cols = allSportColumns;
        } else {
            Log(0, "Running a projected query. Be carefull that it contains everything you need.");
        }

        List<Sport> sports = new ArrayList<>();

        try {
            Cursor cursor = database.query("sports", cols, null, null, null, null, "displayName ASC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Sport sport = cursorToSport(cursor);

                if (includeArchived) {
                    sports.add(sport);
                } else if (!sport.isArchived()) {
                    sports.add(sport);
                }

                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to search db for all sports.", ex);
        }

        return sports;
    }

    /**
     * No row id is read, so sports carry no database id; each column is skipped when absent from
     * the projection.
     */
    private Sport cursorToSport(Cursor cursor) {
        Sport sport = new Sport();
        String colData;

        try { sport.setCloudId(cursor.getString(cursor.getColumnIndexOrThrow("cloudId"))); } catch(IllegalArgumentException colExcp) { }

        try { sport.setName(cursor.getString(cursor.getColumnIndexOrThrow("displayName"))); } catch(IllegalArgumentException colExcp) { }

        // Only 1 counts as archived or default, matching the 1 or 0 written by createUpdateSport.
        try { sport.setArchive(cursor.getInt(cursor.getColumnIndexOrThrow("arch")) == 1); } catch(IllegalArgumentException colExcp) { }

        try { sport.setDefault(cursor.getInt(cursor.getColumnIndexOrThrow("isDefault")) == 1); } catch(IllegalArgumentException colExcp) { }

        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("invModules"));

            if (colData != null) {
                Type collectionType = new TypeToken<List<SportInvModule>>() {}.getType();
                List<SportInvModule> invModules = new Gson().fromJson(colData, collectionType);
                sport.setInvModuleList(invModules);
            }
        } catch(IllegalArgumentException colExcp) { }

        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("szn"));
            // Seasons text that fails to parse is caught with the missing-column case and leaves
            // the seasons unset.
            if (colData != null) { sport.setSeasonArray(new JSONArray(colData)); }
        } catch(IllegalArgumentException | JSONException colExcp) { }

        return sport;
    }


    public String getSportName(String sportId, String fallback) {
        // "uni" returns "Universal" without a query; sportId must be non-null since equals is
        // called on it.
        if (sportId.equals("uni")) { return "Universal"; }

        Sport sport = getSport(sportId);

        if (sport == null) { return fallback; }

        return sport.getName();
    }

    public String getSeasonName(String sportId, int seasonId, String fallback) {
        Sport sport = getSport(sportId);

        // A season id of 0 returns the fallback without scanning, as does a sport that is not
        // stored.
        if (sport == null || seasonId == 0) {
            return fallback;
        }

        List<SportSeason> seasons = sport.getSeasons();
        for (SportSeason szn : seasons) {
            if (szn.getId() == seasonId) {
                return szn.getName();
            }
        }

        return fallback;
    }

    public SportInvModule getInventoryModule(String sportId, String invModuleId, SportInvModule fallback) {
        // "uni" or an empty module id returns the fallback without a query; only active modules
        // are searched.
        if (sportId.equals("uni") || invModuleId.isEmpty()) { return fallback; }

        Sport sport = getSport(sportId);

        if (sport == null) { return fallback; }

        List<SportInvModule> invModules = sport.getActiveInvModuleList();

        if (invModules == null) { return fallback; }

        for (SportInvModule mod: invModules) {
            if (mod.getId().equals(invModuleId)) { return mod; }
        }

        return fallback;
    }

    public SportInvModule getInventoryModuleBySubType(String sportId, int moduleType, SportInvModule fallback) {
        // Returns the first active module in list order whose sub type equals moduleType.
        if (sportId.equals("uni")) { return fallback; }

        Sport sport = getSport(sportId);

        if (sport == null) { return fallback; }

        List<SportInvModule> invModules = sport.getActiveInvModuleList();

        if (invModules == null) { return fallback; }

        for (SportInvModule mod: invModules) {
            if (mod.getSubType() == moduleType) { return mod; }
        }

        return fallback;
    }

    public SportInvModule getDefaultInventoryModule(String cloudId, SportInvModule fallback) {
        // "uni" returns the fallback before any query, as does an unknown sport.
        if (cloudId.equals("uni")) { return fallback; }

        Sport sport = getSport(cloudId);

        if (sport == null) { return fallback; }

        List<SportInvModule> invModules = sport.getActiveInvModuleList();

        if (invModules == null || invModules.isEmpty()) { return fallback; }

        // Sorts the active modules with Util.ModuleComparator and returns the first one. An empty
        // list returns the fallback above.
        Collections.sort(invModules, new Util.ModuleComparator());

        return invModules.get(0);
    }
    //endregion


    //region SIZE_CHART_CRUD
    public SizeChart createSizeChart(SizeChart chart){

        try {

            // The new row is read back by its row id; an empty result gives null.
            ContentValues values = sizeChartToContentValue(chart);

            long insertId = database.insert("sizeCharts", null, values);

            Cursor cursor = database.query("sizeCharts", allSizeChartColumns, "_id = " + insertId, null, null, null, null);

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            chart = cursorToSizeChart(cursor);

            // make sure to close the cursor
            cursor.close();

            return chart;
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to create size chart in db.", ex);
        }

        return null;
    }

    public boolean updateSizeChart(SizeChart chart){
        // sizeChartToContentValue always writes sport and archived, so every update also resets
        // those two columns to the chart's current values.
        ContentValues values = sizeChartToContentValue(chart);

        int count = database.update("sizeCharts", values, "cloudId LIKE ?", new String[] { chart.getCloudId() });

        return (count > 0);
    }

    public void deleteSizeChart(String cloudId){
        database.delete("sizeCharts", "cloudId LIKE ?", new String[] { cloudId });
    }

    public SizeChart getSizeChart(String cloudID){
        return getSizeChart(cloudID, allSizeChartColumns);
    }

    public SizeChart getSizeChart(String cloudID, String[] columns){
        // A null or empty id returns null without querying.
        if (cloudID == null || cloudID.isEmpty()) { return null; }

        String[] cols = columns != null ? columns : allSizeChartColumns;

        try {
            Cursor cursor = database.query("sizeCharts", cols, "cloudId LIKE ?", new String[]{cloudID}, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                SizeChart chart = cursorToSizeChart(cursor);
                cursor.close();

                return chart;
            } else {
                cursor.close();
                return null;
            }
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to get size chart from db.", ex);
        }

        return null;
    }

    public List<SizeChart> getAllSizeCharts(String sportId){
        // Queries one sport without any hiding filter.
        return getAllSizeCharts(new String[] { sportId }, null, null);
    }

    public List<SizeChart> getAllSizeCharts(String[] sportIds, String hidingSportId){
        // Wraps the single hiding id into a one-element array for the filter below.
        return getAllSizeCharts(sportIds, new String[] { hidingSportId }, null);
    }

    /**
     * Loads charts for the given sports, then removes each one whose hideSportIds array contains
     * any of hidingSportIds; a chart hiding ["s2"] is removed when "s2" is one of the hiding ids.
     */
    public List<SizeChart> getAllSizeCharts(String[] sportIds, String[] hidingSportIds, String[] columns){
        List<SizeChart> charts = getAllSizeCharts(sportIds, columns);

        if (hidingSportIds != null) {
            String hidingSportId;
            // Walking backward lets remove(j) shift only entries already checked.
            for (int j = charts.size()-1; j >= 0; j--) {
                JSONArray hideArray = charts.get(j).getHiddenSportsArray(new JSONArray());
                boolean eliminate = false;
                for (int k = 0; k < hideArray.length(); k++) {
                    hidingSportId = hideArray.optString(k);
                    for ( String currId : hidingSportIds) {
                        if (hidingSportId.equals(currId)) {
                            eliminate = true;
                            break;
                        }
                    }

                    // One matching hidden id is enough; the inner loops stop as soon as the chart
                    // is marked.
                    if (eliminate) { break; }
                }

                if (eliminate) { charts.remove(j); }
            }
        }

        return charts;
    }

    /**
     * Builds one LIKE per sport ORed together; {"s1","uni"} gives "sport LIKE ?  OR sport LIKE ? "
     * with the ids bound in order, and a null array lists every chart, sorted by display name.
     */
    private List<SizeChart> getAllSizeCharts(String[] sportIds, String[] columns){
        String[] cols = columns;

        if (columns == null) {
            cols = allSizeChartColumns;
        } else {
            Log(0, "Running a projected query. Be carefull that it contains everything you need.");
        }


        List<SizeChart> charts = new ArrayList<>();

        StringBuilder where = null;
        String[] whereArgs = sportIds == null ? null : new String[sportIds.length];

        if (sportIds != null) {
            where = new StringBuilder();

            for (int j = 0; j < sportIds.length; j++) {

                where.append("sport");
                where.append(" LIKE ? ");

                if (j < sportIds.length - 1) {
                    where.append(" OR ");
                }

                whereArgs[j] = sportIds[j];
            }
        }

        try {
            Cursor cursor = database.query("sizeCharts", cols, where == null ? null : where.toString(), whereArgs, null, null, "displayName ASC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SizeChart chart = cursorToSizeChart(cursor);
                if (chart != null) {
                    charts.add(chart);
                }


                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to search db for all size charts.", ex);
        }

        return charts;
    }

    private ContentValues sizeChartToContentValue(SizeChart chart) {
        ContentValues values = new ContentValues();

        String tmpS;

        values.put("cloudId", chart.getCloudId());

        if (chart.has("displayName")) {
            tmpS = chart.getName();
            if (!tmpS.isEmpty()) { values.put("displayName", tmpS); }
        }

        // The chart's sport must be non-null; empty or "none" is stored as "uni", as categories
        // do.
        tmpS = chart.getSport();
        if (tmpS.isEmpty() || tmpS.equals("none")) { tmpS = "uni"; }
        values.put("sport", tmpS);

        JSONArray tmpJSA = chart.getSizeArray();
        if (tmpJSA != null) {  values.put("sizes", tmpJSA.toString()); }

        int tmpInt = chart.getSortOrder();
        // A sort order below 0 leaves the column out.
        if (tmpInt > -1) { values.put("sortOrder", tmpInt); }

        tmpJSA = chart.getHiddenSportsArray();
        if (tmpJSA != null) { values.put("hideSportIds", tmpJSA.toString()); }

        // Archived is always written as 1 or 0, never left out.
        if (chart.isArchived()) {
            values.put("archived", 1);
        } else {
            values.put("archived", 0);
        }

        return values;
    }

    /**
     * Column values are gathered first and then put into the chart's JSON under the keys "dbId",
     * "_cloudId", "displayName", "sportId", "sizes", "sortOrder", "hideSportIds" and "arch"; a
     * JSONException there stops the remaining puts.
     */
    private SizeChart cursorToSizeChart(Cursor cursor) {
        SizeChart chart = new SizeChart();

        // The row id is read with getColumnIndex rather than the throwing lookup used for the
        // other columns.
        int dbId = cursor.getInt(cursor.getColumnIndex("_id"));
        String colData, cloudID = null, tmpS = null, sportId = null;
        JSONArray sportsToHide = null, sizes = null;
        int sortOrder = -1;
        boolean archived = false;

        try {cloudID = cursor.getString(cursor.getColumnIndexOrThrow("cloudId"));} catch(IllegalArgumentException colExcp) { }
        try {tmpS = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));} catch(IllegalArgumentException colExcp) { }
        try {sportId = cursor.getString(cursor.getColumnIndexOrThrow("sport"));} catch(IllegalArgumentException colExcp) { }
        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("sizes"));
            if (colData != null) { sizes = new JSONArray(colData); }
        } catch(IllegalArgumentException | JSONException colExcp) { }
        try {sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sortOrder"));} catch(IllegalArgumentException colExcp) { }

        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("hideSportIds"));
            if (colData != null) { sportsToHide = new JSONArray(colData); }
        } catch(IllegalArgumentException | JSONException colExcp) { }

        try {
            // Any value above 0 counts as archived, whereas categories, sports and groups require
            // exactly 1.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("archived")) > 0) { archived = true; }
        } catch(IllegalArgumentException colExcp) { }

        try {
            chart.put("dbId", dbId);
            if (cloudID != null) { chart.put("_cloudId", cloudID); }
            if (tmpS != null) { chart.put("displayName", tmpS); }
            if (sportId != null) { chart.put("sportId", sportId); }
            if (sizes != null) { chart.put("sizes", sizes); }
            // A sort order of -1, whether defaulted or stored, is not put, so the chart keeps its
            // own default.
            if (sortOrder > -1) { chart.put("sortOrder", sortOrder); }
            if (sportsToHide != null) { chart.put("hideSportIds", sportsToHide); }
            chart.put("arch", archived);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return chart;
    }

    public String getSizeName(String id, String sizeId) {
        // Returns null for null ids or a closed database; otherwise scans the chart's sizes for
        // the first whose id equals sizeId and returns its name.
        if (id == null || sizeId == null) { return null; }

        if (!isOpen()) {
            return null;
        }

        SizeChart sChart = getSizeChart(id);

        if (sChart == null) { return null; }

        List<SizeChartSize> sizes = sChart.getSizeList();

        for (SizeChartSize size : sizes) {
           if (size.getId().equals(sizeId)) {
               return size.getName();
           }
        }

        return null;
    }
    //endregion


    //region GROUP_CRUD
    public Group createGroup(Group group){
        // Inserts without checking for an existing cloudId; a group without the "arch" key is
        // stored as not archived, and the argument is returned without a row id.
        ContentValues values = new ContentValues();

        values.put("cloudId", group.getCloudId());

        if (group.has("type")) { values.put("type", group.getType()); }
        if (group.has("name")) { values.put("name", group.getName()); }
        if (group.has("sportId")) { values.put("sportId", group.getSportId()); }

        if (group.has("arch")) {
            if (group.isArchived()) {
                values.put("arch", 1);
            } else {
                values.put("arch", 0);
            }
        } else {
            values.put("arch", 0);
        }

        database.insert("groups", null, values);

        return group;
    }

    public void deleteGroup(String cloudId){
        // Deletes every row whose cloudId matches under LIKE.
        database.delete("groups", "cloudId LIKE ?", new String[] { cloudId });
    }

    public Group getGroup(String cloudID){
        return getGroup(cloudID, allGroupColumns);
    }

    public Group getGroup(String cloudId, String[] columns){
        if (cloudId == null) {
            return null;
        }

        String[] cols = columns != null ? columns : allGroupColumns;

        try {
            Cursor cursor = database.query("groups", cols, "cloudId LIKE ?", new String[]{cloudId}, null, null, null);

            if (cursor.getCount() == 0) { cursor.close(); return null; }

            cursor.moveToFirst();
            Group group = cursorToGroup(cursor);
            cursor.close();

            return group;
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to get group from db.", ex);
        }

        return null;
    }

    public List<Group> getAllGroups(int type, String sportId){
        return getAllGroups(type, sportId, false, null);
    }

    /**
     * For example type 2 and sportId "s1" give "type = ? AND sportId LIKE ?"; the sport id is
     * bound without wildcards, so it must match the whole stored value, and archived groups are
     * dropped in Java unless includeArchived is true.
     */
    public List<Group> getAllGroups(int type, String sportId, boolean includeArchived, String[] columns){
        String[] cols = columns;

        if (columns == null) {
            cols = allGroupColumns;
        } else {
            Log(0, "Running a projected query. Be carefull that it contains everything you need.");
        }


        List<Group> groups = new ArrayList<>();

        String where = "";
        List<String> whereClauses = new ArrayList<>();
        // A type of zero or below means no type filter, and a null sport id means no sport filter.
        if (type > 0) {
            where += "type = ?";
            whereClauses.add(String.valueOf(type));
        }
        if (sportId != null) {
            where += where.isEmpty() ? "" : " AND ";
            where += "sportId LIKE ?";
            whereClauses.add(sportId);
        }

        where = where.isEmpty() ? null : where;

        String[] whereArgs = whereClauses.size() == 0 ? null : whereClauses.toArray(new String[whereClauses.size()]);

        try {
            // Rows are sorted by name ascending.
            Cursor cursor = database.query("groups", cols, where, whereArgs, null, null, "name ASC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Group group = cursorToGroup(cursor);

                if (includeArchived) {
                    groups.add(group);
                } else if (!group.isArchived()) {
                    groups.add(group);
                }

                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to search db for all groups.", ex);
        }

        return groups;
    }

    /**
     * No row id is read; only the listed columns are set, each skipped when absent from the
     * projection, and only 1 counts as archived.
     */
    private Group cursorToGroup(Cursor cursor) {
        Group group = new Group();

        try {group.setCloudId(cursor.getString(cursor.getColumnIndexOrThrow("cloudId")));} catch(IllegalArgumentException colExcp) { }
        try {group.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));} catch(IllegalArgumentException colExcp) { }
        try {group.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));} catch(IllegalArgumentException colExcp) { }
        try {group.setSportId(cursor.getString(cursor.getColumnIndexOrThrow("sportId")));} catch(IllegalArgumentException colExcp) { }
        try {group.setArchived(cursor.getInt(cursor.getColumnIndexOrThrow("arch")) == 1);} catch(IllegalArgumentException colExcp) { }

        return group;
    }

    public String getGroupName(String id, String fallback) {
        // An unknown or null id returns the fallback, since getGroup returns null for both.
        Group group = getGroup(id);

        if (group == null) { return fallback; }

        return group.getName();
    }
    //endregion


    //region SPECIAL_ITEM_CONFIG
    public void createSpecialItemConfig(SpecialItemConfig config){
        // Looks the config up by id and type and either inserts a new row or updates the found row
        // by its _id, so a pair already stored is rewritten rather than duplicated.
        ContentValues values = specialItemConfigToContentValue(config);

        SpecialItemConfig dbConfig = getSpecialItemConfig(config.getId(), config.getType());

        if (dbConfig == null) {
            database.insert("special_item_config", null, values);
        } else {
            database.update("special_item_config", values, "_id = ?", new String[]{ String.valueOf(dbConfig.getDbId()) });
        }
    }

    public List<SpecialItemConfig> getSpecialItemConfig(String type){
        return getSpecialItemConfig(type, allSpecialItemConfigColumns);
    }

    public List<SpecialItemConfig> getSpecialItemConfig(String type, String[] columns){
        // A null or empty type returns null rather than an empty list.
        if (type == null || type.isEmpty()) { return null; }

        String[] cols = columns != null ? columns : allSpecialItemConfigColumns;

        List<SpecialItemConfig> configs = new ArrayList<>();

        try {

            // Type is bound without wildcards, and results are sorted by name.
            Cursor cursor = database.query("special_item_config", cols, "type LIKE ?", new String[]{type}, null, null, "name ASC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SpecialItemConfig sp = cursorToSpecialItemConfig(cursor);
                configs.add(sp);

                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to search db for special item config.", ex);
        }

        return configs;
    }

    public SpecialItemConfig getSpecialItemConfig(String id, String type) {
        return getSpecialItemConfig(id, type, allSpecialItemConfigColumns);
    }

    /**
     * Each of id and type is optional; with both null there is no WHERE and the first row by name
     * is returned, and in any case only the first matching row is converted.
     */
    public SpecialItemConfig getSpecialItemConfig(String id, String type, String[] columns){
        SpecialItemConfig config = null;

        String[] cols = columns;

        if (columns == null) {
            cols = allSpecialItemConfigColumns;
        } else {
            Log(0, "Running a projected query. Be carefull that it contains everything you need.");
        }

        String where = "";
        List<String> whereClause = new ArrayList<>();

        if (id != null) {
            where += "idName LIKE ?";
            whereClause.add(String.valueOf(id));
        }
        if (type != null) {
            where += where.isEmpty() ? "" : " AND ";
            where += "type LIKE ?";
            whereClause.add(String.valueOf(type));
        }

        where = where.isEmpty() ? null : where;

        String[] whereArgs = whereClause.size() == 0 ? null : whereClause.toArray(new String[whereClause.size()]);

        try {

            Cursor cursor = database.query("special_item_config", cols, where, whereArgs, null, null, "name ASC");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                config = cursorToSpecialItemConfig(cursor);
            }

            // make sure to close the cursor
            cursor.close();
        }
        catch (SQLiteException | IllegalArgumentException ex){
            Log(4, "Unable to search db for special item config.", ex);
        }

        return config;
    }

    public void deleteSpecialItemConfig(SpecialItemConfig config){
        // getDbId is given -1 as its fallback, and a negative id deletes nothing.
        int dbId = config.getDbId(-1);

        if (dbId >= 0){
            System.out.println("SpecialItemConfig deleted with id: " + dbId);
            database.delete("special_item_config", "_id"
                    + " = " + dbId, null);
        }
    }

    private ContentValues specialItemConfigToContentValue(SpecialItemConfig config) {
        ContentValues values = new ContentValues();

        // idName is always written; name and type only when present and non-empty, so an update
        // keeps stored values for blank ones.
        values.put("idName", config.getId());

        String tmpS;
        if (config.has("name")) {
            tmpS = config.getName();
            if (!tmpS.isEmpty()) { values.put("name", tmpS); }
        }

        if (config.has("type")) {
            tmpS = config.getType();
            if (!tmpS.isEmpty()) { values.put("type", tmpS); }
        }

        JSONArray tmpJSA = config.getModelArray();
        if (tmpJSA != null) {  values.put("models", tmpJSA.toString()); }

        return values;
    }

    /**
     * Values are gathered first and then put into the config's JSON under "dbId", "id", "name",
     * "type" and "models"; a JSONException there stops the remaining puts.
     */
    private SpecialItemConfig cursorToSpecialItemConfig(Cursor cursor) {
        SpecialItemConfig config = new SpecialItemConfig();
        int dbId = 0;
        String colData, id = null, name = null, type = null;
        JSONArray models = null;

        try {dbId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));} catch(IllegalArgumentException colExcp) { }
        try {id = cursor.getString(cursor.getColumnIndexOrThrow("idName"));} catch(IllegalArgumentException colExcp) { }
        try {name = cursor.getString(cursor.getColumnIndexOrThrow("name"));} catch(IllegalArgumentException colExcp) { }
        try {type = cursor.getString(cursor.getColumnIndexOrThrow("type"));} catch(IllegalArgumentException colExcp) { }

        try {
            colData = cursor.getString(cursor.getColumnIndexOrThrow("models"));
            if (colData != null) { models = new JSONArray(colData); }
        } catch(IllegalArgumentException | JSONException colExcp) { }


        try {
            if (dbId > -1) { config.put("dbId", dbId); }
            if (id != null) { config.put("id", id); }
            if (name != null) { config.put("name", name); }
            if (type != null) { config.put("type", type); }
            if (models != null) { config.put("models", models); }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return config;
    }
    //endregion


    //region UTIL
    private String prepMultiValue(String[] multi) {
        // Wraps each element in parentheses and joins them with commas, so {"a","b"} becomes
        // "(a),(b)"; null or empty input returns null so callers can skip the column, and elements
        // must not contain commas or parentheses since retrieveMultiValue strips every parenthesis
        // and splits on commas.
        if (multi != null && multi.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String s : multi) {
                if (sb.length() > 0) { sb.append(","); }
                sb.append("(");
                sb.append(s);
                sb.append(")");
            }
            return sb.toString();
        }

        return null;
    }

    /**
     * Reverses prepMultiValue: "(a),(b)" becomes "a,b" and then {"a","b"}; null or empty input
     * returns null, and trailing empty strings are dropped by split.
     */
    private String[] retrieveMultiValue(String multiStr) {
        try {
            if (multiStr != null && !multiStr.isEmpty()) {
                String tmpS = multiStr.replace("(", "").replace(")", "");
                return tmpS.split(",");
            }
        }
        catch (Exception e) {}

        return null;
    }
    //endregion

    private void Log(String message) {
        // Messages logged without a type use type 1.
        Log(1, message);
    }

    private void Log(int type, String message) {
        Log(type, message, null);
    }

    private void Log(int type, String message, Exception ex) {
        // Forwards to Debug.Log with the stored context and the class tag; the exception may be
        // null.
        Debug.Log(mContext, type, className, message, ex);
    }

    // Empty section markers
    private void GROUP_CRUD() {}

    private void ITEMS_CRUD() {}

    private void ITEM_CATEGORY_CRUD() {}

    private void ORDER_CRUD() {}

    private void SIZE_CHART_CRUD() {}

    private void SPORT_CRUD() {}

    private void USER_CRUD() {}

    public void SPECIAL_ITEM_CONFIG() {}

    public void UTIL() {}
}
