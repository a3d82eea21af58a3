// Stand-in for DBFlow's SQLiteType (not the real library): the column types the app's migrations add.
package com.raizlabs.android.dbflow.sql;

public enum SQLiteType {
    INTEGER
}
