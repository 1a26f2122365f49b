package com.velrodor.falcontrack.droid.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import java.util.HashSet;

/**
 * A {@link CursorLoader} that keeps only the first row of each set of rows equal in the distinct
 * columns, e.g. one row per phone number when a contact has the number stored twice. The phone
 * column is compared by its digits alone, so "+1 555-0100" and "15550100" are the same.
 */
public class ContactCursorLoader extends CursorLoader {

    private final int[] distinctColumns;
    private final int phoneColumn;
    // made here, on the thread that has a looper: the loading thread has none
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    public ContactCursorLoader(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder, int[] distinctColumns, int phoneColumn) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.distinctColumns = distinctColumns;
        this.phoneColumn = phoneColumn;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        if (cursor == null) return null;
        MatrixCursor distinct = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
        HashSet<String> keys = new HashSet<>();
        try {
            while (cursor.moveToNext()) {
                StringBuilder key = new StringBuilder();
                for (int column : distinctColumns) {
                    String value = cursor.getString(column);
                    if (value != null && column == phoneColumn) value = value.replaceAll("\\D", "");
                    key.append(value).append('\u0000');
                }
                if (keys.add(key.toString())) {
                    Object[] row = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER: row[i] = cursor.getLong(i); break;
                            case Cursor.FIELD_TYPE_FLOAT: row[i] = cursor.getDouble(i); break;
                            case Cursor.FIELD_TYPE_BLOB: row[i] = cursor.getBlob(i); break;
                            case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
                            default: row[i] = cursor.getString(i);
                        }
                    }
                    distinct.addRow(row);
                }
            }
        } finally {
            cursor.close();
        }
        // The copy is watched instead of the provider's cursor, so a change to the contacts still
        // reloads the list.
        distinct.setNotificationUri(getContext().getContentResolver(), getUri());
        distinct.registerContentObserver(observer);
        return distinct;
    }
}
