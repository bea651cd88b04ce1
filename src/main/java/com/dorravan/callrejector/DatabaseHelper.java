/*
 * Manages one SQLite file with four tables: profiles, rejection options, specific numbers per
 * profile, and call logs. All insert, update, delete and query helpers go through a single shared
 * SQLiteDatabase field. openWritableDatabase must be called before any helper, since each one uses
 * that field directly. The three update methods close the database themselves, so another call on
 * the same instance needs openWritableDatabase again. The tables have no foreign keys, so deleting
 * a profile leaves its numbers and logs until deleteSpecificNumbersByName(id, null) and
 * deleteLogsByProfile are called.
 */
package com.dorravan.callrejector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Null until openWritableDatabase runs; every helper, and close, dereference it.
     */
    private SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        // Raising this version makes onUpgrade run, which drops every table and all stored data.
        super(context, "CallRejectorDB.db", null, 1);
    }

    //Method for getting saved data from database to be used
    Cursor query(String tableName, String[] projectedColumns,
                 String selection,
                 String[] selectionArgs,
                 String groupBy, String having, String orderBy) {
        // A pass-through to SQLiteDatabase.query; the caller owns the returned Cursor and closes
        // it.
        return db.query(tableName, projectedColumns,
                selection, selectionArgs,
                groupBy, having, orderBy);
    }

    public void openWritableDatabase() {
        db = getWritableDatabase();
    }

    //Method for deleting logs
    void deleteLogsByProfile(int profileID) {
        db.delete("Logs", "ProfileID = ?",
                new String[]{String.valueOf(profileID)});
    }

    void deleteLog(int logID, int profileID) {
        db.delete("Logs", "LogID = ? " +
                        "AND ProfileID = ?",
                new String[]{String.valueOf(logID), String.valueOf(profileID)});
    }

    //Method for deleting specific numbers
    void deleteSpecificNumbersByName(int profileID, String name) {
        // A null name deletes every specific number of the profile.
        if (name == null) {
            db.delete("RejectedSpecificNumbers", "ProfileID = ?",
                    new String[]{String.valueOf(profileID)});
            return;
        }

        // "(UNKNOWN)" removes only the rows carrying that marker, and "(CONTACTS)" removes every
        // row whose Name differs from it; any other name deletes nothing.
        switch (name) {
            case "(UNKNOWN)":
                db.delete("RejectedSpecificNumbers", "ProfileID = ? " +
                        "AND Name = ?", new String[]{String.valueOf(profileID),
                        name});
                break;
            case "(CONTACTS)":
                db.delete("RejectedSpecificNumbers", "ProfileID = ? " +
                        "AND Name != ?", new String[]{String.valueOf(profileID),
                        "(UNKNOWN)"});
                break;
        }
    }

    //Method for saving logs
    void insertLog(Bundle args) {
        ContentValues logTableContents = new ContentValues();
        // Bundle.getInt yields 0 for a missing key, so an absent ID or option is stored as 0.
        logTableContents.put("ProfileID", args.getInt("ProfileID"));
        logTableContents.put("Name", args.getString("Name"));
        logTableContents.put("Number", args.getString("Number"));
        logTableContents.put("LogDateTime", args.getString("LogDateTime"));
        logTableContents.put("RejectionOptionID", args.getInt("RejectionOptionID"));

        db.insert("Logs", null, logTableContents);
    }

    //Method for saving a rejection option to database
    void insertRejectionOption(String rejectionOption) {
        ContentValues rejectionOptionsTbContents = new ContentValues();
        rejectionOptionsTbContents.put("RejectionOption", rejectionOption);

        db.insert("RejectionOptions", null, rejectionOptionsTbContents);
    }

    //Method for deleting profile
    void deleteProfile(int profileID) {
        // Deletes only the profile row; its numbers and logs stay until removed separately.
        db.delete("ProfileSettings", "ProfileID = ?",
                new String[]{String.valueOf(profileID)});
    }

    //Method for deleting specific number
    void deleteSpecificNumber(int specificNumberID, int phoneID) {
        // A phoneID of -1 matches on SpecificNumberID alone; any other value requires both IDs to
        // match.
        if (phoneID == -1) {
            db.delete("RejectedSpecificNumbers",
                    "SpecificNumberID = ?",
                    new String[]{String.valueOf(specificNumberID)});

            return;
        }

        db.delete("RejectedSpecificNumbers",
                "SpecificNumberID = ? AND PhoneID = ?",
                new String[]{String.valueOf(specificNumberID),
                String.valueOf(phoneID)});
    }

    //Method for saving profile
    void insertProfile(Bundle args) {
        // ProfileID is left out so that AUTOINCREMENT assigns it.
        ContentValues profileSettingsTbProContents = new ContentValues();

        profileSettingsTbProContents.put("ProfileName", args.getString("ProfileName"));
        profileSettingsTbProContents.put("RejectionOptionID",
                args.getInt("RejectionOptionID"));

        db.insert("ProfileSettings", null, profileSettingsTbProContents);
    }

    //Method for saving specific number
    void insertSpecificNumber(Bundle args) {
        ContentValues rejectedSpecificNumbersTbContents = new ContentValues();
        rejectedSpecificNumbersTbContents.put("ProfileID", args.getInt("ProfileID"));
        // Stored as 0 when "PhoneID" is absent, as it is for numbers typed in
        // CustomDialogFragment.
        rejectedSpecificNumbersTbContents.put("PhoneID", args.getInt("PhoneID"));
        rejectedSpecificNumbersTbContents.put("Name", args.getString("Name"));
        rejectedSpecificNumbersTbContents.put("Number", args.getString("Number"));

        db.insert("RejectedSpecificNumbers", null, rejectedSpecificNumbersTbContents);
    }

    @Override
    public void close() {
        // Overrides the helper's close to close only the field, so it throws NullPointerException
        // if openWritableDatabase was never called.
        db.close();
    }

    void updateProfileName(Bundle args) {
        ContentValues profileTableContents = new ContentValues();
        profileTableContents.put("ProfileName", args.getString("ProfileName"));

        db.update("ProfileSettings", profileTableContents,
                "ProfileID = ?", new String[]{String.valueOf(args.getInt("ProfileID"))});
        // Closing here means any later call on this instance needs openWritableDatabase again.
        db.close();
    }

    void updateProfileRejectionOption(Bundle args) {
        ContentValues profileTableContents = new ContentValues();
        profileTableContents.put("RejectionOptionID", args.getInt("RejectionOptionID"));
        db.update("ProfileSettings", profileTableContents, "ProfileID = ?",
                new String[]{String.valueOf(args.getInt("ProfileID"))});
        db.close();
    }

    void updateSpecificNumber(Bundle args) {
        ContentValues rejectedSpecificNumbersContents = new ContentValues();
        rejectedSpecificNumbersContents.put("Name", args.getString("Name"));
        rejectedSpecificNumbersContents.put("Number", args.getString("Number"));
        // Only Name and Number change; ProfileID and PhoneID keep their stored values.
        db.update("RejectedSpecificNumbers", rejectedSpecificNumbersContents,
                "SpecificNumberID = ? ",
                new String[]{String.valueOf(args.getInt("SpecificNumberID"))});
        db.close();
    }

    /**
     * Runs once, on the first getWritableDatabase after the file is created, and uses the db
     * parameter rather than the field.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //To create profile table
        db.execSQL("CREATE TABLE ProfileSettings " +
                "(ProfileID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ProfileName VARCHAR(30), " +
                "RejectionOptionID INTEGER);");

        //To create rejection options table
        db.execSQL("CREATE TABLE RejectionOptions " +
                "(RejectionOptionID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "RejectionOption VARCHAR(30));");

        //To create rejected specific numbers table
        db.execSQL("CREATE TABLE RejectedSpecificNumbers " +
                "(SpecificNumberID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ProfileID INTEGER, " +
                "PhoneID INTEGER, " +
                "Name VARCHAR(30), " +
                "Number VARCHAR(30));");

        //To create logs table
        db.execSQL("CREATE TABLE Logs " +
                "(LogID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ProfileID INTEGER, " +
                "Name VARCHAR(30), " +
                "Number VARCHAR(30), " +
                "LogDateTime VARCHAR(25), " +
                "RejectionOptionID INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all four tables, losing their data, and then onCreate rebuilds the empty schema.
        db.execSQL("DROP TABLE IF EXISTS " + "ProfileSettings");
        db.execSQL("DROP TABLE IF EXISTS " + "RejectionOptions");
        db.execSQL("DROP TABLE IF EXISTS " + "RejectedSpecificNumbers");
        db.execSQL("DROP TABLE IF EXISTS " + "Logs");
        onCreate(db);
    }
}
