/*
 * Keeps WebService.db with one vehicle_lookup table holding customer_id, driver_id, data and
 * datetime as text. The table is created only when the file is first made. Both version callbacks
 * are empty, so a version change rewrites only the stored version number.
 */
package com.galnovo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnovo.database.DBContracts.WebServiceEntry;

public class WebServiceDBHelper  extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "WebService.db";
    public static final int DATABASE_VERSION = 3;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    private static final String SQL_CREATE_WEB =
            "CREATE TABLE " + WebServiceEntry.TABLE_NAME + " (" +
                    WebServiceEntry._ID + " INTEGER PRIMARY KEY," +
                    WebServiceEntry.COLUMN_NAME_CUSTID + TEXT_TYPE + COMMA_SEP +
                    WebServiceEntry.COLUMN_NAME_DRIVERID + TEXT_TYPE + COMMA_SEP +
                    WebServiceEntry.COLUMN_NAME_DATA + TEXT_TYPE + COMMA_SEP +
                    WebServiceEntry.COLUMN_NAME_DATETIME + TEXT_TYPE +  " )";

    public WebServiceDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_WEB);
    }
    /**
     * A change to SQL_CREATE_WEB reaches only fresh files, since an existing file keeps its table
     * and rows through this callback.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    /**
     * The empty override stops SQLiteOpenHelper from throwing when a file with a higher version is
     * opened; the rows stay as they are.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
