/*
 * Checks that the user database created through UserDBHelper can store a company row and a worker
 * row, return the company's user list as written, and hold no rows in either table once onUpgrade
 * has run from version 4 to 5. It runs under Robolectric, so the helper opens an SQLite database
 * in the test application's context. Rows are written with the DBContracts column constants and
 * read back with raw SQL. The count helper reads each table's size after the upgrade.
 */
package com.galnovo.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBHelpersTest {

    @Test
    public void userDatabaseHoldsCompanyAndWorkerRowsAndAnUpgradeEmptiesThem() {
        // The Robolectric application context stands in for a device context, so
        // getWritableDatabase creates the tables through the helper's own create path before any
        // insert runs.
        UserDBHelper helper = new UserDBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues company = new ContentValues();
        company.put(DBContracts.CompanyEntry.COLUMN_NAME_USERNAME, "acme");
        company.put(DBContracts.CompanyEntry.COLUMN_NAME_PASSWORD, "pw");
        company.put(DBContracts.CompanyEntry.COLUMN_NAME_CUSTOMERID, "403");
        company.put(DBContracts.CompanyEntry.COLUMN_NAME_USERLIST, "ann,bob");
        db.insert(DBContracts.CompanyEntry.TABLE_NAME, null, company);
        ContentValues worker = new ContentValues();
        worker.put(DBContracts.WorkerEntry.COLUMN_NAME_USERNAME, "ann");
        worker.put(DBContracts.WorkerEntry.COLUMN_NAME_PASSWORD, "1");
        worker.put(DBContracts.WorkerEntry.COLUMN_NAME_INFO, "x");
        db.insert(DBContracts.WorkerEntry.TABLE_NAME, null, worker);
        // The select names the column as userList rather than through the contract constant, so it
        // only works while COLUMN_NAME_USERLIST has that exact value.
        try (Cursor c = db.rawQuery("SELECT userList FROM " + DBContracts.CompanyEntry.TABLE_NAME, null)) {
            c.moveToFirst();
            assertEquals("ann,bob", c.getString(0));
        }
        // onUpgrade is called directly on the open database, and the asserts then require both
        // tables to exist again and be empty.
        helper.onUpgrade(db, 4, 5);
        assertEquals(0, count(db, DBContracts.CompanyEntry.TABLE_NAME));
        assertEquals(0, count(db, DBContracts.WorkerEntry.TABLE_NAME));
        helper.close();
    }

    private static int count(SQLiteDatabase db, String table) {
        // The table name is joined into the SQL text, so only contract table names should be
        // passed; COUNT(*) always returns exactly one row, so moveToFirst cannot land on an empty
        // cursor.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
