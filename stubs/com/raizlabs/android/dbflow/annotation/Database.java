// Stand-in for DBFlow's @Database (not the real library): the app's IBDatabaseIBDatabase_Database
// already holds what DBFlow would generate from it, so the annotation only has to compile.
package com.raizlabs.android.dbflow.annotation;

public @interface Database {
    String name();

    int version();

    boolean foreignKeyConstraintsEnforced();
}
