// Stand-in for DBFlow's Update (not the real library): UPDATE `table` SET a=?,b=? followed by
// where(...).execute().
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike DBFlow, where set returns a Set, this stub's set returns a From.
 */
public class Update<T> {

    private final Class<T> table;

    Update(Class<T> table) {
        this.table = table;
    }

    public From<T> set(SQLOperator... conditions) {
        StringBuilder sql = new StringBuilder("UPDATE " + FlowManager.getTableName(table) + " SET ");
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < conditions.length; i++) {
            if (i > 0) {
                sql.append(',');
            }
            conditions[i].appendConditionToQuery(sql, args);
        }
        return new From<>(table, sql.toString(), args, false);
    }
}
