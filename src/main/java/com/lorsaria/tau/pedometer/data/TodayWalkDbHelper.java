/*
 * Keeps one day of walking samples in TODAY_WALK_COUNT, created with 24 zeroed rows keyed by
 * hourly millisecond timestamps so later writes can update rows by key. Upgrades add the duration
 * column to pre-version-2 tables instead of dropping data as the base helper does.
 */
package com.lorsaria.tau.pedometer.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsaria.tau.pedometer.util.PedometerUtil;

import java.util.Calendar;

public class TodayWalkDbHelper extends WalkTableHelper {

    public TodayWalkDbHelper(Context context, int version) {
        super(context, version, "TODAY_WALK_COUNT", 24);
    }


    public Cursor queryRange(SQLiteDatabase db, long start, long end) {
        String[] columns = new String[]{"count", "duration"};
        String[] constr = new String[]{String.valueOf(start), String.valueOf(end)};
        // Both bounds are inclusive; rows come back oldest first.
        return db.query(tableName, columns, "date BETWEEN ? and ?", constr, null, null, "date ASC");
    }

    public void addDurationColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + tableName
                + " ADD COLUMN duration INTEGER DEFAULT 0;";
        db.execSQL(sql);
    }

    public Cursor queryAll(SQLiteDatabase db) {
        String[] columns = new String[]{"count", "duration"};
        return db.query(tableName, columns, null, null, null, null, null);
    }

    public Cursor queryMinDate(SQLiteDatabase db) {
        // An aggregate without GROUP BY, so the cursor has one row even on an empty table, holding
        // NULL in that case.
        String[] columns = new String[]{" min(date)"};
        return db.query(tableName, columns, null, null, null, null, null);
    }

    /**
     * Inserts rowCount zeroed rows, hour by hour, starting at the start of the day. The
     * millisecond keys are what updateRecord later matches on date.
     */
    public void insertDayPlaceholders(SQLiteDatabase db) {
        // Keys start at the value from PedometerUtil.getDayStartMillis and each loop step adds one
        // hour, giving +0h through +23h.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(PedometerUtil.getDayStartMillis());
        for (int i = 0; i < rowCount; i++, calendar.add(Calendar.HOUR_OF_DAY, 1)) {
            this.insertRecord(db, calendar.getTimeInMillis(), 0, 0);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        insertDayPlaceholders(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Add duration column in version 2
        if (oldVersion < 2) {
            addDurationColumn(db);
        }
    }
}
