/*
 * Builds the SQLite schema for the local database Nova.db from DbContract's names and hands out
 * one shared helper per process. The first time the database is opened, all eight tables are
 * created. Any version change, up or down, drops all eight tables and recreates them empty, so
 * local rows do not survive a schema change. Callers that already hold an open SQLiteDatabase can
 * also create one known table, drop a table by name, or drop all eight without recreating them.
 */
package com.telmevio.maroonnova.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file. A higher
     * value calls onUpgrade and a lower one calls onDowngrade, and both wipe every table. This
     * number must change whenever a CREATE string below changes. Otherwise, existing installs keep
     * their old tables, because CREATE TABLE IF NOT EXISTS never alters a table that already
     * exists.
     */
    private static final int DATABASE_VERSION = 14;
    /**
     * The file name SQLiteOpenHelper opens in the app's database directory; a different name would
     * start from an empty database.
     */
    private static final String DATABASE_NAME = "Nova.db";

    /**
     * _ID as INTEGER PRIMARY KEY makes it an alias of SQLite's rowid, so an insert that omits it
     * gets the next id automatically. The order of columns here sets the table's column positions
     * and does not follow the order of the constants in DbContract. IF NOT EXISTS lets createTable
     * rerun this statement on an existing table without error.
     */
    private static final String SQL_CREATE_USER_ENTRIES =
        "CREATE TABLE IF NOT EXISTS " + DbContract.UserEntry.TABLE_NAME + " (" +
            DbContract.UserEntry._ID + " INTEGER PRIMARY KEY," +
            DbContract.UserEntry.COLUMN_CLOUD_ID + " TEXT," +
            DbContract.UserEntry.COLUMN_STATUS + " INT," +
            DbContract.UserEntry.COLUMN_TYPE + " INT," +
            DbContract.UserEntry.COLUMN_USERNAME + " TEXT," +
            DbContract.UserEntry.COLUMN_EMAIL + " TEXT," +
            DbContract.UserEntry.COLUMN_BARCODE + " TEXT," +
            DbContract.UserEntry.COLUMN_GROUPS + " TEXT," +
            DbContract.UserEntry.COLUMN_SPORTS + " TEXT," +
            DbContract.UserEntry.COLUMN_FIRST_NAME + " TEXT," +
            DbContract.UserEntry.COLUMN_LAST_NAME + " TEXT," +
            DbContract.UserEntry.COLUMN_CLASS_YEAR + " TEXT," +
            DbContract.UserEntry.COLUMN_JERSEY_NUM + " TEXT," +
            DbContract.UserEntry.COLUMN_IMAGE_NAME + " TEXT," +
            DbContract.UserEntry.COLUMN_IMAGE_DATE + " TEXT," +
            DbContract.UserEntry.COLUMN_SIZE_CHART + " TEXT," +
            DbContract.UserEntry.COLUMN_META + " TEXT," +
            DbContract.UserEntry.COLUMN_PRIMARY_INV + " TEXT," +
            DbContract.UserEntry.COLUMN_STAGED_INV + " TEXT," +
            DbContract.UserEntry.COLUMN_LOST_INV + " TEXT," +
            DbContract.UserEntry.COLUMN_CREATED_DATE + " TEXT," +
            DbContract.UserEntry.COLUMN_CREATED_BY + " TEXT," +
            DbContract.UserEntry.COLUMN_MODIFIED_DATE + " TEXT," +
            DbContract.UserEntry.COLUMN_MODIFIED_BY + " TEXT)";

    /**
     * IF EXISTS makes the drop succeed even when the table is absent, so the drop sequences below
     * never fail partway on a missing table.
     */
    private static final String SQL_DELETE_USER_ENTRIES =
        "DROP TABLE IF EXISTS " + DbContract.UserEntry.TABLE_NAME;

    /**
     * Columns declared INT get integer affinity in SQLite, so numeric values written to cost,
     * location, the quantities and the flag are stored as integers. Columns declared TEXT keep
     * whatever string the writer supplies.
     */
    private static final String SQL_CREATE_ITEM_ENTRIES =
        "CREATE TABLE IF NOT EXISTS " + DbContract.ItemEntry.TABLE_NAME + " (" +
            DbContract.ItemEntry._ID + " INTEGER PRIMARY KEY," +
            DbContract.ItemEntry.COLUMN_CLOUD_ID + " TEXT," +
            DbContract.ItemEntry.COLUMN_MODEL + " TEXT," +
            DbContract.ItemEntry.COLUMN_DISPLAY_MODEL  + " TEXT," +
            DbContract.ItemEntry.COLUMN_NAME + " TEXT," +
            DbContract.ItemEntry.COLUMN_DISPLAY_NAME + " TEXT," +
            DbContract.ItemEntry.COLUMN_TYPE + " INT," +
            DbContract.ItemEntry.COLUMN_SUB_TYPE + " INT," +
            DbContract.ItemEntry.COLUMN_STATUS + " INT," +
            DbContract.ItemEntry.COLUMN_SPORT_ID + " TEXT," +
            DbContract.ItemEntry.COLUMN_CATEGORY + " TEXT," +
            DbContract.ItemEntry.COLUMN_IMAGE_NAME + " TEXT," +
            DbContract.ItemEntry.COLUMN_IMAGE_DATE + " TEXT," +
            DbContract.ItemEntry.COLUMN_UNIT + " TEXT," +
            DbContract.ItemEntry.COLUMN_COST + " INT," +
            DbContract.ItemEntry.COLUMN_MANUFACTURER + " TEXT," +
            DbContract.ItemEntry.COLUMN_COLOR + " TEXT," +
            DbContract.ItemEntry.COLUMN_UPC + " TEXT," +
            DbContract.ItemEntry.COLUMN_BARCODES + " TEXT," +
            DbContract.ItemEntry.COLUMN_SIZE_CHART_ID + " TEXT," +
            DbContract.ItemEntry.COLUMN_SIZES + " TEXT," +
            DbContract.ItemEntry.COLUMN_SUB_ITEMS + " TEXT," +
            DbContract.ItemEntry.COLUMN_SUB_DATA + " TEXT," +
            DbContract.ItemEntry.COLUMN_ISSUED_TO + " TEXT," +
            DbContract.ItemEntry.COLUMN_LOCATION + " INT," +
            DbContract.ItemEntry.COLUMN_MAIN_QTY + " INT," +
            DbContract.ItemEntry.COLUMN_RECYCLE_QTY + " INT," +
            DbContract.ItemEntry.COLUMN_ALERT_QTY + " INT," +
            DbContract.ItemEntry.COLUMN_CROWD_SOURCED + " INT," +
            DbContract.ItemEntry.COLUMN_COMMENTS + " TEXT," +
            DbContract.ItemEntry.COLUMN_META + " TEXT," +
            DbContract.ItemEntry.COLUMN_CREATED_DATE + " TEXT," +
            DbContract.ItemEntry.COLUMN_CREATED_BY + " TEXT," +
            DbContract.ItemEntry.COLUMN_MODIFIED_DATE + " TEXT," +
            DbContract.ItemEntry.COLUMN_MODIFIED_BY + " TEXT)";

    private static final String SQL_DELETE_ITEM_ENTRIES =
        "DROP TABLE IF EXISTS " + DbContract.ItemEntry.TABLE_NAME;


    /**
     * Orders keep tax, ship and embell as INT; items and sports are plain TEXT columns.
     */
    private static final String SQL_CREATE_ORDER_ENTRIES =
        "CREATE TABLE IF NOT EXISTS " + DbContract.OrderEntry.TABLE_NAME + " (" +
            DbContract.OrderEntry._ID + " INTEGER PRIMARY KEY," +
            DbContract.OrderEntry.COLUMN_CLOUD_ID + " TEXT," +
            DbContract.OrderEntry.COLUMN_STATUS + " INT," +
            DbContract.OrderEntry.COLUMN_SPORTS + " TEXT," +
            DbContract.OrderEntry.COLUMN_BUDGET_ID + " TEXT," +
            DbContract.OrderEntry.COLUMN_PO_ID + " TEXT," +
            DbContract.OrderEntry.COLUMN_PO_NAME + " TEXT," +
            DbContract.OrderEntry.COLUMN_VENDOR + " TEXT," +
            DbContract.OrderEntry.COLUMN_DISPLAY_NAME + " TEXT," +
            DbContract.OrderEntry.COLUMN_ORDER_NUM  + " TEXT," +
            DbContract.OrderEntry.COLUMN_PO_NUM + " TEXT," +
            DbContract.OrderEntry.COLUMN_COMMENTS + " TEXT," +
            DbContract.OrderEntry.COLUMN_ITEMS + " TEXT," +
            DbContract.OrderEntry.COLUMN_TAX + " INT," +
            DbContract.OrderEntry.COLUMN_SHIP + " INT," +
            DbContract.OrderEntry.COLUMN_EMBELL + " INT," +
            DbContract.OrderEntry.COLUMN_CREATED_DATE + " TEXT," +
            DbContract.OrderEntry.COLUMN_CREATED_BY + " TEXT," +
            DbContract.OrderEntry.COLUMN_MODIFIED_DATE + " TEXT," +
            DbContract.OrderEntry.COLUMN_MODIFIED_BY + " TEXT)";

    private static final String SQL_DELETE_ORDER_ENTRIES =
        "DROP TABLE IF EXISTS " + DbContract.OrderEntry.TABLE_NAME;

    /**
     * Categories keep special as TEXT and the archive flag arch as INT.
     */
    private static final String SQL_CREATE_ITEM_CATEGORY_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + DbContract.ItemCategoryEntry.TABLE_NAME + " (" +
                    DbContract.ItemCategoryEntry._ID + " INTEGER PRIMARY KEY," +
                    DbContract.ItemCategoryEntry.COLUMN_CLOUD_ID + " TEXT," +
                    DbContract.ItemCategoryEntry.COLUMN_DISPLAY_NAME + " TEXT," +
                    DbContract.ItemCategoryEntry.COLUMN_SPORT + " TEXT," +
                    DbContract.ItemCategoryEntry.COLUMN_SPECIAL + " TEXT," +
                    DbContract.ItemCategoryEntry.COLUMN_ARCHIVE + " INT," +
                    DbContract.ItemCategoryEntry.COLUMN_CREATED_DATE + " TEXT," +
                    DbContract.ItemCategoryEntry.COLUMN_CREATED_BY + " TEXT," +
                    DbContract.ItemCategoryEntry.COLUMN_MODIFIED_DATE + " TEXT," +
                    DbContract.ItemCategoryEntry.COLUMN_MODIFIED_BY + " TEXT)";

    private static final String SQL_DELETE_ITEM_CATEGORY_ENTRIES =
            "DROP TABLE IF EXISTS " + DbContract.ItemCategoryEntry.TABLE_NAME;


    /**
     * Sports keep arch and isDefault as INT columns, and invModules and szn as TEXT.
     */
    private static final String SQL_CREATE_SPORT_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + DbContract.SportEntry.TABLE_NAME + " (" +
                    DbContract.SportEntry._ID + " INTEGER PRIMARY KEY," +
                    DbContract.SportEntry.COLUMN_CLOUD_ID + " TEXT," +
                    DbContract.SportEntry.COLUMN_DISPLAY_NAME + " TEXT," +
                    DbContract.SportEntry.COLUMN_ARCHIVE + " INT," +
                    DbContract.SportEntry.COLUMN_DEFAULT + " INT," +
                    DbContract.SportEntry.COLUMN_INV_MODULES + " TEXT," +
                    DbContract.SportEntry.COLUMN_SEASONS + " TEXT," +
                    DbContract.SportEntry.COLUMN_CREATED_DATE + " TEXT," +
                    DbContract.SportEntry.COLUMN_CREATED_BY + " TEXT," +
                    DbContract.SportEntry.COLUMN_MODIFIED_DATE + " TEXT," +
                    DbContract.SportEntry.COLUMN_MODIFIED_BY + " TEXT)";

    private static final String SQL_DELETE_SPORT_ENTRIES =
            "DROP TABLE IF EXISTS " + DbContract.SportEntry.TABLE_NAME;

    /**
     * sortOrder and archived are INT, so ORDER BY on sortOrder compares numbers rather than
     * strings.
     */
    private static final String SQL_CREATE_SIZE_CHART_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + DbContract.SizeChartEntry.TABLE_NAME + " (" +
                    DbContract.SizeChartEntry._ID + " INTEGER PRIMARY KEY," +
                    DbContract.SizeChartEntry.COLUMN_CLOUD_ID + " TEXT," +
                    DbContract.SizeChartEntry.COLUMN_DISPLAY_NAME + " TEXT," +
                    DbContract.SizeChartEntry.COLUMN_SPORT + " TEXT," +
                    DbContract.SizeChartEntry.COLUMN_SIZES + " TEXT," +
                    DbContract.SizeChartEntry.COLUMN_SORT_ORDER + " INT," +
                    DbContract.SizeChartEntry.COLUMN_HIDDEN_SPORTS + " TEXT," +
                    DbContract.SizeChartEntry.COLUMN_ARCHIVED + " INT," +
                    DbContract.SizeChartEntry.COLUMN_CREATED_DATE + " TEXT," +
                    DbContract.SizeChartEntry.COLUMN_CREATED_BY + " TEXT," +
                    DbContract.SizeChartEntry.COLUMN_MODIFIED_DATE + " TEXT," +
                    DbContract.SizeChartEntry.COLUMN_MODIFIED_BY + " TEXT)";

    private static final String SQL_DELETE_SIZE_CHART_ENTRIES =
            "DROP TABLE IF EXISTS " + DbContract.SizeChartEntry.TABLE_NAME;

    /**
     * The groups table stores its display name in the column name, as defined by
     * GroupEntry.COLUMN_DISPLAY_NAME.
     */
    private static final String SQL_CREATE_GROUP_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + DbContract.GroupEntry.TABLE_NAME + " (" +
                    DbContract.GroupEntry._ID + " INTEGER PRIMARY KEY," +
                    DbContract.GroupEntry.COLUMN_CLOUD_ID + " TEXT," +
                    DbContract.GroupEntry.COLUMN_TYPE + " INT," +
                    DbContract.GroupEntry.COLUMN_DISPLAY_NAME + " TEXT," +
                    DbContract.GroupEntry.COLUMN_SPORT_ID + " TEXT," +
                    DbContract.GroupEntry.COLUMN_ARCHIVED + " INT," +
                    DbContract.GroupEntry.COLUMN_CREATED_DATE + " TEXT," +
                    DbContract.GroupEntry.COLUMN_CREATED_BY + " TEXT," +
                    DbContract.GroupEntry.COLUMN_MODIFIED_DATE + " TEXT," +
                    DbContract.GroupEntry.COLUMN_MODIFIED_BY + " TEXT)";

    private static final String SQL_DELETE_GROUP_ENTRIES =
            "DROP TABLE IF EXISTS " + DbContract.GroupEntry.TABLE_NAME;

    /**
     * Unlike the other tables, this one has no cloudId and no audit columns, and its type column
     * is TEXT.
     */
    private static final String SQL_CREATE_SPECIAL_ITEM_CONFIG_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + DbContract.SpecialItemConfigEntry.TABLE_NAME + " (" +
                    DbContract.SpecialItemConfigEntry._ID + " INTEGER PRIMARY KEY," +
                    DbContract.SpecialItemConfigEntry.COLUMN_ID + " TEXT," +
                    DbContract.SpecialItemConfigEntry.COLUMN_DISPLAY_NAME + " TEXT," +
                    DbContract.SpecialItemConfigEntry.COLUMN_TYPE + " TEXT," +
                    DbContract.SpecialItemConfigEntry.COLUMN_MODELS + " TEXT)";

    private static final String SQL_DELETE_SPECIAL_ITEM_CONFIG_ENTRIES =
            "DROP TABLE IF EXISTS " + DbContract.SpecialItemConfigEntry.TABLE_NAME;


    /**
     * Shared helper, created on the first getInstance call and reused for the rest of the process.
     */
    private static DbHelper sInstance;

    /**
     * Synchronized so two threads cannot both see null and build two helpers over the same file.
     * The application context is stored instead of the caller's context, so the long-lived
     * singleton does not hold an Activity. The context argument is ignored after the first call,
     * and a null context on the first call throws NullPointerException.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Private so instances come only from getInstance. A null cursor factory means the default one
     * is used. SQLiteOpenHelper does not open the file here; it opens it, and runs onCreate,
     * onUpgrade or onDowngrade as needed, on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file has no stored version yet. No table references another, so the
     * order of these statements does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_USER_ENTRIES);
        db.execSQL(SQL_CREATE_ITEM_ENTRIES);
        db.execSQL(SQL_CREATE_ORDER_ENTRIES);
        db.execSQL(SQL_CREATE_ITEM_CATEGORY_ENTRIES);
        db.execSQL(SQL_CREATE_SPORT_ENTRIES);
        db.execSQL(SQL_CREATE_SIZE_CHART_ENTRIES);
        db.execSQL(SQL_CREATE_GROUP_ENTRIES);
        db.execSQL(SQL_CREATE_SPECIAL_ITEM_CONFIG_ENTRIES);
    }

    /**
     * Every local row is lost on any version change. oldVersion and newVersion are not read, so an
     * upgrade from 13 to 14 and an upgrade from 10 to 14 both give the same empty schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop every table and recreate them empty
        db.execSQL(SQL_DELETE_USER_ENTRIES);
        db.execSQL(SQL_DELETE_ITEM_ENTRIES);
        db.execSQL(SQL_DELETE_ORDER_ENTRIES);
        db.execSQL(SQL_DELETE_ITEM_CATEGORY_ENTRIES);
        db.execSQL(SQL_DELETE_SPORT_ENTRIES);
        db.execSQL(SQL_DELETE_SIZE_CHART_ENTRIES);
        db.execSQL(SQL_DELETE_GROUP_ENTRIES);
        db.execSQL(SQL_DELETE_SPECIAL_ITEM_CONFIG_ENTRIES);
        // Recreates all eight tables after the drops, so the database is usable again when the
        // helper finishes opening it.
        onCreate(db);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. Routing it to onUpgrade makes opening the
     * database with a lower DATABASE_VERSION wipe and rebuild the tables instead of failing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Matches tableName exactly, case-sensitive, against the eight DbContract table names. An
     * unknown name does nothing and reports nothing, and a null name throws NullPointerException.
     * An existing table is left unchanged, so calling dropTable and then this method is how one
     * table is reset to empty.
     */
    public void createTable(SQLiteDatabase db, String tableName) {
        if (tableName.equals(DbContract.UserEntry.TABLE_NAME)) {
            db.execSQL(SQL_CREATE_USER_ENTRIES);
        }
        else if (tableName.equals(DbContract.ItemEntry.TABLE_NAME)) {
            db.execSQL(SQL_CREATE_ITEM_ENTRIES);
        }
        else if (tableName.equals(DbContract.OrderEntry.TABLE_NAME)) {
            db.execSQL(SQL_CREATE_ORDER_ENTRIES);
        }
        else if (tableName.equals(DbContract.ItemCategoryEntry.TABLE_NAME)) {
            db.execSQL(SQL_CREATE_ITEM_CATEGORY_ENTRIES);
        }
        else if (tableName.equals(DbContract.SportEntry.TABLE_NAME)) {
            db.execSQL(SQL_CREATE_SPORT_ENTRIES);
        }
        else if (tableName.equals(DbContract.SizeChartEntry.TABLE_NAME)) {
            db.execSQL(SQL_CREATE_SIZE_CHART_ENTRIES);
        }
        else if (tableName.equals(DbContract.GroupEntry.TABLE_NAME)) {
            db.execSQL(SQL_CREATE_GROUP_ENTRIES);
        }
        else if (tableName.equals(DbContract.SpecialItemConfigEntry.TABLE_NAME)) {
            db.execSQL(SQL_CREATE_SPECIAL_ITEM_CONFIG_ENTRIES);
        }
    }

    /**
     * Unlike createTable, this is not limited to the eight known names; it drops whatever table is
     * named. A table that does not exist raises no error.
     */
    public void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * Unlike onUpgrade, this drops all eight tables without recreating them. The stored version is
     * unchanged, so onCreate will not run again on its own on the next open. The caller must call
     * onCreate or createTable before these tables are queried again, or those queries fail with no
     * such table.
     */
    public void dropAll(SQLiteDatabase db) {
        db.execSQL(SQL_DELETE_USER_ENTRIES);
        db.execSQL(SQL_DELETE_ITEM_ENTRIES);
        db.execSQL(SQL_DELETE_ORDER_ENTRIES);
        db.execSQL(SQL_DELETE_ITEM_CATEGORY_ENTRIES);
        db.execSQL(SQL_DELETE_SPORT_ENTRIES);
        db.execSQL(SQL_DELETE_SIZE_CHART_ENTRIES);
        db.execSQL(SQL_DELETE_GROUP_ENTRIES);
        db.execSQL(SQL_DELETE_SPECIAL_ITEM_CONFIG_ENTRIES);
    }
}
