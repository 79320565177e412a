/*
 * Defines the table and column names of the app's local SQLite database as string constants, with
 * one nested class per table. DbHelper's CREATE and DROP statements and any query code use these
 * constants, so they all refer to the same literals. Each nested class implements BaseColumns,
 * which adds the _ID constant that DbHelper declares as each table's INTEGER PRIMARY KEY. The
 * classes hold no state and no logic; column types and column order live only in DbHelper's SQL
 * strings.
 */
package com.telmevio.maroonnova.database;

import android.provider.BaseColumns;

/**
 * The class is final with a private constructor, so it only serves its static constants. Changing
 * a value here changes the SQL that DbHelper builds. An existing database keeps its old columns
 * until DbHelper's version number changes and its tables are dropped and recreated.
 */
public final class DbContract {

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private DbContract() {}

    /* Inner class that defines the table contents */
    public static class UserEntry implements BaseColumns {
        /**
         * Column names for the users table. Constants are scoped per table, so a literal such as
         * cloudId or createdDate can repeat across tables without clashing. DbHelper declares
         * status and type as INT and every other user column as TEXT.
         */
        public static final String TABLE_NAME = "users";
        public static final String COLUMN_CLOUD_ID = "cloudId";
        public static final String COLUMN_USERNAME = "username";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_BARCODE = "barcode";
        public static final String COLUMN_FIRST_NAME = "firstName";
        public static final String COLUMN_LAST_NAME = "lastName";
        public static final String COLUMN_GROUPS = "groups";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_SPORTS = "sports";
        public static final String COLUMN_CLASS_YEAR = "classYear";
        public static final String COLUMN_JERSEY_NUM = "jerseyNum";
        public static final String COLUMN_IMAGE_NAME = "imageName";
        public static final String COLUMN_IMAGE_DATE = "imageDate";
        public static final String COLUMN_SIZE_CHART = "sizeChart";
        /**
         * The constant name and the stored column name differ here: COLUMN_PRIMARY_INV maps to the
         * column inventory, and COLUMN_STAGED_INV and COLUMN_LOST_INV map to staged and lost. Raw
         * SQL must use these stored values.
         */
        public static final String COLUMN_PRIMARY_INV = "inventory";
        public static final String COLUMN_STAGED_INV = "staged";
        public static final String COLUMN_LOST_INV = "lost";
        public static final String COLUMN_META = "meta";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_CREATED_DATE = "createdDate";
        public static final String COLUMN_CREATED_BY = "createdBy";
        public static final String COLUMN_MODIFIED_DATE = "modifiedDate";
        public static final String COLUMN_MODIFIED_BY = "modifiedBy";
    }

    /* Inner class that defines the table contents */
    public static class OrderEntry implements BaseColumns {
        /**
         * Column names for the orders table. DbHelper makes status, tax, ship and embell INT
         * columns and the rest TEXT, so items is held as one string per row.
         */
        public static final String TABLE_NAME = "orders";
        public static final String COLUMN_CLOUD_ID = "cloudId";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_SPORTS = "sports";
        public static final String COLUMN_PO_ID = "poId";
        public static final String COLUMN_BUDGET_ID = "budgetId";
        public static final String COLUMN_PO_NAME = "poName";
        public static final String COLUMN_VENDOR = "vendor";
        public static final String COLUMN_TAX = "tax";
        public static final String COLUMN_SHIP = "ship";
        public static final String COLUMN_EMBELL = "embell";
        public static final String COLUMN_COMMENTS = "comments";
        public static final String COLUMN_ITEMS = "items";
        public static final String COLUMN_DISPLAY_NAME = "displayName";
        public static final String COLUMN_ORDER_NUM = "orderNum";
        public static final String COLUMN_PO_NUM = "poNum";
        public static final String COLUMN_CREATED_DATE = "createdDate";
        public static final String COLUMN_CREATED_BY = "createdBy";
        public static final String COLUMN_MODIFIED_DATE = "modifiedDate";
        public static final String COLUMN_MODIFIED_BY = "modifiedBy";
    }

    /* Inner class that defines the table contents */
    public static class ItemEntry implements BaseColumns {
        /**
         * Column names for the items table, the widest table. In DbHelper, type, subType, status,
         * cost, location, the three quantity columns and isCrdSrc are INT; every other column is
         * TEXT.
         */
        public static final String TABLE_NAME = "items";
        public static final String COLUMN_CLOUD_ID = "cloudId";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_MODEL = "model";
        /**
         * COLUMN_DISPLAY_NAME is dispName here, displayName in the order, category, sport and size
         * chart tables, and name in the group and special item config tables. Each table's own
         * constant must be used rather than a shared literal.
         */
        public static final String COLUMN_DISPLAY_NAME = "dispName";
        public static final String COLUMN_DISPLAY_MODEL = "dispModel";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_SUB_ITEMS = "subItems";
        public static final String COLUMN_SUB_TYPE = "subType";
        public static final String COLUMN_SUB_DATA = "subData";
        public static final String COLUMN_META = "meta";
        public static final String COLUMN_CATEGORY = "category";
        public static final String COLUMN_UNIT = "unit";
        public static final String COLUMN_COST = "cost";
        public static final String COLUMN_SPORT_ID = "sportId";
        public static final String COLUMN_MANUFACTURER = "manufacturer";
        public static final String COLUMN_COLOR = "color";
        public static final String COLUMN_UPC = "upc";
        public static final String COLUMN_BARCODES = "barcodes";
        public static final String COLUMN_SIZE_CHART_ID = "sizeChartId";
        public static final String COLUMN_SIZES = "sizes";
        public static final String COLUMN_IMAGE_NAME = "imageName";
        public static final String COLUMN_IMAGE_DATE = "imageDate";
        public static final String COLUMN_ISSUED_TO = "issuedTo";
        public static final String COLUMN_LOCATION = "location";
        public static final String COLUMN_MAIN_QTY = "qty";
        public static final String COLUMN_RECYCLE_QTY = "rcyQty";
        public static final String COLUMN_ALERT_QTY = "alrQty";
        public static final String COLUMN_COMMENTS = "comments";
        /**
         * DbHelper declares this column INT; SQLite has no boolean type, so a flag like this is
         * kept as an integer.
         */
        public static final String COLUMN_CROWD_SOURCED = "isCrdSrc";
        public static final String COLUMN_CREATED_DATE = "createdDate";
        public static final String COLUMN_CREATED_BY = "createdBy";
        public static final String COLUMN_MODIFIED_DATE = "modifiedDate";
        public static final String COLUMN_MODIFIED_BY = "modifiedBy";
    }

    /* Inner class that defines the table contents */
    public static class ItemCategoryEntry implements BaseColumns {
        /**
         * Column names for the item categories table; arch is an INT column and special is TEXT.
         */
        public static final String TABLE_NAME = "itemCategories";
        public static final String COLUMN_CLOUD_ID = "cloudId";
        public static final String COLUMN_DISPLAY_NAME = "displayName";
        public static final String COLUMN_SPORT = "sport";
        public static final String COLUMN_SPECIAL = "special";
        /**
         * ItemCategoryEntry and SportEntry name this COLUMN_ARCHIVE with value arch, and
         * GroupEntry's COLUMN_ARCHIVED also holds arch. SizeChartEntry's COLUMN_ARCHIVED holds
         * archived. Code shared across tables cannot assume one constant name or one column name.
         */
        public static final String COLUMN_ARCHIVE = "arch";
        public static final String COLUMN_CREATED_DATE = "createdDate";
        public static final String COLUMN_CREATED_BY = "createdBy";
        public static final String COLUMN_MODIFIED_DATE = "modifiedDate";
        public static final String COLUMN_MODIFIED_BY = "modifiedBy";
    }

    /* Inner class that defines the table contents */
    public static class SportEntry implements BaseColumns {
        /**
         * Column names for the sports table; arch and isDefault are INT columns, while invModules
         * and szn are TEXT.
         */
        public static final String TABLE_NAME = "sports";
        public static final String COLUMN_CLOUD_ID = "cloudId";
        public static final String COLUMN_DISPLAY_NAME = "displayName";
        public static final String COLUMN_ARCHIVE = "arch";
        public static final String COLUMN_DEFAULT = "isDefault";
        public static final String COLUMN_INV_MODULES = "invModules";
        public static final String COLUMN_SEASONS = "szn";
        public static final String COLUMN_CREATED_DATE = "createdDate";
        public static final String COLUMN_CREATED_BY = "createdBy";
        public static final String COLUMN_MODIFIED_DATE = "modifiedDate";
        public static final String COLUMN_MODIFIED_BY = "modifiedBy";
    }

    /* Inner class that defines the table contents */
    public static class SizeChartEntry implements BaseColumns {
        /**
         * Column names for the size charts table; sortOrder and archived are INT, while sizes and
         * hideSportIds are TEXT.
         */
        public static final String TABLE_NAME = "sizeCharts";
        public static final String COLUMN_CLOUD_ID = "cloudId";
        public static final String COLUMN_DISPLAY_NAME = "displayName";
        public static final String COLUMN_SPORT = "sport";
        public static final String COLUMN_SIZES = "sizes";
        public static final String COLUMN_SORT_ORDER = "sortOrder";
        public static final String COLUMN_HIDDEN_SPORTS = "hideSportIds";
        public static final String COLUMN_ARCHIVED = "archived";
        public static final String COLUMN_CREATED_DATE = "createdDate";
        public static final String COLUMN_CREATED_BY = "createdBy";
        public static final String COLUMN_MODIFIED_DATE = "modifiedDate";
        public static final String COLUMN_MODIFIED_BY = "modifiedBy";
    }

    /* Inner class that defines the table contents */
    public static class GroupEntry implements BaseColumns {
        public static final String TABLE_NAME = "groups";
        public static final String COLUMN_CLOUD_ID = "cloudId";
        public static final String COLUMN_DISPLAY_NAME = "name";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_SPORT_ID = "sportId";
        public static final String COLUMN_ARCHIVED = "arch";
        public static final String COLUMN_CREATED_DATE = "createdDate";
        public static final String COLUMN_CREATED_BY = "createdBy";
        public static final String COLUMN_MODIFIED_DATE = "modifiedDate";
        public static final String COLUMN_MODIFIED_BY = "modifiedBy";
    }

    /* Inner class that defines the table contents */
    public static class SpecialItemConfigEntry implements BaseColumns {
        /**
         * Column names for special_item_config, the only table without cloudId or created and
         * modified columns. COLUMN_ID is the text column idName, separate from the integer _ID
         * supplied by BaseColumns, so every row has both. Its type column is TEXT, unlike the INT
         * type columns of users, items and groups.
         */
        public static final String TABLE_NAME = "special_item_config";
        public static final String COLUMN_ID = "idName";
        public static final String COLUMN_DISPLAY_NAME = "name";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_MODELS = "models";
    }
}
