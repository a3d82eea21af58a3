// Stand-in for DBFlow's Where (not the real library): builds the statement with its values as
// parameters and runs it on the table's database, or on the wrapper given (as inside a migration).
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {

    private final From<T> from;
    private final OperatorGroup conditions = OperatorGroup.nonGroupingClause();
    private final StringBuilder orderBy = new StringBuilder();

    Where(From<T> from) {
        this.from = from;
    }

    public Where<T> and(SQLOperator condition) {
        conditions.and(condition);
        return this;
    }

    public Where<T> or(SQLOperator condition) {
        conditions.or(condition);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ",")
                .append(property.getQuery()).append(ascending ? " ASC" : " DESC");
        return this;
    }

    /**
     * The open cursor; the caller closes it.
     */
    public FlowCursor query() {
        List<Object> args = new ArrayList<>();
        String sql = getQuery(args);
        return database().rawQuery(sql, args);
    }

    /**
     * Never null: an empty list when no row matches.
     */
    public List<T> queryList() {
        return load("");
    }

    /**
     * The first matching row, or null.
     */
    public T querySingle() {
        List<T> models = load(" LIMIT 1");
        return models.isEmpty() ? null : models.get(0);
    }

    /**
     * The number of matching rows. After selectCountOf() the statement is itself the count; any
     * other select is counted as a subquery, so the callers' "count() > 0" means "has rows".
     */
    public long count() {
        return count(database());
    }

    public boolean hasData(DatabaseWrapper wrapper) {
        return count(wrapper) > 0;
    }

    public void execute() {
        execute(database());
    }

    public void execute(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        String sql = getQuery(args);
        wrapper.executeUpdateDelete(sql, args);
    }

    private long count(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        String sql = getQuery(args);
        if (!from.countOf) {
            sql = "SELECT COUNT(*) FROM (" + sql + ")";
        }
        return wrapper.longForQuery(sql, args);
    }

    // Each row is loaded by the table's own loadFromCursor, which may run further queries (the
    // foreign user or session) while this cursor is still open.
    private List<T> load(String suffix) {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(from.table);
        List<Object> args = new ArrayList<>();
        String sql = getQuery(args) + suffix;
        List<T> models = new ArrayList<>();
        FlowCursor cursor = database().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    private String getQuery(List<Object> args) {
        StringBuilder sql = new StringBuilder(from.head);
        args.addAll(from.headArgs);
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ");
            conditions.appendConditionToQuery(sql, args);
        }
        return sql.append(orderBy).toString();
    }

    private DatabaseWrapper database() {
        return FlowManager.getDatabaseForTable(from.table).getWritableDatabase();
    }
}
