// Stand-in for DBFlow's QueryBuilder (not the real library): only the name quoting the generated
// tables and the query classes use.
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {

    /**
     * Wraps a name in backticks unless it already is: "id" and "`id`" both give "`id`".
     */
    public static String quoteIfNeeded(String name) {
        return name == null || name.matches("`.*`") ? name : "`" + name + "`";
    }
}
