/*
 * Lets DBFlow store and read ArtifactFlag objects in an SQLite table. The static properties name
 * the columns for queries, getCreationQuery builds the table, loadFromCursor turns a row back into
 * a model, and each bind method fills the numbered placeholders of its matching SQL string in the
 * same column order. SQLite assigns the id on insert, and the id is written back into the model so
 * later updates and deletes can find the row. The session is persisted as its session_uuid only,
 * and reading a row looks the Session up again with a separate query.
 */
package com.renbevo.innerbalance.models;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class ArtifactFlag_Table extends ModelAdapter<ArtifactFlag> {
  public static final Property<Long> id = new Property<Long>(ArtifactFlag.class, "id");

  public static final Property<Long> length = new Property<Long>(ArtifactFlag.class, "length");

  public static final Property<Long> value = new Property<Long>(ArtifactFlag.class, "value");

  public static final Property<String> session_session_uuid = new Property<String>(ArtifactFlag.class, "session_session_uuid");

  /**
   * Column order here matches the table and the compiled insert.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,length,value,session_session_uuid};

  public ArtifactFlag_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<ArtifactFlag> getModelClass() {
    return ArtifactFlag.class;
  }

  @Override
  public final Property getProperty(String columnName) {
    // Names are quoted before the switch, so "length" and "`length`" resolve alike; an unknown
    // column throws instead of returning null.
    final String name = QueryBuilder.quoteIfNeeded(columnName);
    switch(name) {
      case "`id`": {
        return id;
      }
      case "`length`": {
        return length;
      }
      case "`value`": {
        return value;
      }
      case "`session_session_uuid`": {
        return session_session_uuid;
      }
      default:  {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(ArtifactFlag model, Number id) {
    // Stores the id SQLite returned after an insert; without it the model keeps 0 and can never be
    // matched by id.
    model.id =id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(ArtifactFlag model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getCreationQuery() {
    // The id column is AUTOINCREMENT, so SQLite chooses it. The session link uses NO ACTION, so
    // updating or deleting a session does not cascade to these rows.
    return "CREATE TABLE IF NOT EXISTS `ArtifactFlag`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `length` INTEGER, `value` INTEGER, `session_session_uuid` TEXT, FOREIGN KEY(`session_session_uuid`) REFERENCES "+FlowManager.getTableName(Session.class)+"(`session_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, ArtifactFlag model) {
    // The OrDefault getters give the cursor's default when a column is absent or null.
    model.id = cursor.getLongOrDefault("id");
    model.length = cursor.getLongOrDefault("length");
    model.value = cursor.getLongOrDefault("value");
    int index_session = cursor.getColumnIndex("session_session_uuid");
    // getColumnIndex returns -1 when the column is not in the result; that case and a null uuid
    // both leave session null. Otherwise each loaded row triggers one more query, which yields
    // null if the uuid matches no session.
    if(index_session != -1 && !cursor.isNull(index_session)) {
      model.session = SQLite.select().from(Session.class).where().and(Session_Table.session_uuid.eq(cursor.getString(index_session))).querySingle();
    } else  {
      model.session = null;
    }
  }

  @Override
  public final boolean exists(ArtifactFlag model, DatabaseWrapper wrapper) {
    // A model whose id is not above 0 has never been inserted, so the count query is skipped and
    // the result is false.
    return model.id > 0 && SQLite.selectCountOf().from(ArtifactFlag.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(ArtifactFlag model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final String getInsertStatementQuery() {
    // Omits id so SQLite assigns it; the compiled variant below also writes id.
    return "INSERT INTO `ArtifactFlag`(`length`,`value`,`session_session_uuid`) VALUES (?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ArtifactFlag`(`id`,`length`,`value`,`session_session_uuid`) VALUES (?,?,?,?)";
  }

  @Override
  public final void bindToInsertValues(ContentValues values, ArtifactFlag model) {
    values.put("`length`", model.length);
    values.put("`value`", model.value);
    if (model.session != null) {
      // A session with a null uuid is written as NULL, the same as no session.
      values.put("`session_session_uuid`", model.session.session_uuid != null ? model.session.session_uuid : null);
    } else  {
      values.putNull("`session_session_uuid`");
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, ArtifactFlag model) {
    // Puts id first, then reuses the insert columns, so the values cover the whole row.
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, ArtifactFlag model, int start) {
    // Every index is offset by start. For the insert query start is 0, so length fills ?1, value
    // ?2 and uuid ?3; bindToStatement passes 1, shifting them to ?2, ?3 and ?4 after id at ?1.
    statement.bindLong(1 + start, model.length);
    statement.bindLong(2 + start, model.value);
    if (model.session != null) {
      statement.bindStringOrNull(3 + start, model.session.session_uuid != null ? model.session.session_uuid : null);
    } else  {
      statement.bindNull(3 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, ArtifactFlag model) {
    statement.bindLong(1 , model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, ArtifactFlag model) {
    // id fills both ?1 in SET and ?5 in WHERE, so the row keeps the id it is found by.
    statement.bindLong(1 , model.id);
    statement.bindLong(2 , model.length);
    statement.bindLong(3 , model.value);
    if (model.session != null) {
      statement.bindStringOrNull(4 , model.session.session_uuid != null ? model.session.session_uuid : null);
    } else  {
      statement.bindNull(4 );
    }
    statement.bindLong(5 , model.id);
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `ArtifactFlag` SET `id`=?,`length`=?,`value`=?,`session_session_uuid`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `ArtifactFlag` WHERE `id`=?";
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, ArtifactFlag model) {
    // Deletes match on id alone; an unsaved model's 0 is never an auto-increment id, so it removes
    // nothing.
    statement.bindLong(1 , model.id);
  }

  @Override
  public final String getTableName() {
    return "`ArtifactFlag`";
  }

  @Override
  public final ArtifactFlag newInstance() {
    return new ArtifactFlag();
  }

  @Override
  public final ModelSaver<ArtifactFlag> createSingleModelSaver() {
    // DBFlow's auto-increment saver, which relies on getAutoIncrementingId and updateAutoIncrement
    // above.
    return new AutoIncrementModelSaver<ArtifactFlag>();
  }
}
