// Stand-in for DBFlow's FlowManager (not the real library): the static entry point the app and its
// generated tables call. It loads the app's GeneratedDatabaseHolder and hands out databases,
// table adapters and type converters from it.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class FlowManager {

    private static volatile Context context;
    private static volatile DatabaseHolder holder;

    private FlowManager() {
    }

    /**
     * A second init (a new Application under test, or after reset) closes what the previous one
     * opened and starts from a fresh holder bound to the new context.
     */
    public static synchronized void init(FlowConfig config) {
        if (holder != null) {
            for (DatabaseDefinition database : holder.databaseClassLookupMap.values()) {
                database.close();
            }
        }
        context = config.context;
        holder = new GeneratedDatabaseHolder();
        if (config.openDatabasesOnInit) {
            for (DatabaseDefinition database : holder.databaseClassLookupMap.values()) {
                database.getWritableDatabase();
            }
        }
    }

    /**
     * Closes and deletes every database file and forgets the holder; init must run again before
     * the next database call.
     */
    public static synchronized void reset() {
        for (DatabaseDefinition database : holder().databaseClassLookupMap.values()) {
            database.close();
            context.deleteDatabase(database.getDatabaseFileName());
        }
        holder = null;
    }

    public static DatabaseDefinition getDatabase(Class<?> databaseClass) {
        return holder().databaseClassLookupMap.get(databaseClass);
    }

    public static DatabaseDefinition getDatabaseForTable(Class<?> table) {
        DatabaseDefinition database = holder().databaseForTable.get(table);
        if (database == null) {
            throw new IllegalArgumentException("No table registered for " + table);
        }
        return database;
    }

    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return getDatabaseForTable(table).getModelAdapterForTable(table);
    }

    public static ModelAdapter getInstanceAdapter(Class<?> modelClass) {
        return getModelAdapter(modelClass);
    }

    public static String getTableName(Class<?> table) {
        return getModelAdapter(table).getTableName();
    }

    public static TypeConverter getTypeConverterForClass(Class<?> clazz) {
        return holder().getTypeConverterForClass(clazz);
    }

    static Context getContext() {
        return context;
    }

    private static DatabaseHolder holder() {
        DatabaseHolder current = holder;
        if (current == null) {
            throw new IllegalStateException("FlowManager.init has not been called");
        }
        return current;
    }
}
