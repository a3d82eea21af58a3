// Stand-in for DBFlow's OperatorGroup (not the real library): conditions joined by AND/OR in the
// order given. clause() puts the group in parentheses; the separator of its first condition is
// dropped, so clause().or(a).or(b) is "(a OR b)".
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.List;

public class OperatorGroup implements SQLOperator {

    private final boolean parenthesized;
    private final List<String> separators = new ArrayList<>();
    private final List<SQLOperator> conditions = new ArrayList<>();

    private OperatorGroup(boolean parenthesized) {
        this.parenthesized = parenthesized;
    }

    public static OperatorGroup clause() {
        return new OperatorGroup(true);
    }

    // The flat list behind Where: where(a).and(b).or(c) is "a AND b OR c".
    static OperatorGroup nonGroupingClause() {
        return new OperatorGroup(false);
    }

    public OperatorGroup and(SQLOperator condition) {
        separators.add(" AND ");
        conditions.add(condition);
        return this;
    }

    public OperatorGroup or(SQLOperator condition) {
        separators.add(" OR ");
        conditions.add(condition);
        return this;
    }

    boolean isEmpty() {
        return conditions.isEmpty();
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        if (parenthesized) {
            sql.append('(');
        }
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sql.append(separators.get(i));
            }
            conditions.get(i).appendConditionToQuery(sql, args);
        }
        if (parenthesized) {
            sql.append(')');
        }
    }
}
