// Stand-in for DBFlow's Select (not the real library).
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.ArrayList;

/**
 * Unlike DBFlow's Select, this stub has no distinct(), and from is its only public method.
 */
public class Select {

    private final boolean countOf;
    private final IProperty[] properties;

    Select(boolean countOf, IProperty... properties) {
        this.countOf = countOf;
        this.properties = properties;
    }

    public <T> From<T> from(Class<T> table) {
        StringBuilder columns = new StringBuilder();
        for (IProperty property : properties) {
            columns.append(columns.length() == 0 ? "" : ",").append(property.getQuery());
        }
        return new From<>(table, "SELECT " + (columns.length() == 0 ? "*" : columns) + " FROM "
                + FlowManager.getTableName(table), new ArrayList<>(), countOf);
    }
}
