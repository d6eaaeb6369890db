/*
 * Stand-in for the alarm-clock app's provider, content://com.android.alarmclock/alarm, which
 * belongs to another app. It keeps its alarms in memory with the columns HomePage reads; tests
 * and runs register it with Robolectric under the authority com.android.alarmclock.
 */
package com.gartalin.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AlarmProvider extends ContentProvider {
    public static final String[] COLUMNS = {
        "_id", "hour", "minutes", "daysofweek", "alarmtime", "enabled", "vibrate", "message", "alert" };

    private final List<ContentValues> mAlarms = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        // Returns every alarm in insertion order, ignoring selection and sort order, which the
        // real provider applies.
        for (ContentValues alarm : mAlarms) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = alarm.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues alarm = new ContentValues(values);
        long id = mAlarms.size() + 1;
        alarm.put("_id", id);
        mAlarms.add(alarm);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update and delete change nothing and report 0, unlike the real provider.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
