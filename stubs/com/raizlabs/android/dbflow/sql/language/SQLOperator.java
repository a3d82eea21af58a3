// Stand-in for DBFlow's SQLOperator (not the real library): a condition that writes itself into a
// statement, with its values added as bind parameters.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLOperator {
    void appendConditionToQuery(StringBuilder sql, List<Object> args);
}
