/*
 * Maps ZoneScore objects to rows of the `ZoneScore` SQLite table for DBFlow. It provides three
 * column properties, fixed SQL for create, insert, update and delete, and binders that fill each
 * statement's placeholders in the column order of its SQL. The `id` column auto-increments: an
 * AutoIncrementModelSaver inserts without an id and writes the new row id back through
 * updateAutoIncrement. A session is stored only as its `session_uuid` text, and loading a row runs
 * a second query to rebuild the Session.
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

public final class ZoneScore_Table extends ModelAdapter<ZoneScore> {
  public static final Property<Long> id = new Property<Long>(ZoneScore.class, "id");

  public static final Property<Integer> zScore = new Property<Integer>(ZoneScore.class, "zScore");

  public static final Property<String> session_session_uuid = new Property<String>(ZoneScore.class, "session_session_uuid");

  /**
   * The order id, zScore, session_session_uuid matches the column order in
   * getCompiledStatementQuery.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,zScore,session_session_uuid};

  public ZoneScore_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<ZoneScore> getModelClass() {
    return ZoneScore.class;
  }

  @Override
  public final ZoneScore newInstance() {
    return new ZoneScore();
  }

  @Override
  public final Property getProperty(String name) {
    // Quoting first lets "zScore" and "`zScore`" resolve to the same property; any other name
    // throws rather than returning null.
    final String columnName =QueryBuilder.quoteIfNeeded(name);
    switch (columnName) {
      case "`id`":
        return id;
      case "`zScore`":
        return zScore;
      case "`session_session_uuid`":
        return session_session_uuid;
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(ZoneScore model, Number id) {
    // Receives the row id the database assigned on insert, so an id of 7 sets model.id to 7.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(ZoneScore model) {
    return model.id;
  }

  @Override
  public final ModelSaver<ZoneScore> createSingleModelSaver() {
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, ZoneScore model) {
    // The id is left out so the database assigns it; a ZoneScore with no session gets a NULL
    // foreign key rather than an error.
    values.put("`zScore`", model.zScore);
    if (model.session != null) {
      values.put("`session_session_uuid`", model.session.session_uuid);
    } else {
      values.putNull("`session_session_uuid`");
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, ZoneScore model) {
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, ZoneScore model,
      int start) {
    // Positions are offset by start. With start 0 (insert SQL), zScore binds at 1 and the uuid at
    // 2. With start 1 from bindToStatement, id is at 1, zScore at 2 and the uuid at 3, filling the
    // three placeholders of getCompiledStatementQuery.
    statement.bindLong(start + 1, model.zScore);
    if (model.session != null) {
      statement.bindStringOrNull(start + 2, model.session.session_uuid);
    } else {
      statement.bindNull(start + 2);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, ZoneScore model) {
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, ZoneScore model) {
    // Positions 1 to 3 fill the SET list of getUpdateStatementQuery and position 4 fills its
    // WHERE. Both use model.id, so the id column is rewritten with its current value.
    statement.bindLong(1, model.id);
    statement.bindLong(2, model.zScore);
    if (model.session != null) {
      statement.bindStringOrNull(3, model.session.session_uuid);
    } else {
      statement.bindNull(3);
    }
    statement.bindLong(4, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, ZoneScore model) {
    statement.bindLong(1, model.id);
  }

  @Override
  public final String getCreationQuery() {
    // The referenced table name is resolved at runtime from Session. NO ACTION on delete means
    // removing a Session leaves scores holding its uuid.
    return "CREATE TABLE IF NOT EXISTS `ZoneScore`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `zScore` INTEGER, `session_session_uuid` TEXT, FOREIGN KEY(`session_session_uuid`) REFERENCES " + FlowManager.getTableName(Session.class) + "(`session_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, ZoneScore model) {
    model.id = cursor.getLongOrDefault("id");
    model.zScore = cursor.getIntOrDefault("zScore");
    // An index of -1 means the cursor lacks this column. Then, as with a NULL uuid, session is set
    // to null. Otherwise each loaded row costs one extra Session query.
    int index_session_uuid = cursor.getColumnIndex("session_session_uuid");
    if(index_session_uuid != -1 && !cursor.isNull(index_session_uuid)) {
      model.session = SQLite.select().from(Session.class).where().and(Session_Table.session_uuid.eq(cursor.getString(index_session_uuid))).querySingle();
    } else {
      model.session = null;
    }
  }

  @Override
  public final boolean exists(ZoneScore model, DatabaseWrapper wrapper) {
    // An id of zero or below is treated as not stored without touching the database; only a
    // positive id is checked with a count query.
    return model.id > 0 && SQLite.selectCountOf()
    .from(ZoneScore.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(ZoneScore model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The id alone identifies a row; exists and the base adapter build their WHERE clause from
    // this.
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ZoneScore`(`id`,`zScore`,`session_session_uuid`) VALUES (?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `ZoneScore` WHERE `id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `ZoneScore`(`zScore`,`session_session_uuid`) VALUES (?,?)";
  }

  @Override
  public final String getTableName() {
    return "`ZoneScore`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `ZoneScore` SET `id`=?,`zScore`=?,`session_session_uuid`=? WHERE `id`=?";
  }
}
