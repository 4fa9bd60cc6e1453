/*
 * Stores per-hour walking rows (date, hour, step count, walk time) in one SQLite table and answers
 * the chart and cleanup queries on it. Each method works on the SQLiteDatabase the caller passes
 * in, so opening and closing it stay with the caller. Dates are compared as plain integers, so
 * start, end, day and limit must use the same encoding that insertHour wrote.
 */
package com.lorsaria.tau.pedometer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DailyWalkDbHelper extends SQLiteOpenHelper {
    /**
     * Also passed to the superclass as the database file name, so the table and the database share
     * one name.
     */
    private static String tableName;

    static {
        tableName = "DAY_WALK_COUNT";
    }

    /**
     * Built from tableName during static initialization, which runs in text order; the static
     * block above must stay before this line or the statement would read "CREATE TABLE null".
     */
    private static final String createTableSql = "CREATE TABLE " + tableName
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,hour INTEGER,count INTEGER,cal REAL,walk_time INTEGER,distance INTEGER)";


    public DailyWalkDbHelper(Context context, int version) {
        super(context, tableName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and every stored row before recreating it empty.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        this.onCreate(db);
    }


    public Cursor queryRange(SQLiteDatabase db, long start, long end) {
        String[] columns = new String[]{"date", "SUM(count)", "SUM(walk_time)"};
        String[] constr = new String[]{String.valueOf(start), String.valueOf(end)};
        // One row per distinct date in the inclusive range start to end, with that day's summed
        // count and walk_time, ordered by date.
        return db.query(tableName, columns, "date BETWEEN ? and ?", constr, "date", null, "date ASC");
    }

    public void resetInvalidRows(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("count", 0);
        values.put("walk_time", 0);
        // Rows with a count outside 0 to 100000000 or a walk_time outside 0 to 10000000000 keep
        // their date and hour but get both values set to 0.
        db.update(tableName, values, "count < 0 or count > 100000000 or walk_time < 0 or walk_time > 10000000000", null);
    }

    public void deleteDay(SQLiteDatabase db, long day) {
        String where = "date=" + day;
        db.delete(tableName, where, null);
    }

    public void insertHour(SQLiteDatabase db, long day, int hour,
                           long value, long duration) {

        ContentValues values = new ContentValues();
        // cal and distance are not set here, so rows created by this method hold NULL in those
        // columns.
        values.put("date", day);
        values.put("hour", hour);
        values.put("count", value);
        values.put("walk_time", duration);
        db.insert(tableName, "", values);
    }

    public Cursor queryDayDates(SQLiteDatabase db) {
        final String[] columns = new String[]{"date"};
        // Distinct dates that have an hour 0 row, oldest first.
        return db.query(true, tableName, columns, "hour=0", null, null, null, "date ASC", null);
    }

    public Cursor querySums(SQLiteDatabase db, long start, long end) {
        String[] columns = new String[]{
                "SUM(count)", "SUM(walk_time)"};
        String[] constr = new String[]{String.valueOf(start), String.valueOf(end)};
        // Returns a single row summing count and walk_time over the inclusive date range, skipping
        // rows whose walk_time is 0.
        return db.query(tableName, columns, "walk_time <> 0 and date BETWEEN ? and ?", constr, null, null, null);
    }

    public void deleteBefore(SQLiteDatabase db, long limit) {
        // Strictly earlier dates only; a row dated exactly limit is kept.
        String where = "date<" + limit;
        db.delete(tableName, where, null);
    }

    public Cursor queryAllDates(SQLiteDatabase db) {
        String[] columns = new String[]{"date"};
        return db.query(true, tableName, columns, null, null, null, null, "date ASC", null);
    }

    public Cursor queryDayRows(SQLiteDatabase db, long day) {
        String where = "date=" + day;
        String[] columns = new String[]{"count", "walk_time", "cal", "distance"};
        return db.query(tableName, columns, where, null, null, null, "hour ASC");
    }

    public Cursor queryHourlyRows(SQLiteDatabase db) {
        String[] columns = new String[]{
                "date", "hour", "count", "walk_time"};
        // Every row except those with hour 24, ordered by date and then by hour.
        return db.query(tableName, columns, "hour <> 24", null, null, null, "date ASC,hour ASC");
    }
}
