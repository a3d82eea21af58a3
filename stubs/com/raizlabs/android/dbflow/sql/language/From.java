// Stand-in for DBFlow's From (not the real library): the start of a SELECT, DELETE or UPDATE on one
// table; the query runs through a Where, with or without conditions.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.List;

public class From<T> {

    final Class<T> table;
    final String head;
    final List<Object> headArgs;
    final boolean countOf;

    From(Class<T> table, String head, List<Object> headArgs, boolean countOf) {
        this.table = table;
        this.head = head;
        this.headArgs = headArgs;
        this.countOf = countOf;
    }

    /**
     * Several conditions are joined with AND.
     */
    public Where<T> where(SQLOperator... conditions) {
        Where<T> where = new Where<>(this);
        for (SQLOperator condition : conditions) {
            where.and(condition);
        }
        return where;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        return where().orderBy(property, ascending);
    }

    public List<T> queryList() {
        return where().queryList();
    }

    public T querySingle() {
        return where().querySingle();
    }

    public FlowCursor query() {
        return where().query();
    }

    public void execute() {
        where().execute();
    }
}
