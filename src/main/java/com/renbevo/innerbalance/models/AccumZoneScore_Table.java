/*
 * Translates AccumZoneScore objects to and from rows of an SQLite table for DBFlow. Static column
 * properties feed typed queries, getCreationQuery defines the table, loadFromCursor reads rows
 * back, and the bind methods fill the positional placeholders of the insert, update and delete SQL
 * strings. The key is an auto-increment id that SQLite assigns on insert and that
 * updateAutoIncrement copies back into the model. The linked session is stored only as its
 * session_uuid, so loading a row runs a second query to rebuild the Session object.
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

public final class AccumZoneScore_Table extends ModelAdapter<AccumZoneScore> {
  public static final Property<Long> id = new Property<Long>(AccumZoneScore.class, "id");

  public static final Property<Integer> aScore = new Property<Integer>(AccumZoneScore.class, "aScore");

  public static final Property<String> session_session_uuid = new Property<String>(AccumZoneScore.class, "session_session_uuid");

  /**
   * Lists the columns in table order, the same order the compiled insert uses.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,aScore,session_session_uuid};

  public AccumZoneScore_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<AccumZoneScore> getModelClass() {
    return AccumZoneScore.class;
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting first lets both id and `id` reach the backticked cases; any other name, such as a
    // column of another table, throws.
    final String name = QueryBuilder.quoteIfNeeded(columnName);
    switch(name) {
      case "`id`": {
        return id;
      }
      case "`aScore`": {
        return aScore;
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
  public final void updateAutoIncrement(AccumZoneScore model, Number id) {
    // Receives the row id SQLite chose, so later updates and deletes, which match on id, reach the
    // new row.
    model.id =id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(AccumZoneScore model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getCreationQuery() {
    // SQLite picks the id values. The foreign key only points at the session table, and with NO
    // ACTION no row here changes when a session is updated or deleted.
    return "CREATE TABLE IF NOT EXISTS `AccumZoneScore`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `aScore` INTEGER, `session_session_uuid` TEXT, FOREIGN KEY(`session_session_uuid`) REFERENCES "+FlowManager.getTableName(Session.class)+"(`session_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, AccumZoneScore model) {
    // A missing or null column falls back to the cursor's default value instead of failing.
    model.id = cursor.getLongOrDefault("id");
    model.aScore = cursor.getIntOrDefault("aScore");
    int index_session = cursor.getColumnIndex("session_session_uuid");
    // An index of -1 means the query did not select this column; in that case, or for a null uuid,
    // session stays null. Otherwise one extra query per row fetches the session, giving null if no
    // session has that uuid.
    if(index_session != -1 && !cursor.isNull(index_session)) {
      model.session = SQLite.select().from(Session.class).where().and(Session_Table.session_uuid.eq(cursor.getString(index_session))).querySingle();
    } else  {
      model.session = null;
    }
  }

  @Override
  public final boolean exists(AccumZoneScore model, DatabaseWrapper wrapper) {
    // An id of 0 or below marks an unsaved model, so it reports absent without touching the
    // database.
    return model.id > 0 && SQLite.selectCountOf().from(AccumZoneScore.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(AccumZoneScore model) {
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
    // Leaves id out so SQLite assigns it; the compiled query below includes id for models that
    // already carry one.
    return "INSERT INTO `AccumZoneScore`(`aScore`,`session_session_uuid`) VALUES (?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `AccumZoneScore`(`id`,`aScore`,`session_session_uuid`) VALUES (?,?,?)";
  }

  @Override
  public final void bindToInsertValues(ContentValues values, AccumZoneScore model) {
    values.put("`aScore`", model.aScore);
    if (model.session != null) {
      // A session whose uuid is null is stored as NULL, the same as having no session.
      values.put("`session_session_uuid`", model.session.session_uuid != null ? model.session.session_uuid : null);
    } else  {
      values.putNull("`session_session_uuid`");
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, AccumZoneScore model) {
    values.put("`id`", model.id);
    // Adds id ahead of the insert columns so the values cover every column.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, AccumZoneScore model, int start) {
    // start shifts every placeholder. With 0, aScore fills ?1 and the uuid fills ?2 of the insert
    // query; bindToStatement passes 1, so id takes ?1, aScore ?2 and uuid ?3 of the compiled
    // query.
    statement.bindLong(1 + start, model.aScore);
    if (model.session != null) {
      statement.bindStringOrNull(2 + start, model.session.session_uuid != null ? model.session.session_uuid : null);
    } else  {
      statement.bindNull(2 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, AccumZoneScore model) {
    statement.bindLong(1 , model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, AccumZoneScore model) {
    // id is bound twice, to ?1 in SET and ?4 in WHERE, so an update leaves the row's id unchanged.
    statement.bindLong(1 , model.id);
    statement.bindLong(2 , model.aScore);
    if (model.session != null) {
      statement.bindStringOrNull(3 , model.session.session_uuid != null ? model.session.session_uuid : null);
    } else  {
      statement.bindNull(3 );
    }
    statement.bindLong(4 , model.id);
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `AccumZoneScore` SET `id`=?,`aScore`=?,`session_session_uuid`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `AccumZoneScore` WHERE `id`=?";
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, AccumZoneScore model) {
    // Fills the only placeholder of the delete query; SQLite's auto-increment ids start at 1, so
    // an unsaved model's 0 matches nothing.
    statement.bindLong(1 , model.id);
  }

  @Override
  public final String getTableName() {
    return "`AccumZoneScore`";
  }

  @Override
  public final AccumZoneScore newInstance() {
    return new AccumZoneScore();
  }

  @Override
  public final ModelSaver<AccumZoneScore> createSingleModelSaver() {
    // Uses DBFlow's saver for auto-increment keys, which relies on getAutoIncrementingId and
    // updateAutoIncrement above.
    return new AutoIncrementModelSaver<AccumZoneScore>();
  }
}
