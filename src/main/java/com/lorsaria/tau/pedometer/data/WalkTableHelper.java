/*
 * Base SQLite helper for a table with date, count and duration columns, where date serves as the
 * lookup key and the table name doubles as the database name. Subclasses supply the name and a row
 * count and may override onCreate and onUpgrade.
 */
package com.lorsaria.tau.pedometer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WalkTableHelper extends SQLiteOpenHelper {
    protected String tableName;
    private String createTableSql;
    /**
     * Only stored here; subclasses decide how many rows to create from it.
     */
    protected long rowCount;

    public WalkTableHelper(Context context, int version, String tableName, long rowCount) {
        super(context, tableName, null, version);
        this.tableName = tableName;
        this.rowCount = rowCount;

        // Assigned after super returns; this works because onCreate runs when the database is
        // first opened, not inside the constructor.
        this.createTableSql = "CREATE TABLE " + this.tableName
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,count INTEGER,duration INTEGER)";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        this.onCreate(db);
    }

    public void insertRecord(SQLiteDatabase db, long key, long count, long duration) {
        ContentValues values = new ContentValues();
        values.put("date", key);
        values.put("count", count);
        values.put("duration", duration);
        db.insert(tableName, "", values);
    }

    public void updateRecord(SQLiteDatabase db, long key, long count, long duration) {
        // Changes every row whose date equals key; if none matches, nothing is written and no row
        // is added.
        String where = "date=" + key;
        ContentValues values = new ContentValues();
        values.put("count", count);
        values.put("duration", duration);
        db.update(tableName, values, where, null);
    }

    public void clearAll(SQLiteDatabase db) {
        // Removes all rows but keeps the table.
        db.delete(tableName, null, null);
    }

}
