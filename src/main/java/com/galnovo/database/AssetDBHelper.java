/*
 * Keeps the SQLite file AssetNames.db with one asset_name table of text columns asset_id,
 * asset_name, actions and customer_id. SQLiteOpenHelper runs onCreate on first open, and runs
 * onUpgrade or onDowngrade when DATABASE_VERSION differs from the stored version; both of those
 * rebuild the table empty.
 */
package com.galnovo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnovo.database.DBContracts.AssetNameEntry;

public class AssetDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "AssetNames.db";
    public static final int DATABASE_VERSION = 2;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * _ID as INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert that omits it gets the next
     * id; asset_id and customer_id are plain TEXT.
     */
    private static final String SQL_CREATE_ASSET =
            "CREATE TABLE " + AssetNameEntry.TABLE_NAME + " (" +
                    AssetNameEntry._ID + " INTEGER PRIMARY KEY," +
                    AssetNameEntry.COLUMN_NAME_ID + TEXT_TYPE + COMMA_SEP +
                    AssetNameEntry.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    AssetNameEntry.COLUMN_NAME_ACTION + TEXT_TYPE + COMMA_SEP +
                    AssetNameEntry.COLUMN_NAME_CUSTID + TEXT_TYPE +  " )";

    private static final String SQL_DELETE_ASSET_ENTRIES =
            "DROP TABLE IF EXISTS " + AssetNameEntry.TABLE_NAME;

    public AssetDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ASSET);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop must come before onCreate because its CREATE TABLE has no IF NOT EXISTS and
        // would fail on the old table; every stored row is lost.
        db.execSQL(SQL_DELETE_ASSET_ENTRIES);
        onCreate(db);
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
