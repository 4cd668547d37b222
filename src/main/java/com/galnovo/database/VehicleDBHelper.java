/*
 * Keeps Vehicle.db with two tables of the same shape, available_vehicles and vehicle_lookup. Each
 * holds customer_id, a data text and a datetime text beside the integer _id. Both tables are
 * created together. On any version change, in either direction, both are dropped together and
 * recreated empty.
 */
package com.galnovo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnovo.database.DBContracts.VehiclesEntry;
import com.galnovo.database.DBContracts.VehiclesLookupEntry;

public class VehicleDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "Vehicle.db";
    public static final int DATABASE_VERSION = 2;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * datetime is TEXT, so ordering or comparing by it follows time order only when every writer
     * uses one fixed-width format such as ISO 8601.
     */
    private static final String SQL_CREATE_VEHICLE =
            "CREATE TABLE " + VehiclesEntry.TABLE_NAME + " (" +
                    VehiclesEntry._ID + " INTEGER PRIMARY KEY," +
                    VehiclesEntry.COLUMN_NAME_CUSTID + TEXT_TYPE + COMMA_SEP +
                    VehiclesEntry.COLUMN_NAME_DATA + TEXT_TYPE + COMMA_SEP +
                    VehiclesEntry.COLUMN_NAME_DATETIME + TEXT_TYPE +  " )";
    private static final String SQL_CREATE_VEHICLE_LOOKUP =
            "CREATE TABLE " + VehiclesLookupEntry.TABLE_NAME + " (" +
                    VehiclesLookupEntry._ID + " INTEGER PRIMARY KEY," +
                    VehiclesLookupEntry.COLUMN_NAME_CUSTID + TEXT_TYPE + COMMA_SEP +
                    VehiclesLookupEntry.COLUMN_NAME_DATA + TEXT_TYPE + COMMA_SEP +
                    VehiclesLookupEntry.COLUMN_NAME_DATETIME + TEXT_TYPE +  " )";

    /**
     * IF EXISTS keeps each drop from failing when its table is absent, so onUpgrade works
     * whichever of the two tables the file already holds.
     */
    private static final String SQL_DELETE_VEHICLE_ENTRIES =
            "DROP TABLE IF EXISTS " + VehiclesEntry.TABLE_NAME;
    private static final String SQL_DELETE_VEHICLE_ENTRIES_LOOKUP =
            "DROP TABLE IF EXISTS " + VehiclesLookupEntry.TABLE_NAME;

    public VehicleDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_VEHICLE);
        db.execSQL(SQL_CREATE_VEHICLE_LOOKUP);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_VEHICLE_ENTRIES);
        // Both tables must go before onCreate runs, because onCreate issues plain CREATE TABLE
        // statements that fail if either table still exists.
        db.execSQL(SQL_DELETE_VEHICLE_ENTRIES_LOOKUP);
        onCreate(db);
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
