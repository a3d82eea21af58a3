/*
 * Wraps a cursor so that a lookup of the "_id" column, which Android's CursorAdapter requires,
 * resolves to a chosen existing column when the query has no "_id" of its own.
 */
package com.renbevo.innerbalance.utils;

import android.database.Cursor;
import android.database.CursorWrapper;

public class NoIdCursorWrapper extends CursorWrapper {

    private int idColumnIndex;

    public NoIdCursorWrapper(Cursor cursor, int idColumnIndex) {
        super(cursor);
        this.idColumnIndex = idColumnIndex;
    }

    public NoIdCursorWrapper(Cursor cursor, String idColumnName) {
        super(cursor);
        // If the named column is absent, this is -1, and "_id" lookups still fail.
        idColumnIndex = cursor.getColumnIndex(idColumnName);
    }

    @Override
    public int getColumnIndex(String columnName) {
        int columnIndex = super.getColumnIndex(columnName);
        // A real "_id" column always takes precedence over the substitute.
        if (columnIndex < 0 && "_id".equals(columnName)) {
            columnIndex = idColumnIndex;
        }
        return columnIndex;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        int columnIndex = getColumnIndex(columnName);
        if (columnIndex >= 0) {
            return columnIndex;
        } else {
            // Reached only when the name is missing, so that the wrapped cursor raises its
            // exception.
            return super.getColumnIndexOrThrow(columnName);
        }
    }
}
