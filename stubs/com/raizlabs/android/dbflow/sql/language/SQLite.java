// Stand-in for DBFlow's SQLite query entry points (not the real library).
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class SQLite {

    /**
     * With no properties, SELECT *.
     */
    public static Select select(IProperty... properties) {
        return new Select(false, properties);
    }

    /**
     * With no properties, SELECT COUNT(*).
     */
    public static Select selectCountOf(IProperty... properties) {
        return new Select(true, Method.count(properties));
    }

    public static Delete delete() {
        return new Delete();
    }

    public static <T> From<T> delete(Class<T> table) {
        return delete().from(table);
    }

    public static <T> Update<T> update(Class<T> table) {
        return new Update<>(table);
    }
}
