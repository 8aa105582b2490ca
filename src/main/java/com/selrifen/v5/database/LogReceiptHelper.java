/*
 * SQLite store for purchase receipts, keyed by order id so each order has at most one row. Reads
 * use bound query arguments and always close their cursors, while writes go through
 * SQLiteOpenHelper's shared writable database. createLogReceipt inserts or replaces a row,
 * updateLogReceipt only changes an existing row, and deleteOrderId removes one.
 */
package com.selrifen.v5.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of purchase receipts, one row per order id.
 */
public class LogReceiptHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "gmo_log_receipt.db";
    /**
     * Raising this version makes onUpgrade drop the table together with every stored receipt.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "log_receipt";
    private static final String KEY_ORDER_ID = "order_id";
    private static final String KEY_RECEIPT = "receipt";
    private static final String KEY_TIME = "time";

    public LogReceiptHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The TEXT PRIMARY KEY makes order ids unique, which the REPLACE conflict rule in
        // createLogReceipt depends on.
        db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ORDER_ID + " TEXT PRIMARY KEY, "
                + KEY_RECEIPT + " TEXT, " + KEY_TIME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public boolean isExistsReceiptLocal(String orderId) {
        // A null order id is queried as "" because bind arguments cannot be null; it then matches
        // only a row stored with an empty id.
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + TABLE + " WHERE " + KEY_ORDER_ID + " = ?",
                new String[]{orderId == null ? "" : orderId});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** The stored receipt, or an empty one (order id "") when there is none. */
    public LogReceipt getLogReceipt(String orderId) {
        LogReceipt logReceipt = new LogReceipt();
        // Starting with order id "" lets callers detect a missing row without a null check;
        // receipt and time stay null in that case.
        logReceipt.setOrderId("");
        Cursor c = getReadableDatabase().rawQuery("SELECT " + KEY_ORDER_ID + ", " + KEY_RECEIPT + ", " + KEY_TIME
                + " FROM " + TABLE + " WHERE " + KEY_ORDER_ID + " = ?", new String[]{orderId == null ? "" : orderId});
        try {
            if (c.moveToFirst()) {
                logReceipt.setOrderId(c.getString(0));
                logReceipt.setReceipt(c.getString(1));
                logReceipt.setTime(c.getString(2));
            }
        } finally {
            c.close();
        }
        return logReceipt;
    }

    public void createLogReceipt(LogReceipt logReceipt) {
        // CONFLICT_REPLACE overwrites the existing row for the same order id instead of failing on
        // the unique key.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values(logReceipt), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateLogReceipt(LogReceipt logReceipt) {
        // Changes nothing when no row has this order id; unlike createLogReceipt, it never
        // inserts.
        getWritableDatabase().update(TABLE, values(logReceipt), KEY_ORDER_ID + " = ?", new String[]{logReceipt.getOrderId()});
    }

    public void deleteOrderId(String orderId) {
        // Unlike the reads, the order id is bound as given; SQLite bind arguments reject null, so
        // a null id throws IllegalArgumentException.
        getWritableDatabase().delete(TABLE, KEY_ORDER_ID + " = ?", new String[]{orderId});
    }

    private ContentValues values(LogReceipt logReceipt) {
        ContentValues values = new ContentValues();
        values.put(KEY_ORDER_ID, logReceipt.getOrderId());
        values.put(KEY_RECEIPT, logReceipt.getReceipt());
        values.put(KEY_TIME, logReceipt.getTime());
        return values;
    }
}
