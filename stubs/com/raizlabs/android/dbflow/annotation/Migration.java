// Stand-in for DBFlow's @Migration (not the real library): the migrations are registered by hand in
// IBDatabaseIBDatabase_Database, so the annotation only has to compile.
package com.raizlabs.android.dbflow.annotation;

public @interface Migration {
    int version();

    Class<?> database();
}
