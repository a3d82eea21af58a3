/*
 * Defines a DBFlow database named "IBDatabase" at schema version 3. The constructor registers one
 * table adapter per model with the shared holder, then attaches the migrations for versions 3 and
 * 2. The overrides report fixed settings: foreign keys, consistency checks and backup are all off.
 */
package com.raizlabs.android.dbflow.config;

import com.renbevo.innerbalance.database.IBDatabase;
import com.renbevo.innerbalance.models.AccumZoneScore_Table;
import com.renbevo.innerbalance.models.ArtifactFlag_Table;
import com.renbevo.innerbalance.models.Award_Table;
import com.renbevo.innerbalance.models.CoherenceScore_Table;
import com.renbevo.innerbalance.models.EntrainmentParameter_Table;
import com.renbevo.innerbalance.models.JournalEntry_Table;
import com.renbevo.innerbalance.models.LiveIBI_Table;
import com.renbevo.innerbalance.models.Reminder_Table;
import com.renbevo.innerbalance.models.ReviewValues_Table;
import com.renbevo.innerbalance.models.SampledIBI_Table;
import com.renbevo.innerbalance.models.Session;
import com.renbevo.innerbalance.models.Session_Table;
import com.renbevo.innerbalance.models.User_Table;
import com.renbevo.innerbalance.models.ZoneScore_Table;

public final class IBDatabaseIBDatabase_Database extends DatabaseDefinition {
  public IBDatabaseIBDatabase_Database(DatabaseHolder holder) {
    addModelAdapter(new AccumZoneScore_Table(this), holder);
    addModelAdapter(new ArtifactFlag_Table(this), holder);
    addModelAdapter(new Award_Table(this), holder);
    addModelAdapter(new CoherenceScore_Table(this), holder);
    addModelAdapter(new EntrainmentParameter_Table(this), holder);
    addModelAdapter(new JournalEntry_Table(this), holder);
    addModelAdapter(new LiveIBI_Table(this), holder);
    // Reminder_Table alone is handed the holder as well as this definition.
    addModelAdapter(new Reminder_Table(holder, this), holder);
    addModelAdapter(new ReviewValues_Table(this), holder);
    addModelAdapter(new SampledIBI_Table(this), holder);
    addModelAdapter(new Session_Table(this), holder);
    addModelAdapter(new User_Table(this), holder);
    addModelAdapter(new ZoneScore_Table(this), holder);

    // The migration keys 3 and 2 lie at or below the version that getDatabaseVersion reports. A
    // schema change needs a new migration key and a matching version raise.
    addMigration(3, new IBDatabase.Migration3(Session.class));
    addMigration(2, new IBDatabase.Migration2());
  }

  @Override
  public final Class<?> getAssociatedDatabaseClassFile() {
    return IBDatabase.class;
  }

  @Override
  public final String getDatabaseName() {
    // This name identifies the stored database, so changing it points the app at a different,
    // empty database.
    return "IBDatabase";
  }

  @Override
  public final int getDatabaseVersion() {
    // Must stay in step with the highest migration key registered in the constructor.
    return 3;
  }

  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }
}
