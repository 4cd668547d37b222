/*
 * Gives callers the midavik_info table through the inherited getReadableDatabase and
 * getWritableDatabase. The first open runs onCreate. Any later mismatch with DATABASE_VERSION,
 * upward or downward, drops the table and creates it again with no rows.
 */
package com.galnovo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnovo.database.DBContracts.MidavikEntry;

/**
 * Owns Midavik_Info.db, a key/value table of data_key and data_value tagged with customer_id. The
 * schema puts no uniqueness on a key per customer.
 */
public class MidavikDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "Midavik_Info.db";
    /**
     * Raising or lowering this value wipes every stored key/value pair, for every customer, on the
     * next open.
     */
    public static final int DATABASE_VERSION = 3;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    private static final String SQL_CREATE_MIDAVIK =
            "CREATE TABLE " + MidavikEntry.TABLE_NAME + " (" +
                    MidavikEntry._ID + " INTEGER PRIMARY KEY," +
                    MidavikEntry.COLUMN_NAME_KEY + TEXT_TYPE + COMMA_SEP +
                    MidavikEntry.COLUMN_NAME_VALUE + TEXT_TYPE + COMMA_SEP +
                    MidavikEntry.COLUMN_NAME_CUSTID + TEXT_TYPE +  " )";

    private static final String SQL_DELETE_MIDAVIK_ENTRIES =
            "DROP TABLE IF EXISTS " + MidavikEntry.TABLE_NAME;

    public MidavikDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_MIDAVIK);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_MIDAVIK_ENTRIES);
        onCreate(db);
    }
    /**
     * Without this override SQLiteOpenHelper throws on a downgrade; here the downgrade clears the
     * table instead.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
