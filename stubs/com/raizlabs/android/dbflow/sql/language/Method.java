// Stand-in for DBFlow's Method (not the real library): SQL aggregate functions over columns, for
// use in SQLite.select(...). With no column, COUNT counts rows.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Method implements IProperty {

    private final String query;

    private Method(String name, IProperty... properties) {
        StringBuilder arguments = new StringBuilder();
        for (IProperty property : properties) {
            arguments.append(arguments.length() == 0 ? "" : ",").append(property.getQuery());
        }
        query = name + "(" + (arguments.length() == 0 ? "*" : arguments) + ")";
    }

    public static Method avg(IProperty... properties) {
        return new Method("AVG", properties);
    }

    public static Method count(IProperty... properties) {
        return new Method("COUNT", properties);
    }

    public static Method max(IProperty... properties) {
        return new Method("MAX", properties);
    }

    public static Method sum(IProperty... properties) {
        return new Method("SUM", properties);
    }

    @Override
    public String getQuery() {
        return query;
    }
}
