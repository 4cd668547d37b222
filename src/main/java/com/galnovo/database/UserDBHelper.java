/*
 * Keeps UserInfo.db with two tables. company_info holds a username, a password, a customerID and a
 * userList. worker_info holds a username, a password and a stored response text. onCreate drops
 * both tables before creating them, so it also works as a reset. onUpgrade and onDowngrade both
 * end in onCreate, which leaves both tables empty after any version change.
 */
package com.galnovo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnovo.database.DBContracts.CompanyEntry;
import com.galnovo.database.DBContracts.WorkerEntry;

public class UserDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "UserInfo.db";
    /**
     * Opening a file stamped with any version other than 4 clears both the company and worker
     * tables.
     */
    public static final int DATABASE_VERSION = 4;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    private static final String SQL_CREATE_CUSTOMER_TABLE =
            "CREATE TABLE " + CompanyEntry.TABLE_NAME + " (" +
                    CompanyEntry._ID + " INTEGER PRIMARY KEY," +
                    CompanyEntry.COLUMN_NAME_USERNAME + TEXT_TYPE + COMMA_SEP +
                    CompanyEntry.COLUMN_NAME_PASSWORD + TEXT_TYPE + COMMA_SEP +
                    CompanyEntry.COLUMN_NAME_CUSTOMERID + TEXT_TYPE + COMMA_SEP +
                    CompanyEntry.COLUMN_NAME_USERLIST + TEXT_TYPE +  " )";

    private static final String SQL_CREATE_WORKER_TABLE =
            "CREATE TABLE " + WorkerEntry.TABLE_NAME + " (" +
                    WorkerEntry._ID + " INTEGER PRIMARY KEY," +
                    WorkerEntry.COLUMN_NAME_USERNAME + TEXT_TYPE + COMMA_SEP +
                    WorkerEntry.COLUMN_NAME_PASSWORD + TEXT_TYPE + COMMA_SEP +
                    WorkerEntry.COLUMN_NAME_INFO + TEXT_TYPE +  " )";

    private static final String SQL_DELETE_CUSTOMER_TABLE =
            "DROP TABLE IF EXISTS " + CompanyEntry.TABLE_NAME;
    private static final String SQL_DELETE_WORKER_TABLE =
            "DROP TABLE IF EXISTS " + WorkerEntry.TABLE_NAME;

    public UserDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        // DROP TABLE IF EXISTS does nothing on a fresh file. These drops let onCreate run both on
        // first open and when called from onUpgrade, without CREATE TABLE failing on an existing
        // table.
        db.execSQL(SQL_DELETE_CUSTOMER_TABLE);
        db.execSQL(SQL_DELETE_WORKER_TABLE);
        db.execSQL(SQL_CREATE_CUSTOMER_TABLE);
        db.execSQL(SQL_CREATE_WORKER_TABLE);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_CUSTOMER_TABLE);
        db.execSQL(SQL_DELETE_WORKER_TABLE);
        onCreate(db);
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
