/*
 * Maps LiveIBI objects to the `LiveIBI` table, whose id column is an SQLite AUTOINCREMENT key.
 * There are two insert forms: getInsertStatementQuery omits id so the database assigns it, while
 * getCompiledStatementQuery includes it. bindToStatement and bindToContentValues put id first and
 * then reuse the shared insert bindings. createSingleModelSaver returns an
 * AutoIncrementModelSaver, which works with getAutoIncrementingId and updateAutoIncrement to read
 * the id and store an assigned id back into the model. The session link is stored as
 * session_session_uuid and resolved with a Session query on load.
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

public final class LiveIBI_Table extends ModelAdapter<LiveIBI> {

  /**
   * Primary key; it stays 0 on a new model until an id is written back through
   * updateAutoIncrement.
   */
  public static final Property<Long> id = new Property<>(LiveIBI.class, "id");

  public static final Property<Double> live_ibi = new Property<>(LiveIBI.class, "live_ibi");

  public static final Property<String> session_session_uuid = new Property<>(LiveIBI.class, "session_session_uuid");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = {id, live_ibi, session_session_uuid};

  public LiveIBI_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<LiveIBI> getModelClass() {
    return LiveIBI.class;
  }

  @Override
  public final LiveIBI newInstance() {
    return new LiveIBI();
  }

  @Override
  public final Property getProperty(String columnName) {
    switch (QueryBuilder.quoteIfNeeded(columnName)) {
      case "`id`":
        return id;
      case "`live_ibi`":
        return live_ibi;
      case "`session_session_uuid`":
        return session_session_uuid;
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * Narrows any Number to long. For example, a new row id of 42 returned as an Integer becomes 42L
   * in model.id.
   */
  @Override
  public final void updateAutoIncrement(LiveIBI model, Number id) {
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(LiveIBI model) {
    // Autoboxes the primitive id; a model that was never saved reports 0.
    return model.id;
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, LiveIBI model,
      int start) {
    // With start 0, live_ibi fills ?1 and the session key fills ?2, matching the two placeholders
    // of getInsertStatementQuery.
    databaseStatement.bindDouble(start + 1, model.live_ibi);
    if (model.session != null) {
      databaseStatement.bindStringOrNull(start + 2, model.session.session_uuid);
    } else {
      databaseStatement.bindNull(start + 2);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement databaseStatement, LiveIBI model) {
    // id takes ?1, and start 1 shifts the shared bindings to ?2 and ?3, matching the three-column
    // getCompiledStatementQuery.
    databaseStatement.bindLong(1, model.id);
    bindToInsertStatement(databaseStatement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, LiveIBI model) {
    // Positions 1 to 3 follow the SET order, and ?4 fills WHERE id=? with the same id, so the key
    // is rewritten unchanged.
    databaseStatement.bindLong(1, model.id);
    databaseStatement.bindDouble(2, model.live_ibi);
    if (model.session != null) {
      databaseStatement.bindStringOrNull(3, model.session.session_uuid);
    } else {
      databaseStatement.bindNull(3);
    }
    databaseStatement.bindLong(4, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, LiveIBI model) {
    // Fills the single placeholder of getDeleteStatementQuery.
    databaseStatement.bindLong(1, model.id);
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, LiveIBI model) {
    // id goes in first, then the columns shared with the id-less insert path.
    contentValues.put("`id`", model.id);
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, LiveIBI model) {
    contentValues.put("`live_ibi`", model.live_ibi);
    // A missing session is stored as an explicit NULL key rather than being dereferenced.
    if (model.session != null) {
      contentValues.put("`session_session_uuid`", model.session.session_uuid);
    } else {
      contentValues.putNull("`session_session_uuid`");
    }
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, LiveIBI model) {
    model.id = cursor.getLongOrDefault("id");
    model.live_ibi = cursor.getDoubleOrDefault("live_ibi");
    // The session is loaded from its own table through the stored foreign key.
    int index_session_session_uuid = cursor.getColumnIndex("session_session_uuid");
    // An index of -1 (column not in the projection) or a NULL key leaves session null. Otherwise
    // each row runs one Session query, and querySingle gives null if that uuid has no row.
    if (index_session_session_uuid != -1 && !cursor.isNull(index_session_session_uuid)) {
      model.session = SQLite.select()
      .from(Session.class)
      .where()
      .and(Session_Table.session_uuid.eq(cursor.getString(index_session_session_uuid))).querySingle();
    } else  {
      model.session = null;
    }
  }

  @Override
  public final boolean exists(LiveIBI model, DatabaseWrapper wrapper) {
    // SQLite AUTOINCREMENT ids start at 1, so an id of 0 or less means the row was never inserted,
    // and the short-circuit skips the count query.
    return model.id > 0 && SQLite.selectCountOf()
    .from(LiveIBI.class)
    .where(getPrimaryConditionClause(model))
    .hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(LiveIBI model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    // INTEGER PRIMARY KEY AUTOINCREMENT makes id the rowid and stops SQLite from reusing ids of
    // deleted rows; the session foreign key declares no cascade.
    return "CREATE TABLE IF NOT EXISTS `LiveIBI`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `live_ibi` REAL, `session_session_uuid` TEXT, FOREIGN KEY(`session_session_uuid`) REFERENCES " + FlowManager.getTableName(Session.class) + "(`session_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final String getInsertStatementQuery() {
    // This form leaves id out so the database assigns it; its two placeholders match
    // bindToInsertStatement with start 0.
    return "INSERT INTO `LiveIBI`(`live_ibi`,`session_session_uuid`) VALUES (?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `LiveIBI`(`id`,`live_ibi`,`session_session_uuid`) VALUES (?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `LiveIBI` WHERE `id`=?";
  }

  @Override
  public final String getTableName() {
    return "`LiveIBI`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // SET includes id, which is harmless only because bindToUpdateStatement binds the same value
    // to ?1 and ?4.
    return "UPDATE `LiveIBI` SET `id`=?,`live_ibi`=?,`session_session_uuid`=? WHERE `id`=?";
  }

  @Override
  public final ModelSaver<LiveIBI> createSingleModelSaver() {
    return new AutoIncrementModelSaver<LiveIBI>();
  }
}
