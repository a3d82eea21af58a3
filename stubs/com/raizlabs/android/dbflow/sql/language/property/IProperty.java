// Stand-in for DBFlow's IProperty (not the real library): anything that can stand as a column in a
// select list or an ORDER BY.
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {
    String getQuery();
}
