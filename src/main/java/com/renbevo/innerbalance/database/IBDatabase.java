/*
 * Declares the app's DBFlow database with its name and schema version, plus the migrations DBFlow
 * runs when an installed database is older than that version.
 */
package com.renbevo.innerbalance.database;

import com.renbevo.innerbalance.models.JournalEntry;
import com.renbevo.innerbalance.models.JournalEntry_Table;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.models.Session_Table;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;
import com.raizlabs.android.dbflow.annotation.Database;
import com.raizlabs.android.dbflow.annotation.Migration;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;
import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * SQLite is not asked to enforce foreign keys here, so rows that point at missing parents are not
 * rejected.
 */
@Database(name = IBDatabase.NAME, version = IBDatabase.VERSION,
        foreignKeyConstraintsEnforced = false)
public class IBDatabase {

    public static final String NAME = "IBDatabase";
    /**
     * Raising this number is what makes DBFlow run a migration tagged with the new version on
     * existing installs.
     */
    public static final int VERSION = 3;

    // Drops every journal entry and session that is not in the "created" sync state
    @Migration(version = 2, database = IBDatabase.class)
    public static class Migration2 extends BaseMigration {

        @Override
        public void migrate(DatabaseWrapper database) {
            // Runs only for installs upgrading from version 1, because DBFlow applies just the
            // migrations above the stored version.
            SQLite.delete(JournalEntry.class)
                    .where(JournalEntry_Table.sync_status.notEq(UserPrefDefinitions.sync_status.object_created.getValue()))
                    .execute(database);

            SQLite.delete(Session.class)
                    .where(Session_Table.sync_status.notEq(UserPrefDefinitions.sync_status.object_created.getValue()))
                    .execute(database);
        }
    }

    @Migration(version = 3, database = IBDatabase.class)
    public static class Migration3 extends AlterTableMigration<Session> {

        public Migration3(Class<Session> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            // The column is added before DBFlow's table work, so version 2 Session tables gain
            // avg_bpm, and existing rows get NULL in it.
            addColumn(SQLiteType.INTEGER, "avg_bpm");
        }
    }

}
