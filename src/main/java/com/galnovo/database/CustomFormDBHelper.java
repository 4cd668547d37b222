/*
 * Keeps the SQLite file CustomForm.db with one custom_form_definition table. Each row describes
 * one field of a form: its form id, name, type, required flag, choices, format, position and
 * value, all stored as TEXT. Any version change, up or down, drops the table and rebuilds it
 * empty, so stored definitions must be written again.
 */
package com.galnovo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnovo.database.DBContracts.CustomFormEntry;

public class CustomFormDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "CustomForm.db";
    public static final int DATABASE_VERSION = 2;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * indx and fieldIndex are TEXT, so an ORDER BY on them compares strings and places "10" before
     * "9".
     */
    private static final String SQL_CREATE_CUSTOM_FORM =
            "CREATE TABLE " + CustomFormEntry.TABLE_NAME + " (" +
                    CustomFormEntry._ID + " INTEGER PRIMARY KEY," +
                    CustomFormEntry.COLUMN_NAME_INDX + TEXT_TYPE + COMMA_SEP +
                    CustomFormEntry.COLUMN_NAME_FORMID + TEXT_TYPE + COMMA_SEP +
                    CustomFormEntry.COLUMN_NAME_FIELDNAME + TEXT_TYPE + COMMA_SEP +
                    CustomFormEntry.COLUMN_NAME_FIELDTYPE + TEXT_TYPE + COMMA_SEP +
                    CustomFormEntry.COLUMN_NAME_FIELDREQUIRED + TEXT_TYPE + COMMA_SEP +
                    CustomFormEntry.COLUMN_NAME_FIELDCHOICES + TEXT_TYPE + COMMA_SEP +
                    CustomFormEntry.COLUMN_NAME_FIELDFORMAT + TEXT_TYPE + COMMA_SEP +
                    CustomFormEntry.COLUMN_NAME_FIELDINDEX + TEXT_TYPE + COMMA_SEP +
                    CustomFormEntry.COLUMN_NAME_FIELDVALUE + TEXT_TYPE + " )";

    private static final String SQL_DELETE_CUSTOM_FORM_ENTRIES =
            "DROP TABLE IF EXISTS " + CustomFormEntry.TABLE_NAME;

    public CustomFormDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CUSTOM_FORM);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_CUSTOM_FORM_ENTRIES);
        onCreate(db);
    }
    /**
     * Without this override SQLiteOpenHelper throws when an older build opens a newer file; here
     * the table is dropped and recreated instead.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
