// Stand-in for DBFlow's Property (not the real library): a column of a generated table and the
// comparisons the app builds on it. The column is written without its table, as DBFlow does, so a
// condition on another table's column of the same name also works (User.getSession).
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;

public class Property<T> implements IProperty {

    private final String column;

    public Property(Class<?> table, String columnName) {
        column = QueryBuilder.quoteIfNeeded(columnName);
    }

    @Override
    public String getQuery() {
        return column;
    }

    public Operator<T> eq(T value) {
        return new Operator<>(column, "=", value);
    }

    public Operator<T> notEq(T value) {
        return new Operator<>(column, "!=", value);
    }

    public Operator<T> greaterThanOrEq(T value) {
        return new Operator<>(column, ">=", value);
    }
}
