/*
 * Wraps one SQLite database with three tables: records in bptable, a months table that records
 * point at through month_id, and reminders. open() must run before any other call, because it
 * builds the helper, which creates or upgrades the schema, and stores the writable handle in a
 * static field that every method reads; close() releases it. Record writes keep months in step:
 * callers get a month id from getMonthId, and delRec and updateRec delete a month row once its
 * last record leaves it. The other methods return cursors or counts, mostly over half-open
 * mdatetime ranges, for lists and summaries.
 */
package com.solmerix.bptracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class DB {

    static final String DB_NAME = "bptrackerdb";
    
    static final String REC_COLUMN_ID = "_id";
    static final String REC_COLUMN_TYPE = "type";
    /**
     * Holds a time in milliseconds since the epoch; getRecordsCountByDates divides it by 1000
     * before handing it to SQLite's unixepoch modifier.
     */
    static final String REC_COLUMN_mDT = "mdatetime";
    /**
     * Holds the _id of a row in the months table, which is the join key in getStatsQueryByMId.
     */
    private static final String REC_COLUMN_MONTH = "month_id";
    static final String REC_COLUMN_SYS = "systolic";
    static final String REC_COLUMN_DIA = "diastolic";
    static final String REC_COLUMN_STG = "stage";
    static final String REC_COLUMN_HR = "pulse";
    static final String REC_COLUMN_AR = "arrhythmia";
    /**
     * Added by the version 1 upgrade, where every existing row is given the value 4.
     */
    static final String REC_COLUMN_ToD = "times_of_day";
    static final String REC_COLUMN_SIDE_ID = "side_id";
    static final String REC_COLUMN_POS_ID = "position_id";
    static final String REC_COLUMN_DRUG = "drug";
    static final String REC_COLUMN_DOSAGE = "dosage";
    static final String REC_COLUMN_UNIT = "unit_id";
    static final String REC_COLUMN_CMT = "comment";
    
    /**
     * Creates all three tables on a fresh install and migrates older schemas up to DB_VERSION.
     */
    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets the full current schema at once, so none of the onUpgrade steps
            // run for it.
            db.execSQL(REC_DB_CREATE);
            db.execSQL(MTH_DB_CREATE);
            db.execSQL(RDR_DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Adds the arrhythmia and times_of_day columns. Both ALTERs and the backfill share one
            // transaction, so a failure leaves the version 1 table unchanged.
            if (oldVersion == 1 && newVersion >= 2) {
                db.beginTransaction();
                try {
                    db.execSQL("alter table " + REC_DB_TABLE + " add column " + 
                            REC_COLUMN_AR + " integer;");
                    db.execSQL("alter table " + REC_DB_TABLE + " add column " + 
                            REC_COLUMN_ToD + " integer;");
                    db.execSQL("update " + REC_DB_TABLE + " set " + REC_COLUMN_ToD +
                            " = 4");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // Adds type, drug, dosage and unit_id in one transaction. Existing rows get type 0,
            // which is the type the statistics and range queries select. An upgrade from 1 to 5
            // runs the block above first, then this one.
            if (oldVersion < 5 && newVersion == 5) {
                db.beginTransaction();
                try {
                    db.execSQL("alter table " + REC_DB_TABLE + " add column " + 
                            REC_COLUMN_TYPE + " integer;");
                    db.execSQL("update " + REC_DB_TABLE + " set " + REC_COLUMN_TYPE +
                            " = 0");
                    db.execSQL("alter table " + REC_DB_TABLE + " add column " + 
                            REC_COLUMN_DRUG + " text;");
                    db.execSQL("alter table " + REC_DB_TABLE + " add column " + 
                            REC_COLUMN_DOSAGE + " real;");
                    db.execSQL("alter table " + REC_DB_TABLE + " add column " + 
                            REC_COLUMN_UNIT + " integer;");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Record table. Its column set must match REC_DB_CREATE plus the columns onUpgrade adds, so
     * that new and upgraded installs end up with the same columns.
     */
    private static final String REC_DB_TABLE = "bptable";

    /**
     * Table creation query on SQL
     */
    private static final String REC_DB_CREATE = "create table " +
            REC_DB_TABLE + " (" + REC_COLUMN_ID +
            " integer primary key autoincrement, " +
            REC_COLUMN_TYPE + " integer, " +
            REC_COLUMN_mDT + " integer, " +
            REC_COLUMN_MONTH + " integer, " +
            REC_COLUMN_SYS + " integer, " +
            REC_COLUMN_DIA + " integer, " +
            REC_COLUMN_STG + " integer, " +
            REC_COLUMN_HR + " integer, " +
            REC_COLUMN_AR + " integer, " + 
            REC_COLUMN_ToD + " integer, " +
            REC_COLUMN_SIDE_ID + " integer, " +
            REC_COLUMN_POS_ID + " integer, " +
            REC_COLUMN_DRUG + " text, " +
            REC_COLUMN_DOSAGE + " real, " +
            REC_COLUMN_UNIT + " integer, " +
            REC_COLUMN_CMT + " text" +
            ");";
    
    static final String MTH_COLUMN_ID = "_id";
    /**
     * Holds a month key as a millisecond timestamp; updateMonthTableToGMT rewrites each key to the
     * first instant of its month in GMT.
     */
    static final String MTH_COLUMN_MONTH = "month";
    
    /**
     * Table creation query on SQL (for months)
     */
    private static final String MTH_DB_CREATE = "create table months (" + MTH_COLUMN_ID +
            " integer primary key autoincrement, " +
            MTH_COLUMN_MONTH + " integer" +
            ");";
    private static final String MTH_DB_TABLE = "months";

    static final String RDR_COLUMN_ID = "_id";
    static final String RDR_COLUMN_ACTIVE = "active";
    static final String RDR_COLUMN_NAME = "name";
    static final String RDR_COLUMN_TIME = "time";
    static final String RDR_COLUMN_TYPE = "type";
    /**
     * The seven day columns, mo to su, are declared numeric and hold one int flag per weekday, set
     * through addReminder and updateReminder.
     */
    static final String RDR_COLUMN_MO = "mo";
    static final String RDR_COLUMN_TU = "tu";
    static final String RDR_COLUMN_WE = "we";
    static final String RDR_COLUMN_TH = "th";
    static final String RDR_COLUMN_FR = "fr";
    static final String RDR_COLUMN_SA = "sa";
    static final String RDR_COLUMN_SU = "su";
    
    /**
     * Table creation query on SQL (for reminders)
     */
    private static final String RDR_DB_CREATE = "create table reminders (" + RDR_COLUMN_ID +
            " integer primary key autoincrement, " +
            RDR_COLUMN_ACTIVE + " numeric, " +
            RDR_COLUMN_NAME + " text, " +
            RDR_COLUMN_TIME + " integer, " +
            RDR_COLUMN_TYPE + " integer, " +
            RDR_COLUMN_MO + " numeric, " +
            RDR_COLUMN_TU + " numeric, " +
            RDR_COLUMN_WE + " numeric, " +
            RDR_COLUMN_TH + " numeric, " +
            RDR_COLUMN_FR + " numeric, " +
            RDR_COLUMN_SA + " numeric, " +
            RDR_COLUMN_SU + " numeric" +
            ");";

    private static final String RDR_DB_TABLE = "reminders";

    private DBHelper mDBHelper;
    /**
     * Static, so every DB instance shares the handle from the latest open(); the helper that owns
     * it is per instance.
     */
    private static SQLiteDatabase mDB;

    /**
     * Passed to the helper on every open(); onUpgrade holds a branch for each step that leads to
     * this value.
     */
    private static final int DB_VERSION = 5;
    private final Context mCtx;
    
    public DB(Context ctx) {
        mCtx = ctx;
    }

    public void open() {
        // getWritableDatabase runs onCreate or onUpgrade first when the stored schema version
        // differs from DB_VERSION.
        mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
        mDB = mDBHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper also closes the handle held in mDB, so no query may run until open()
        // is called again.
        if (mDBHelper!=null) mDBHelper.close();
    }

    Cursor getMonthList() {
        String[] columns = new String[] {MTH_COLUMN_ID, MTH_COLUMN_MONTH};
        // Newest month first, because the keys are timestamps.
        return mDB.query(MTH_DB_TABLE, columns, null, null, null, null, 
                MTH_COLUMN_MONTH + " DESC");
    }
    
    Cursor getRecordsByMonth(int month_id) {
        // Records of one month, newest mdatetime first.
        return mDB.query(REC_DB_TABLE, null, REC_COLUMN_MONTH + " = ?", 
                new String[] { String.valueOf(month_id) }, null, null, REC_COLUMN_mDT + " DESC");
    }
    
    Cursor getRecordById(int id) {
        return mDB.query(REC_DB_TABLE, null, REC_COLUMN_ID + " = ?", 
                new String[] { String.valueOf(id) }, null, null, null);
    }
    
    /**
     * Returns one overall row with tod = -1 that aggregates every type 0 record of the month,
     * followed by one row for each times_of_day value that occurs. Both ? placeholders take the
     * same month id. The inner join leaves out records whose month_id has no months row. min(_id)
     * gives each row an _id column. If the month has no type 0 records, both GROUP BY selects
     * yield no rows, so the cursor is empty. Sorting by tod puts the -1 row ahead of any
     * non-negative tod.
     */
    Cursor getStatsQueryByMId(Long mId) {
        String[] args = new String[] {Long.toString(mId), Long.toString(mId)};
        // drawback: if some ToD were not used their stats won't be shown
        // we can alter this query to include all ToD, but may result in 
        // duplication (if there is a lot empty ToD) and unexpected behavior
        return mDB.rawQuery("select 0-1 as tod, " + 
                "min(" + REC_DB_TABLE + "." + REC_COLUMN_ID + ") as " + REC_COLUMN_ID + ", " + 
                "max(" + REC_DB_TABLE + "." + REC_COLUMN_SYS + ") as sysmax, " + 
                "max(" + REC_DB_TABLE + "." + REC_COLUMN_DIA + ") as diasmax, " + 
                "max(" + REC_DB_TABLE + "." + REC_COLUMN_HR + ") as pulsemax, " + 
                "min(" + REC_DB_TABLE + "." + REC_COLUMN_SYS + ") as sysmin, " + 
                "min(" + REC_DB_TABLE + "." + REC_COLUMN_DIA + ") as diasmin, " +
                "min(" + REC_DB_TABLE + "." + REC_COLUMN_HR + ") as pulsemin, " +
                "avg(" + REC_DB_TABLE + "." + REC_COLUMN_SYS + ") as sysavg, " + 
                "avg(" + REC_DB_TABLE + "." + REC_COLUMN_DIA + ") as diasavg, " +
                "avg(" + REC_DB_TABLE + "." + REC_COLUMN_HR + ") as pulseavg " +
                "from " + REC_DB_TABLE + " " +
                "inner join " + MTH_DB_TABLE + " on " + REC_DB_TABLE + "." + 
                    REC_COLUMN_MONTH + " = " + MTH_DB_TABLE + "." + MTH_COLUMN_ID + " " +
                "where " + REC_DB_TABLE + "." + REC_COLUMN_TYPE +" = 0 and " + 
                REC_DB_TABLE + "." + REC_COLUMN_MONTH + " = ? " +
                "group by tod " +                

                "union all " + 

                "select " + REC_DB_TABLE + "." + REC_COLUMN_ToD + " as tod, " + 
                "min(" + REC_DB_TABLE + "." + REC_COLUMN_ID + ") as " + REC_COLUMN_ID + ", " + 
                "max(" + REC_DB_TABLE + "." + REC_COLUMN_SYS + ") as sysmax, " + 
                "max(" + REC_DB_TABLE + "." + REC_COLUMN_DIA + ") as diasmax, " + 
                "max(" + REC_DB_TABLE + "." + REC_COLUMN_HR + ") as pulsemax, " + 
                "min(" + REC_DB_TABLE + "." + REC_COLUMN_SYS + ") as sysmin, " + 
                "min(" + REC_DB_TABLE + "." + REC_COLUMN_DIA + ") as diasmin, " +
                "min(" + REC_DB_TABLE + "." + REC_COLUMN_HR + ") as pulsemin, " +
                "avg(" + REC_DB_TABLE + "." + REC_COLUMN_SYS + ") as sysavg, " + 
                "avg(" + REC_DB_TABLE + "." + REC_COLUMN_DIA + ") as diasavg, " +
                "avg(" + REC_DB_TABLE + "." + REC_COLUMN_HR + ") as pulseavg " +
                "from " + REC_DB_TABLE + " " +
                "inner join " + MTH_DB_TABLE + " on " + REC_DB_TABLE + "." + 
                    REC_COLUMN_MONTH + " = " + MTH_DB_TABLE + "." + MTH_COLUMN_ID + " " +
                "where " + REC_DB_TABLE + "." + REC_COLUMN_TYPE +" = 0 and " +  
                REC_DB_TABLE + "." + REC_COLUMN_MONTH + " = ? " +
                "group by tod " +
                "order by tod", 
                args);
    }
    
    /**
     * Finds or creates the months row whose key equals l_mdt and returns its _id. When none
     * exists, it inserts one and queries again to read the id. The column index taken from the
     * first cursor stays valid for the second, because both select every column of the same table.
     */
    long getMonthId(Long l_mdt) {
        String[] args = new String[] {String.valueOf(l_mdt)};
        Cursor c = mDB.query(MTH_DB_TABLE, null, MTH_COLUMN_MONTH + " = ?", args, null, null, null);
        int id = c.getColumnIndex (MTH_COLUMN_ID);

        if (c.getCount() > 0) { //there is such a month in our table
            c.moveToFirst();
        } else { //create a new month entry
            ContentValues cv = new ContentValues();
            cv.put(MTH_COLUMN_MONTH, l_mdt);
            mDB.insert(MTH_DB_TABLE, null, cv);
            c.close();
            c = mDB.query(MTH_DB_TABLE, null, MTH_COLUMN_MONTH + " = ?", args, null, null, null);
            c.moveToFirst();
        }
        long result = c.getLong(id);
        c.close();
        return result;
    }

    /**
     * Inserts one record and returns nothing. month_id should come from getMonthId, so that the
     * record joins its month in getStatsQueryByMId and the month-cleanup logic counts it.
     */
    void addRec(int type, Long l_mdt, int rec_tod, Long month_id, 
            int systolic, int diastolic, int stg, int hr, int arr, int side_id, 
            int pos_id, String drug, float dosage, int dose_id, String cmt) {
        ContentValues cv = new ContentValues();
        cv.put(REC_COLUMN_TYPE, type);
        cv.put(REC_COLUMN_mDT, l_mdt);        
        cv.put(REC_COLUMN_ToD, rec_tod);
        cv.put(REC_COLUMN_MONTH, month_id);
        cv.put(REC_COLUMN_SYS, systolic);
        cv.put(REC_COLUMN_DIA, diastolic);
        cv.put(REC_COLUMN_STG, stg);
        cv.put(REC_COLUMN_HR, hr);
        cv.put(REC_COLUMN_AR, arr);
        cv.put(REC_COLUMN_SIDE_ID, side_id);
        cv.put(REC_COLUMN_POS_ID, pos_id);
        cv.put(REC_COLUMN_DRUG, drug);
        cv.put(REC_COLUMN_DOSAGE, dosage);
        cv.put(REC_COLUMN_UNIT, dose_id);
        cv.put(REC_COLUMN_CMT, cmt);
        
        mDB.insert(REC_DB_TABLE, null, cv);
    }
    
    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    long addReminder(int active, String name, Long l_time, int type, int mo, 
            int tu, int we, int th, int fr, int sa, int su) {
        ContentValues cv = new ContentValues();
        cv.put(RDR_COLUMN_ACTIVE, active);
        cv.put(RDR_COLUMN_NAME, name);
        cv.put(RDR_COLUMN_TIME, l_time);
        cv.put(RDR_COLUMN_TYPE, type);
        cv.put(RDR_COLUMN_MO, mo);
        cv.put(RDR_COLUMN_TU, tu);
        cv.put(RDR_COLUMN_WE, we);
        cv.put(RDR_COLUMN_TH, th);
        cv.put(RDR_COLUMN_FR, fr);
        cv.put(RDR_COLUMN_SA, sa);
        cv.put(RDR_COLUMN_SU, su);

        return mDB.insert(RDR_DB_TABLE, null, cv);
    }
    
    Cursor getAllReminders() {
        return mDB.query(RDR_DB_TABLE, null, null, null, null, null, null);
    }
    
    Cursor getReminderById(long id) {
        return mDB.query(RDR_DB_TABLE, null, RDR_COLUMN_ID + " = ?", 
                new String[] { String.valueOf(id) }, null, null, null);    	
    }

    
    /**
     * Counts the records of one month. With GROUP BY and a WHERE that matches nothing, the cursor
     * has no rows, so moveToFirst fails and getInt throws Android's
     * CursorIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException. It is caught here
     * and gives 0.
     */
    int GetRecordsCountByMonth(int month_id) {
        Cursor c = mDB.query(REC_DB_TABLE, new String[] {REC_COLUMN_MONTH,
                "count("+ REC_COLUMN_ID + ") as rcount"}, 
                REC_COLUMN_MONTH + " = ?", new String[] {Integer.toString(month_id)}, 
                REC_COLUMN_MONTH, null, null);
        c.moveToFirst();
        int id = c.getColumnIndex("rcount");
        int count;
        try { 
            count = c.getInt(id); 
        } catch (IndexOutOfBoundsException e) { 
            count = 0; 
        }
        c.close();
        return count;
    }
    
    /**
     * Reads the record's month and counts that month's records before deleting. A count of 1
     * therefore means this record was the last one, and the month row is removed as well.
     */
    boolean delRec(long id) { //returns true if month has been deleted
        Cursor record = getRecordById((int)id);
        int month_id_column = record.getColumnIndex(REC_COLUMN_MONTH); 
        record.moveToFirst();
        int month_id = record.getInt(month_id_column);
        int recordCount = GetRecordsCountByMonth(month_id);
        record.close();
    	
        mDB.delete(REC_DB_TABLE, REC_COLUMN_ID + " = " + id, null);
        if (recordCount == 1) { //this is the last rec for month, delete month
            mDB.delete(MTH_DB_TABLE, MTH_COLUMN_ID + " = " + month_id, null);
            return true;
        } else {
            return false;
        }
    }
    
    void delReminder(long id) {
    	mDB.delete(RDR_DB_TABLE, RDR_COLUMN_ID + "=" + id, null);
    }
    
    /**
     * Takes the count for the old month before the update moves the record. The old month is
     * deleted only if this record was its sole member and month_id now points elsewhere. For
     * example, the only record of month 7 moved to month 9 gives count 1 and 7 != 9, so month 7 is
     * deleted and true is returned. Moving it within month 7 keeps the month.
     */
    boolean updateRec(int id, int type, Long l_mdt, Long month_id, 
            int systolic, int diastolic, int stg, int hr, int arr, int tod, 
            int side_id, int pos_id, String drug, float dosage, int dose_id, 
            String cmt) { 
        //returns true if old month has been deleted

        int recordsInOldMonth;
        long oldMonth;
        Cursor c = null;
        c = getRecordById(id);
    	int month_id_column = c.getColumnIndex(REC_COLUMN_MONTH); 
    	c.moveToFirst();
    	oldMonth=c.getInt(month_id_column);
    	recordsInOldMonth = GetRecordsCountByMonth((int) oldMonth);
    	c.close();
    	
    	//Update the row with the specified id
    	ContentValues cv=new ContentValues();
    	cv.put(REC_COLUMN_TYPE, type);
    	cv.put(REC_COLUMN_mDT, l_mdt);
    	cv.put(REC_COLUMN_MONTH, month_id);
    	cv.put(REC_COLUMN_SYS, systolic);
    	cv.put(REC_COLUMN_DIA, diastolic);
    	cv.put(REC_COLUMN_STG, stg);
    	cv.put(REC_COLUMN_HR, hr);
        cv.put(REC_COLUMN_AR, arr);
        cv.put(REC_COLUMN_ToD, tod);
        cv.put(REC_COLUMN_SIDE_ID, side_id);
        cv.put(REC_COLUMN_POS_ID, pos_id);
        cv.put(REC_COLUMN_DRUG, drug);
        cv.put(REC_COLUMN_DOSAGE, dosage);
        cv.put(REC_COLUMN_UNIT, dose_id);
        cv.put(REC_COLUMN_CMT, cmt);
    	mDB.update(REC_DB_TABLE, cv, REC_COLUMN_ID + " = ?", 
                new String[] { String.valueOf(id) } );
    	// The comparison widens oldMonth and unboxes month_id to long.
    	if (recordsInOldMonth == 1 && oldMonth != month_id) { //delete old month
            mDB.delete(MTH_DB_TABLE, MTH_COLUMN_ID + " = " + oldMonth, null);
            return true;
        } else {
    	    return false;
    	}
    }

    void updateReminder(long id, int active, String name, long l_time, int type,
            int mo, int tu, int we, int th, int fr, int sa, int su) {
        ContentValues cv = new ContentValues();
        cv.put(RDR_COLUMN_ACTIVE, active);
        cv.put(RDR_COLUMN_NAME, name);
        cv.put(RDR_COLUMN_TIME, l_time);
        cv.put(RDR_COLUMN_TYPE, type);
        cv.put(RDR_COLUMN_MO, mo);
        cv.put(RDR_COLUMN_TU, tu);
        cv.put(RDR_COLUMN_WE, we);
        cv.put(RDR_COLUMN_TH, th);
        cv.put(RDR_COLUMN_FR, fr);
        cv.put(RDR_COLUMN_SA, sa);
        cv.put(RDR_COLUMN_SU, su);
        mDB.update(RDR_DB_TABLE, cv, RDR_COLUMN_ID + " = ?", 
                new String[] { String.valueOf(id) });
    }

    /**
     * Changes only the time column and leaves the active flag and weekday flags as they are.
     */
    void updateReminderTime(long id, long l_time) {
        ContentValues cv = new ContentValues();
        cv.put(RDR_COLUMN_TIME, l_time);
        mDB.update(RDR_DB_TABLE, cv, RDR_COLUMN_ID + " = ?", 
                new String[] { String.valueOf(id) });
    }

    void setReminderInactive(long id) {
        ContentValues cv = new ContentValues();
        cv.put(RDR_COLUMN_ACTIVE, 0);
        mDB.update(RDR_DB_TABLE, cv, RDR_COLUMN_ID + " = ?", 
                new String[] { String.valueOf(id) });
    }
    
    /**
     * Sets stage to 0 on every record whose stage is 1 and whose systolic is below 90 or diastolic
     * below 60. The integer affinity of these columns lets SQLite compare the bound string
     * arguments as numbers.
     */
    void updateHypotensionRecords() {
        ContentValues cv = new ContentValues();
        cv.put(REC_COLUMN_STG, 0);
        String[] args = { String.valueOf(90), String.valueOf(60), String.valueOf(1) };
        mDB.update(REC_DB_TABLE, cv, "(" + REC_COLUMN_SYS + " < ? OR " + 
                REC_COLUMN_DIA + " < ?) AND " + REC_COLUMN_STG + " = ?", args);
    }
    
    /**
     * Type 0 records in the half-open range [timestart, timeend), oldest first, with time,
     * systolic, diastolic and pulse only.
     */
    Cursor getRecordsBetweenTwoDates(long timestart, long timeend) {
        return mDB.query(REC_DB_TABLE, 
                new String[] {REC_COLUMN_mDT, REC_COLUMN_SYS, REC_COLUMN_DIA, 
                    REC_COLUMN_HR},
                REC_COLUMN_TYPE + " = 0 AND " + 
                REC_COLUMN_mDT + " >= ? AND " + REC_COLUMN_mDT + " < ?", 
		new String[] { Long.toString(timestart), Long.toString(timeend) }, 
		null, null, REC_COLUMN_mDT);

    }

    /**
     * One row per stage value with the number of type 0 records in the range, ordered by stage.
     */
    Cursor getStagesBetweenTwoDates(long timestart, long timeend) {
        return mDB.query(REC_DB_TABLE, 
                new String[] {REC_COLUMN_STG, 
                    "count("+ REC_COLUMN_ID + ") as rcount"},
                REC_COLUMN_TYPE + " = 0 AND " + 
                REC_COLUMN_mDT + " >= ? AND " + REC_COLUMN_mDT + " < ?", 
		new String[] { Long.toString(timestart), Long.toString(timeend) }, 
		REC_COLUMN_STG, null, REC_COLUMN_STG);

    }
    
    /**
     * Unlike the other range queries, this one has no type filter, so it returns records of every
     * type, oldest first.
     */
    Cursor getRecordsWithAllColumnsBetweenTwoDates(long timestart, long timeend) {
        return mDB.query(REC_DB_TABLE, 
                new String[] {REC_COLUMN_TYPE, REC_COLUMN_mDT, REC_COLUMN_SYS, 
                    REC_COLUMN_DIA, REC_COLUMN_HR, REC_COLUMN_STG, REC_COLUMN_AR,
                    REC_COLUMN_ToD, REC_COLUMN_SIDE_ID, REC_COLUMN_POS_ID,
                    REC_COLUMN_DRUG, REC_COLUMN_DOSAGE, REC_COLUMN_UNIT, 
                    REC_COLUMN_CMT},
                REC_COLUMN_mDT + " >= ? AND " + REC_COLUMN_mDT + " < ?", 
        new String[] { Long.toString(timestart), Long.toString(timeend) }, 
        null, null, REC_COLUMN_mDT);
    }

    /**
     * Picks the bucket size from the span in whole days, 86400000 ms each. For example, a 30-day
     * span gives 30, which is not below 15 but is below 92, so it groups by week with labels such
     * as "w05.2024". Spans under 15 days group by day, and spans of 92 days or more group by
     * month. strftime reads mdatetime as seconds since the epoch in UTC, so the buckets follow UTC
     * dates.
     */
    Cursor getRecordsCountByDates(long timestart, long timeend) {
        long days = (timeend - timestart) / 86400000L;
        String format;
        if (days < 15L) { //group by day
            format = "%d.%m.%Y";
        } else if (days < 92L) { //group by week
            format = "w%W.%Y";
        } else { //group by month
            format = "%m.%Y";
        }
        // The same expression serves as both the selected label and the GROUP BY key, so every row
        // holds one bucket and its record count.
        String datepoint = "strftime('" + format + "'," + REC_COLUMN_mDT + "/1000,'unixepoch')";
        return mDB.query(REC_DB_TABLE, 
                new String[] {datepoint + " as datepoint", 
                    "count("+ REC_COLUMN_ID + ") as rcount"},
                REC_COLUMN_mDT + " >= ? AND " + REC_COLUMN_mDT + " < ?", 
        new String[] { Long.toString(timestart), Long.toString(timeend) }, 
        datepoint, null, REC_COLUMN_mDT);
    }
    
    int getTotalRecordsCount() {
        // Counts every row of every type by taking the cursor size, without SQL count().
        Cursor c = mDB.query(REC_DB_TABLE, new String[] {REC_COLUMN_ID}, null, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
    
    int getRecordsCountBetweenTwoDates(long timestart, long timeend) {
        // Counts records of every type in [timestart, timeend).
        Cursor c = mDB.query(REC_DB_TABLE, new String[] {REC_COLUMN_ID}, REC_COLUMN_mDT + 
                " >= ? AND " + REC_COLUMN_mDT + " < ?",
                new String[] {Long.toString(timestart), Long.toString(timeend) }, 
                null, null, REC_COLUMN_mDT);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * The min() aggregate without GROUP BY always returns exactly one row, so moveToFirst succeeds
     * even when the table is empty, and the value is then NULL.
     */
    long getMinDate() {
        Cursor c = mDB.query(REC_DB_TABLE, new String[] { "min("+ REC_COLUMN_mDT + 
                ") as mindate" }, null, null, null, null, null);
        int id = c.getColumnIndex("mindate");
        c.moveToFirst();
        long result = c.getLong(id);
        c.close();
        return result;
    }
    
    /**
     * Like getMinDate: one aggregate row, holding NULL when there are no records.
     */
    long getMaxDate() {
        Cursor c = mDB.query(REC_DB_TABLE, new String[] { "max("+ REC_COLUMN_mDT + 
                ") as maxdate" }, null, null, null, null, null);
        int id = c.getColumnIndex("maxdate");
        c.moveToFirst();
        long result = c.getLong(id);
        c.close();
        return result;
    }
    
    /**
     * Moves every month key to the first instant of its month in GMT, merges months that end up
     * with the same key, and then deletes months that have no records left.
     */
    void updateMonthTableToGMT() {
        //recalculate months as GMT
        Cursor c = mDB.query(MTH_DB_TABLE, null, null, null, null, null, null);
        // Each pass reads rows only when its query has any, so an empty months table is left as is.
        if (c.moveToFirst()) do {
            int id = c.getColumnIndex(MTH_COLUMN_ID);
            int month_id_column = c.getColumnIndex(MTH_COLUMN_MONTH);
            // The stored timestamp is read in the device's default time zone, and its year and
            // month are then fixed at day 1, 00:00:00.000 GMT. For example, a key at local
            // midnight on 1 March in a zone 3 hours ahead of GMT reads as March and becomes 1
            // March 00:00 GMT.
            Calendar cMonth = Calendar.getInstance();
            Calendar cGmt = Calendar.getInstance();
            cMonth.setTimeInMillis(c.getLong(month_id_column));
            cGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            cGmt.set(Calendar.YEAR, cMonth.get(Calendar.YEAR));
            cGmt.set(Calendar.MONTH, cMonth.get(Calendar.MONTH));
            cGmt.set(Calendar.DAY_OF_MONTH, 1);
            cGmt.set(Calendar.HOUR_OF_DAY, 0);
            cGmt.set(Calendar.MINUTE, 0);
            cGmt.set(Calendar.SECOND, 0);
            cGmt.set(Calendar.MILLISECOND, 0);
            ContentValues cv = new ContentValues();
            cv.put(MTH_COLUMN_MONTH, cGmt.getTimeInMillis());
            mDB.update(MTH_DB_TABLE, cv, MTH_COLUMN_ID + " = ?", 
                    new String[] { String.valueOf(c.getLong(id)) });
        } while (c.moveToNext());
        c.close();
        // now combine months with same GMT representation
        Cursor months = mDB.query(MTH_DB_TABLE, 
                new String[]{MTH_COLUMN_MONTH + ", min(" + MTH_COLUMN_ID + ") as minid, count(" + 
                        MTH_COLUMN_ID + ") as cntid"}, 
                null, null, MTH_COLUMN_MONTH, null, null);
        // Groups months by their new key. Where a key occurs more than once, every record that
        // points at any of those month ids is moved to the smallest id, which leaves the other ids
        // without records for the next pass.
        if (months.moveToFirst()) do {
            int cnt_id_column = months.getColumnIndex("cntid");
            int mth_id_column = months.getColumnIndex(MTH_COLUMN_MONTH);
            int min_id_column = months.getColumnIndex("minid");
            if (months.getInt(cnt_id_column) > 1) {
                Cursor sameMonths = mDB.query(MTH_DB_TABLE, null, MTH_COLUMN_MONTH + 
                        " = ?", 
                        new String[] { String.valueOf(months.getLong(mth_id_column)) }, 
                        null, null, null);
                sameMonths.moveToFirst();
                do {
                    int id = sameMonths.getColumnIndex(MTH_COLUMN_ID);
                    ContentValues cv = new ContentValues();
                    // Includes the update for the smallest id itself, which writes the value it
                    // already has.
                    cv.put(REC_COLUMN_MONTH, months.getLong(min_id_column));
                    mDB.update(REC_DB_TABLE, cv, REC_COLUMN_MONTH + " = ?", 
                            new String[] { String.valueOf(sameMonths.getLong(id)) } );
                } while (sameMonths.moveToNext());
                sameMonths.close();
            }
        } while (months.moveToNext());
        months.close();
        // and delete unused months
        Cursor emptyMonths = mDB.query(MTH_DB_TABLE, null, null, null, 
                null, null, null);
        // Removes each month that has no records, including the duplicates emptied by the merge
        // pass.
        if (emptyMonths.moveToFirst()) do {
            int id = emptyMonths.getColumnIndex(MTH_COLUMN_ID);
            int recordCount = GetRecordsCountByMonth(emptyMonths.getInt(id));
            if (recordCount == 0) { //this month is unused, delete it
                mDB.delete(MTH_DB_TABLE, MTH_COLUMN_ID + 
                        " = " + emptyMonths.getInt(id), null);                        
            }
        } while (emptyMonths.moveToNext());
        emptyMonths.close();
    }
}
