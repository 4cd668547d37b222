/*
 * Runs SQLite reads and writes off the main thread for several local stores, chosen by the
 * "database" and "action" extras of the enqueued intent. onHandleWork builds the matching helper,
 * then sends "add" to putInformation and "get" to one of the read methods. Inputs and outputs pass
 * through GlobalScope: databaseOjectList carries the payload for writes and the parameters for
 * reads, and userInfo supplies the customer id that scopes several tables. Callers must therefore
 * fill those fields before enqueueing. Results come back as RESULT broadcasts for company, worker,
 * custom form and asset data, or as a direct callback on a screen object for vehicle lists.
 */
package com.galnovo.background;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.galnovo.database.AssetDBHelper;
import com.galnovo.database.CustomFormDBHelper;
import com.galnovo.database.UserDBHelper;
import com.galnovo.database.VehicleDBHelper;
import com.galnovo.database.MidavikDBHelper;
import com.galnovo.fuel.Fuel_Logging;
import com.galnovo.mobile_timeclock.Vehicle_Assignment;
import com.galnovo.object.AssetInfo;
import com.galnovo.object.CustomField;
import com.galnovo.object.myInfo;
import com.midavik.objects.Equipment;

import insight.streeteagle.utility.GlobalScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each store has one write path that replaces a snapshot and one read path that rebuilds shared
 * state from it. All methods talk to each other only through GlobalScope fields and broadcasts,
 * never through return values.
 */
public class DatabaseIntent extends JobIntentService {


    private static final String TAG = DatabaseIntent.class.getSimpleName();

    /**
     * JobIntentService needs the same job id for every enqueue of a given service class, so all
     * work for this class shares this constant.
     */
    private static final int JOB_ID = 1101;

    /**
     * Entry point for callers. The intent must carry a "database" extra naming the store and an
     * "action" extra of add or get; onHandleWork reads both.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DatabaseIntent.class, JOB_ID, work);
    }

    /**
     * Each branch deletes the old rows, either all of them or only this customer's, and then
     * inserts new rows, so a table holds one snapshot per scope. A failed delete is printed and
     * ignored, so the insert still runs. Midavik, Custom_Form, Asset, Vehicle and VehicleLookup do
     * nothing when their source list is empty or absent. Company and Worker read index 0 without a
     * check, so they need at least one element.
     */
    private void putInformation(Object databaseObject, String databaseName) {
        switch (databaseName) {
            case "Midavik":
                // Midavik needs the key at index 0 and the value at index 1, hence size greater
                // than 1. Example: the list ["k", "[...]"] replaces the row for (custID, "k").
                if (GlobalScope.databaseOjectList != null && GlobalScope.databaseOjectList.size() > 1) {
                    MidavikDBHelper midavikDBHelper = (MidavikDBHelper) databaseObject;
                    SQLiteDatabase db = midavikDBHelper.getWritableDatabase();
                    String key = GlobalScope.databaseOjectList.get(0).toString();
                    String value = GlobalScope.databaseOjectList.get(1).toString();
                    String[] whereArgs = new String[]{String.valueOf(GlobalScope.userInfo.custID), key};
                    try {
                        // Deleting by customer and key before inserting makes the pair behave like
                        // an upsert, so each key holds at most one row per customer.
                        db.delete("midavik_info", "customer_id=? and data_key=?", whereArgs);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("customer_id", String.valueOf(GlobalScope.userInfo.custID));
                    contentValues.put("data_key", key);
                    contentValues.put("data_value", value);
                    db.insert("midavik_info", null, contentValues);
                    db.close();
                }
                break;
            case "Company":
                UserDBHelper userDBHelper = (UserDBHelper) databaseObject;
                SQLiteDatabase db = userDBHelper.getWritableDatabase();
                try {
                    // The whole company_info table is cleared, so only the most recent company
                    // login is kept.
                    db.delete("company_info", null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String custID = GlobalScope.userInfo.custID + "";
                String cUsername = GlobalScope.userInfo.username;
                String cPassword = GlobalScope.userInfo.password;
                // Index 0 holds the comma-separated user list. readCompanyInformation later splits
                // it into GlobalScope.userList.
                String userList = GlobalScope.databaseOjectList.get(0).toString();
                ContentValues contentValues = new ContentValues();
                contentValues.put("cUsername", cUsername);
                contentValues.put("cPassword", cPassword);
                contentValues.put("customerID", custID);
                contentValues.put("userList", userList);

                db.insert("company_info", null, contentValues);
                db.close();

                // Signals the company login screen that the write finished. The status "saved"
                // tells this apart from the "read" reply sent by readCompanyInformation.
                Intent intent = new Intent();
                intent.setAction("com.galnovo.CompanyLogin.RESULT");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("status", "saved");
                sendBroadcast(intent);
                break;
            case "Worker":
                UserDBHelper userDBHelperWorker = (UserDBHelper) databaseObject;
                db = userDBHelperWorker.getWritableDatabase();
                try {
                    // worker_info is cleared entirely, so only one worker's response is stored at
                    // a time.
                    db.delete("worker_info", null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String wUsername = GlobalScope.userInfo.username;
                String wPassword = GlobalScope.userInfo.password;
                // Index 0 holds the raw response text. readWorkerInformation later splits it on
                // "±" into driver fields.
                String soapResponse = GlobalScope.databaseOjectList.get(0).toString();
                ContentValues workerValues = new ContentValues();
                workerValues.put("wUsername", wUsername);
                workerValues.put("wPassword", wPassword);
                workerValues.put("soapResponse", soapResponse);

                db.insert("worker_info", null, workerValues);
                db.close();

                intent = new Intent();
                intent.setAction("com.galnovo.WorkerLogin.RESULT");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("status", "saved");
                // DB=true tells the receiver that the data now comes from local storage.
                intent.putExtra("DB", true);
                sendBroadcast(intent);
                break;
            case "Custom_Form":
                if (GlobalScope.databaseOjectList != null && GlobalScope.databaseOjectList.size() > 0) {
                    CustomFormDBHelper customFormDBHelper = (CustomFormDBHelper) databaseObject;
                    db = customFormDBHelper.getWritableDatabase();
                    try {
                        db.delete("custom_form_definition", null, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The unchecked cast expects every element of the shared list to be a
                    // CustomField at this point. One row is inserted per field.
                    for (CustomField customField : (List<CustomField>) (List) GlobalScope.databaseOjectList) {
                        contentValues = new ContentValues();
                        contentValues.put("indx", customField.getIndx());
                        contentValues.put("formID", customField.getFormID());
                        contentValues.put("fieldName", customField.getFieldName());
                        contentValues.put("fieldType", customField.getFieldType());
                        contentValues.put("isRequired", customField.getIsRequired());
                        contentValues.put("fieldChoices", customField.getFieldChoices());
                        contentValues.put("fieldFormat", customField.getFieldFormat());
                        contentValues.put("fieldIndex", customField.getFieldIndex());
                        contentValues.put("fieldValue", customField.getFieldValue());

                        db.insert("custom_form_definition", null, contentValues);
                    }
                    db.close();
                }
                break;
            case "Asset":
                // This branch reads GlobalScope.assetList rather than databaseOjectList.
                if (GlobalScope.assetList != null && GlobalScope.assetList.size() > 0) {
                    AssetDBHelper assetDBHelper = (AssetDBHelper) databaseObject;
                    db = assetDBHelper.getWritableDatabase();
                    String custIDForAssets = String.valueOf(GlobalScope.userInfo.custID);
                    String[] whereAArgs = new String[]{custIDForAssets};
                    try {
                        // Only this customer's assets are removed, so rows stored under other
                        // customer ids remain.
                        db.delete("asset_name", "customer_id=?", whereAArgs);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    for (AssetInfo assetInfo : GlobalScope.assetList) {
                        ContentValues assetValues = new ContentValues();
                        assetValues.put("asset_id", assetInfo.getassetID());
                        assetValues.put("asset_name", assetInfo.getassetName());
                        assetValues.put("actions", assetInfo.getserviceOptions());
                        assetValues.put("customer_id", custIDForAssets);

                        db.insert("asset_name", null, assetValues);
                    }
                    db.close();
                }
                break;
            case "Vehicle":
                if (GlobalScope.databaseOjectList != null && GlobalScope.databaseOjectList.size() > 0) {
                    VehicleDBHelper vehicleDBHelper = (VehicleDBHelper) databaseObject;
                    db = vehicleDBHelper.getWritableDatabase();
                    String[] whereVArgs = new String[]{String.valueOf(GlobalScope.userInfo.custID)};
                    try {
                        // Scoped to the current customer. The whole vehicle payload from index 0
                        // is stored as one text row.
                        db.delete("available_vehicles", "customer_id=?", whereVArgs);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    ContentValues contentVValues = new ContentValues();
                    contentVValues.put("customer_id", String.valueOf(GlobalScope.userInfo.custID));
                    contentVValues.put("data", GlobalScope.databaseOjectList.get(0).toString());
                    // The timestamp is stored as Date.toString text. readVehicleInformation
                    // selects this column but uses only the data column.
                    contentVValues.put("datetime", new Date().toString());
                    db.insert("available_vehicles", null, contentVValues);
                    db.close();
                }
                break;
            case "VehicleLookup":
                // Same shape as the Vehicle branch, but it writes to the vehicle_lookup table,
                // which readVehicleLookupInformation reads.
                if (GlobalScope.databaseOjectList != null && GlobalScope.databaseOjectList.size() > 0) {
                    VehicleDBHelper vehicleLookUpDBHelper = (VehicleDBHelper) databaseObject;
                    db = vehicleLookUpDBHelper.getWritableDatabase();
                    String[] whereVArgs = new String[]{String.valueOf(GlobalScope.userInfo.custID)};
                    try {
                        db.delete("vehicle_lookup", "customer_id=?", whereVArgs);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    ContentValues contentVValues = new ContentValues();
                    contentVValues.put("customer_id", String.valueOf(GlobalScope.userInfo.custID));
                    contentVValues.put("data", GlobalScope.databaseOjectList.get(0).toString());
                    contentVValues.put("datetime", new Date().toString());
                    db.insert("vehicle_lookup", null, contentVValues);
                    db.close();
                }
                break;

        }
    }

    /**
     * Loads every stored form field, ordered by indx descending, into a new databaseOjectList,
     * then broadcasts custom_forms.RESULT with DB=true. Calling clear() on the old list first also
     * empties any other reference that still points at that same list object.
     */
    private void readCustomFormInformation(Object databaseObject) {
        CustomFormDBHelper customFormDBHelper = (CustomFormDBHelper) databaseObject;
        SQLiteDatabase db = customFormDBHelper.getReadableDatabase();
        Cursor cursor = db.query("custom_form_definition", new String[]{"indx", "formID", "fieldName", "fieldType", "isRequired", "fieldChoices", "fieldFormat", "fieldIndex", "fieldValue"}, null, null, null, null, "indx DESC");
        if (GlobalScope.databaseOjectList != null)
            GlobalScope.databaseOjectList.clear();
        GlobalScope.databaseOjectList = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CustomField customField = new CustomField();
            // indx and formID are read as text and parsed to long, so a non-numeric value throws
            // before the broadcast.
            customField.setIndx(Long.parseLong(cursor.getString(0)));
            customField.setFormID(Long.parseLong(cursor.getString(1)));
            customField.setFieldName(cursor.getString(2));
            customField.setFieldType(cursor.getString(3));
            // The stored text "1" becomes true. Any other text, such as "0" or "true", becomes
            // false.
            customField.setIsRequired(cursor.getString(4).equals("1"));
            customField.setFieldChoices(cursor.getString(5));
            customField.setFieldFormat(cursor.getString(6));
            customField.setFieldIndex(cursor.getLong(7));
            // fieldValue is reset so the loaded definitions carry no answers from earlier input.
            customField.setFieldValue(null);
            GlobalScope.databaseOjectList.add(customField);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        Intent intent = new Intent();
        intent.setAction("com.galnovo.custom_forms.RESULT");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("DB", true);
        // DB is true whatever the row count, so an empty table produces an empty list rather than
        // a failure flag.
        DatabaseIntent.this.sendBroadcast(intent);
    }

    /**
     * Looks up the stored company row that matches the given username and password. On a match it
     * rebuilds GlobalScope.userInfo and the sorted userList, then broadcasts CompanyLogin.RESULT
     * with status "read" and DB set to whether a valid row was found.
     */
    private void readCompanyInformation(Object databaseObject, String cUsername, String cPassword) {
        UserDBHelper userDBHelper = (UserDBHelper) databaseObject;
        SQLiteDatabase db = userDBHelper.getReadableDatabase();
        Cursor cursor = db.query("company_info", new String[]{"cUsername", "cPassword", "customerID", "userList"}, "cUsername=? and cPassword = ?", new String[]{cUsername, cPassword}, null, null, null);
        if (GlobalScope.databaseOjectList != null)
            GlobalScope.databaseOjectList.clear();
        boolean userInfoFound = true;
        // Resetting userInfo lets the null check after the loop detect the case where no row
        // matched.
        GlobalScope.userInfo = null;
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // If several rows match, each pass replaces userInfo and userList, so the last row
                // wins.
                GlobalScope.userInfo = new myInfo();
                String username = cursor.getString(0);
                String password = cursor.getString(1);
                String custID = cursor.getString(2);
                String userList = cursor.getString(3);

                // A non-numeric customerID throws here, and the catch marks the lookup as not
                // found.
                GlobalScope.userInfo.custID = Integer.parseInt(custID);
                GlobalScope.userInfo.username = username;
                GlobalScope.userInfo.password = password;

                GlobalScope.userList = new ArrayList<>();
                // Example: the stored "bob,amy,cal" becomes [amy, bob, cal] after the split and
                // sort.
                Collections.addAll(GlobalScope.userList, userList.split(","));
                Collections.sort(GlobalScope.userList);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            userInfoFound = false;
        }
        if (GlobalScope.userInfo == null) userInfoFound = false;
        cursor.close();
        db.close();
        Intent intent = new Intent();
        intent.setAction("com.galnovo.CompanyLogin.RESULT");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("DB", userInfoFound);
        intent.putExtra("status", "read");
        sendBroadcast(intent);
    }

    /**
     * Fills fields of the existing GlobalScope.userInfo from the stored worker response, so
     * userInfo must already be set, as the company lookup does. The response is split on "±": [0]
     * driver id, [1] permissions, [2] pipe-separated driver statuses, then optional [3] job label,
     * [4] job statuses, [5] id, [6] token and [8] iButton flag. Example: "12±Hos±A|B" gives
     * driverID 12, permissions "Hos", driverStatus [A, B], an empty token and isIButton false.
     */
    private void readWorkerInformation(Object databaseObject, String wUsername, String wPassword) {
        boolean userInfoFound = true;
        UserDBHelper userDBHelper = (UserDBHelper) databaseObject;
        SQLiteDatabase db = userDBHelper.getReadableDatabase();
        Cursor cursor = db.query("worker_info", new String[]{"soapResponse"}, "wUsername=? and wPassword = ?", new String[]{wUsername, wPassword}, null, null, null);
        if (GlobalScope.databaseOjectList != null)
            GlobalScope.databaseOjectList.clear();

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String soapResponse = cursor.getString(0);
                String[] userInfoValues = soapResponse.split("±");
                GlobalScope.userInfo.driverID = Integer.parseInt(userInfoValues[0]);
                GlobalScope.userInfo.permissions = userInfoValues[1];
                // Debug mode turns on when the permissions text contains "debug" anywhere.
                GlobalScope.isDebugging = GlobalScope.userInfo.permissions.contains("debug");
                // The pipe is wrapped in a character class because a bare | is regex alternation.
                GlobalScope.driverStatus = userInfoValues[2].split("[\\|]");
                if (userInfoValues.length >= 4)
                    GlobalScope.jobLabel = userInfoValues[3];
                if (userInfoValues.length >= 5)
                    GlobalScope.jobStatus = userInfoValues[4].split("[\\|]");
                if (userInfoValues.length >= 6)
                    GlobalScope.userInfo.mySayID = userInfoValues[5];
                // The token falls back to an empty string when the response has fewer than 7
                // fields.
                if (userInfoValues.length >= 7)
                    GlobalScope.userInfo.mySayToken = userInfoValues[6];
                else
                    GlobalScope.userInfo.mySayToken = "";
                // Needs at least 9 fields and a case-insensitive "true" at index 8.
                GlobalScope.userInfo.isIButton = userInfoValues.length >= 9 && userInfoValues[8].toLowerCase().equals("true");
                // Any permissions containing MIDAVIK are replaced with exactly "Hos", which sends
                // the user into the branch below.
                if (GlobalScope.userInfo.permissions.contains("MIDAVIK"))
                    GlobalScope.userInfo.permissions = "Hos";

                // "hos" is saved as the default screen only when no preference is stored yet,
                // which the "none" fallback detects. A choice made earlier is kept.
                if (
                        GlobalScope.userInfo.permissions.contains("Hos") &&
                                GlobalScope.mApplication.myPrefs().getString("defaultScreen", "none").equals("none")) {
                    GlobalScope.mApplication
                            .myPrefs()
                            .edit()
                            .putString("defaultScreen", "hos")
                            .apply();
                    GlobalScope.lastScreenType = "hos";
                }
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            userInfoFound = false;
        }
        // Success also requires the final permissions to be non-empty.
        if (GlobalScope.userInfo.permissions == null || GlobalScope.userInfo.permissions.equals(""))
            userInfoFound = false;
        cursor.close();
        db.close();
        Intent intent = new Intent();
        intent.setAction("com.galnovo.WorkerLogin.RESULT");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("DB", userInfoFound);
        intent.putExtra("status", "read");
        sendBroadcast(intent);
    }

    /**
     * Looks up the value stored for this customer under the key at index 0 of databaseOjectList,
     * or under an empty key when the list is empty. Each value is parsed as a JSON array, and each
     * element is converted to Equipment with Gson. Parse errors are printed, and the rest of the
     * array is still processed. No broadcast is sent.
     */
    private void readMidavikInformation(Object databaseObject) {
        MidavikDBHelper midavikDBHelper = (MidavikDBHelper) databaseObject;
        SQLiteDatabase db = midavikDBHelper.getReadableDatabase();
        String[] columns = new String[]{"data_value"};
        String key = "";
        if (GlobalScope.databaseOjectList != null && GlobalScope.databaseOjectList.size() > 0)
            key = GlobalScope.databaseOjectList.get(0).toString();
        Cursor cursor = db.query("midavik_info", columns, "customer_id=? and data_key = ?", new String[]{String.valueOf(GlobalScope.userInfo.custID), key}, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String objects = cursor.getString(0);
                Gson gson = new Gson();
                JSONArray jsonArray = null;
                try {
                    // Text that is not a JSON array leaves jsonArray null, so that row is skipped
                    // instead of aborting the loop.
                    jsonArray = new JSONArray(objects);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            Equipment equipment = gson.fromJson(jsonArray.getJSONObject(i).toString(), Equipment.class);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                cursor.moveToNext();
            }
        } catch (Exception ex) {
        }
        cursor.close();
        db.close();
    }

    /**
     * Replaces GlobalScope.assetList with this customer's stored assets, then broadcasts
     * asset.RESULT with no extras. The broadcast goes out even if reading stopped early, so the
     * list may be partial or empty.
     */
    private void readAssetNameInformation(Object databaseObject) {

        AssetDBHelper assetDBHelper = (AssetDBHelper) databaseObject;
        SQLiteDatabase db = assetDBHelper.getReadableDatabase();
        Cursor cursor = db.query("asset_name", new String[]{"asset_name", "asset_id", "actions"}, "customer_id=?", new String[]{String.valueOf(GlobalScope.userInfo.custID)}, null, null, null);
        if (GlobalScope.assetList != null)
            GlobalScope.assetList.clear();
        // Calling clear() on the old list first also empties it for any holder of the old
        // reference.
        GlobalScope.assetList = new ArrayList<>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AssetInfo assetInfo = new AssetInfo();
                String assetNameString = cursor.getString(0);
                String assetIDString = cursor.getString(1);
                String actionString = cursor.getString(2);
                assetInfo.setassetName(assetNameString);
                assetInfo.setassetID(assetIDString);
                assetInfo.setserviceOptions(actionString);
                GlobalScope.assetList.add(assetInfo);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cursor.close();
        db.close();
        Intent intent = new Intent();
        intent.setAction("com.galnovo.asset.RESULT");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Reads this customer's stored vehicle payload and passes it straight to the screen object
     * that the caller placed at index 0 of databaseOjectList. A Fuel_Logging target is used as is;
     * any other object is cast to Vehicle_Assignment. An empty or missing payload produces no
     * callback.
     */
    private void readVehicleInformation(Object databaseObject) {
        VehicleDBHelper vehicleInfoDbHelper = (VehicleDBHelper) databaseObject;
        SQLiteDatabase db = vehicleInfoDbHelper.getReadableDatabase();
        Cursor cursor = db.query("available_vehicles", new String[]{"datetime", "data"}, "customer_id=?", new String[]{String.valueOf(GlobalScope.userInfo.custID)}, null, null, null);
        String available_vehicles = "";
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each row overwrites the variable, so with several rows the last one is used.
                available_vehicles = cursor.getString(1);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cursor.close();
        db.close();
        if (!available_vehicles.equals("")) {
            if (GlobalScope.databaseOjectList != null && GlobalScope.databaseOjectList.size() > 0) {
                Object target = GlobalScope.databaseOjectList.get(0);
                // The callback runs on the service's worker thread, not the main thread.
                if (target instanceof Fuel_Logging)
                    ((Fuel_Logging) target).getVehiclesMethod(available_vehicles);
                else
                    ((Vehicle_Assignment) target).getVehiclesMethod(available_vehicles);
            }
        }
    }

    /**
     * Reads this customer's stored lookup text and walks its vehicle entries. The text is split on
     * "¿"; the second section is split on pipes into entries, and each entry on "±", with the name
     * at [0] and the numeric id at [2]. Example: "h¿Truck±x±7|Van±y±9" yields Truck with id 7 and
     * Van with id 9.
     */
    private void readVehicleLookupInformation(Object databaseObject) {
        VehicleDBHelper vehicleInfoDbHelper = (VehicleDBHelper) databaseObject;
        SQLiteDatabase db = vehicleInfoDbHelper.getReadableDatabase();
        Cursor cursor = db.query("vehicle_lookup", new String[]{"datetime", "data"}, "customer_id=?", new String[]{String.valueOf(GlobalScope.userInfo.custID)}, null, null, null);
        String info_vehicles = "";
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                info_vehicles = cursor.getString(1);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cursor.close();
        db.close();

        // The text needs at least one "¿". Otherwise indexing parts[1] throws, and onHandleWork
        // catches it.
        String parts[] = info_vehicles.split("¿");
        String names[] = parts[1].split("[\\|]");
        for (String name : names) {
            String parts2[] = name.split("±");
            try {
                // An entry without a numeric third field is printed and skipped, and the loop
                // continues with the next entry.
                long lookUpID = Long.parseLong(name.split("±")[2]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String vehicleName = parts2[0];
        }
    }

    /**
     * Runs on JobIntentService's background thread, one intent at a time. The action is
     * lowercased, so "ADD" and "Get" also match, while the database name must match exactly.
     * "WebService" and unknown names do nothing. Any exception, including a missing action extra,
     * is printed and ends the job. A fresh helper is built for each intent, and each method closes
     * its database when it finishes.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "onHandleWork");
        try {
            String databaseName = intent.getStringExtra("database");
            String action = intent.getStringExtra("action").toLowerCase();
            Object databaseObject;
            switch (databaseName) {
                case "Company":
                    UserDBHelper helper = new UserDBHelper(this);
                    databaseObject = helper;
                    if (action.equals("add")) {
                        putInformation(databaseObject, databaseName);
                    } else if (action.equals("get")) {
                        // The credentials for the company lookup arrive at list indices 0 and 1.
                        // readCompanyInformation then clears that list.
                        readCompanyInformation(databaseObject, GlobalScope.databaseOjectList.get(0).toString(), GlobalScope.databaseOjectList.get(1).toString());
                    }
                    break;
                case "Worker":
                    UserDBHelper userDBHelper = new UserDBHelper(this);
                    databaseObject = userDBHelper;
                    if (action.equals("add")) {
                        putInformation(databaseObject, databaseName);
                    } else if (action.equals("get")) {
                        // The worker lookup reuses the username and password already in userInfo,
                        // so the company lookup must have filled userInfo first.
                        readWorkerInformation(databaseObject, GlobalScope.userInfo.username, GlobalScope.userInfo.password);
                    }
                    break;
                case "Midavik":
                    MidavikDBHelper midavikDBHelper = new MidavikDBHelper(this);
                    databaseObject = midavikDBHelper;
                    if (action.equals("add")) {
                        putInformation(databaseObject, databaseName);
                    } else if (action.equals("get")) {
                        readMidavikInformation(databaseObject);
                    }
                    break;
                case "Custom_Form":
                    CustomFormDBHelper customFormDBHelper = new CustomFormDBHelper(this);
                    databaseObject = customFormDBHelper;
                    if (action.equals("add")) {
                        putInformation(databaseObject, databaseName);
                    } else if (action.equals("get")) {
                        readCustomFormInformation(databaseObject);
                    }
                    break;
                case "Asset":
                    AssetDBHelper assetDBHelper = new AssetDBHelper(this);
                    databaseObject = assetDBHelper;
                    if (action.equals("add")) {
                        putInformation(databaseObject, databaseName);
                    } else if (action.equals("get")) {
                        readAssetNameInformation(databaseObject);
                    }
                    break;
                case "Vehicle":
                    VehicleDBHelper vehicleDBHelper = new VehicleDBHelper(this);
                    databaseObject = vehicleDBHelper;
                    if (action.equals("add")) {
                        putInformation(databaseObject, databaseName);
                    } else if (action.equals("get")) {
                        readVehicleInformation(databaseObject);
                    }
                    break;
                case "VehicleLookup":
                    // This reuses the variable declared in the Vehicle case, because all cases of
                    // a switch share one scope.
                    vehicleDBHelper = new VehicleDBHelper(this);
                    databaseObject = vehicleDBHelper;
                    if (action.equals("add")) {
                        putInformation(databaseObject, databaseName);
                    } else if (action.equals("get")) {
                        readVehicleLookupInformation(databaseObject);
                    }
                    break;
                case "WebService":
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
