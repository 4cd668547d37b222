/*
 * Holds the table and column names for the SQLiteOpenHelper subclasses and the code that queries
 * their tables, with one nested holder per table. Each holder implements BaseColumns, which
 * supplies the _id name that every CREATE TABLE here uses as the integer primary key. The helpers
 * build their schema strings from these constants, so renaming a value changes the on-disk column
 * name. An existing file only picks that change up when the owning helper's DATABASE_VERSION
 * changes, because onCreate runs once per file.
 */
package com.galnovo.database;

import android.provider.BaseColumns;

public class DBContracts {
    public static abstract class VehiclesEntry implements BaseColumns {
        public static final String TABLE_NAME = "available_vehicles";
        public static final String COLUMN_NAME_CUSTID = "customer_id";
        public static final String COLUMN_NAME_DATA = "data";
        public static final String COLUMN_NAME_DATETIME = "datetime";
    }

    /**
     * Shares the table name vehicle_lookup with WebServiceEntry but has a different column set;
     * they do not collide because VehicleDBHelper creates this one in Vehicle.db and
     * WebServiceDBHelper creates the other in WebService.db.
     */
    public static abstract class VehiclesLookupEntry implements BaseColumns {
        public static final String TABLE_NAME = "vehicle_lookup";
        public static final String COLUMN_NAME_CUSTID = "customer_id";
        public static final String COLUMN_NAME_DATA = "data";
        public static final String COLUMN_NAME_DATETIME = "datetime";
    }
    public static abstract class DriversEntry implements BaseColumns {
        public static final String TABLE_NAME = "available_drivers";
        public static final String COLUMN_NAME_CUSTID = "customer_id";
        /**
         * COLUMN_NAME_NAMES maps to the column "data", not to a column called names.
         */
        public static final String COLUMN_NAME_NAMES = "data";
        public static final String COLUMN_NAME_DRIVERID = "driver_id";
    }
    public static abstract class AssetNameEntry implements BaseColumns {
        /**
         * The table name equals COLUMN_NAME_NAME; SQLite accepts a column named like its table, so
         * SELECT asset_name FROM asset_name is valid.
         */
        public static final String TABLE_NAME = "asset_name";
        public static final String COLUMN_NAME_CUSTID = "customer_id";
        public static final String COLUMN_NAME_ID = "asset_id";
        public static final String COLUMN_NAME_NAME = "asset_name";
        public static final String COLUMN_NAME_ACTION = "actions";
    }
    public static abstract class MidavikEntry implements BaseColumns {
        public static final String TABLE_NAME = "midavik_info";
        public static final String COLUMN_NAME_CUSTID = "customer_id";
        public static final String COLUMN_NAME_KEY = "data_key";
        public static final String COLUMN_NAME_VALUE = "data_value";
    }
    public static abstract class WebServiceEntry implements BaseColumns {
        public static final String TABLE_NAME = "vehicle_lookup";
        public static final String COLUMN_NAME_CUSTID = "customer_id";
        public static final String COLUMN_NAME_DRIVERID = "driver_id";
        public static final String COLUMN_NAME_DATA = "data";
        public static final String COLUMN_NAME_DATETIME = "datetime";

    }

    public static abstract class CompanyEntry implements BaseColumns {
        public static final String TABLE_NAME = "company_info";
        public static final String COLUMN_NAME_USERNAME = "cUsername";
        public static final String COLUMN_NAME_PASSWORD = "cPassword";
        /**
         * company_info lives in UserInfo.db next to worker_info; customerID and userList are both
         * stored as TEXT.
         */
        public static final String COLUMN_NAME_CUSTOMERID = "customerID";
        public static final String COLUMN_NAME_USERLIST = "userList";

    }
    public static abstract class WorkerEntry implements BaseColumns {
        public static final String TABLE_NAME = "worker_info";
        public static final String COLUMN_NAME_USERNAME = "wUsername";
        public static final String COLUMN_NAME_PASSWORD = "wPassword";
        public static final String COLUMN_NAME_INFO = "soapResponse";

    }
    public static abstract class CustomFormEntry implements BaseColumns {
        public static final String TABLE_NAME = "custom_form_definition";
        /**
         * indx and fieldIndex are separate columns, and the schema puts no uniqueness rule on
         * either of them.
         */
        public static final String COLUMN_NAME_INDX = "indx";
        public static final String COLUMN_NAME_FORMID = "formID";
        public static final String COLUMN_NAME_FIELDNAME = "fieldName";
        public static final String COLUMN_NAME_FIELDTYPE = "fieldType";
        public static final String COLUMN_NAME_FIELDREQUIRED = "isRequired";
        public static final String COLUMN_NAME_FIELDCHOICES = "fieldChoices";
        public static final String COLUMN_NAME_FIELDFORMAT = "fieldFormat";
        public static final String COLUMN_NAME_FIELDINDEX = "fieldIndex";
        public static final String COLUMN_NAME_FIELDVALUE = "fieldValue";
    }

}
