// Stand-in for DBFlow's Operator (not the real library): "`column` op value". The value goes through
// the type converter registered for its class (Boolean to 0/1, Date to millis) and is bound as a
// parameter; null is written as NULL, so eq(null) matches no row, as in DBFlow.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.TypeConverter;

import java.util.List;

public class Operator<T> implements SQLOperator {

    private final String column;
    private final String operation;
    private final T value;

    public Operator(String column, String operation, T value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        sql.append(column).append(operation);
        Object dbValue = value;
        if (value != null) {
            TypeConverter converter = FlowManager.getTypeConverterForClass(value.getClass());
            if (converter != null) {
                dbValue = converter.getDBValue(value);
            }
        }
        if (dbValue == null) {
            sql.append("NULL");
        } else {
            sql.append('?');
            args.add(dbValue);
        }
    }
}
