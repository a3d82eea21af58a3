/*
 * Maps CoherenceScore objects to rows of a table holding an auto-increment id, a real-valued score
 * and the uuid of a linked Session. The bind methods copy model fields into ContentValues or into
 * statement placeholders, whose positions must match the SQL strings returned at the end of the
 * class. loadFromCursor does the reverse and fetches the linked Session with a second query. On
 * insert the id is left to the database and written back into the model through
 * updateAutoIncrement; exists and getPrimaryConditionClause both key on that id.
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

/**
 * This is generated code. Please do not modify
 */
public final class CoherenceScore_Table extends ModelAdapter<CoherenceScore> {
  /**
   * Primary key for CoherenceScore
   */
  public static final Property<Long> id = new Property<Long>(CoherenceScore.class, "id");

  public static final Property<Double> cScore = new Property<Double>(CoherenceScore.class, "cScore");

  /**
   * link to session
   */
  public static final Property<String> session_session_uuid = new Property<String>(CoherenceScore.class, "session_session_uuid");

  /**
   * The order id, cScore, session_session_uuid is the same column order used by the create, update
   * and full insert statements.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,cScore,session_session_uuid};

  public CoherenceScore_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<CoherenceScore> getModelClass() {
    return CoherenceScore.class;
  }

  @Override
  public final CoherenceScore newInstance() {
    return new CoherenceScore();
  }

  @Override
  public final Property getProperty(String name) {
    // quoteIfNeeded wraps a bare name in backticks, so both "cScore" and "`cScore`" reach the same
    // case below; any other name throws.
    final String quotedName = QueryBuilder.quoteIfNeeded(name);
    switch (quotedName) {
      case "`id`": {
        return id;
      }
      case "`cScore`": {
        return cScore;
      }
      case "`session_session_uuid`": {
        return session_session_uuid;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(CoherenceScore model, Number id) {
    // Receives the key the database assigned on insert, so a new model with id 0 takes on its real
    // key.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(CoherenceScore model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getTableName() {
    return "`CoherenceScore`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, CoherenceScore model) {
    // The id is not put here, so an insert built from these values relies on AUTOINCREMENT;
    // bindToContentValues adds the id when a full row is wanted.
    values.put("`cScore`", model.cScore);
    if (model.session != null) {
      values.put("`session_session_uuid`", model.session.session_uuid);
    } else {
      // A model without a Session still writes this column, as SQL NULL, instead of leaving it out
      // of the values.
      values.putNull("`session_session_uuid`");
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, CoherenceScore model) {
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, CoherenceScore model,
      int start) {
    // Positions are offset by start: with start 0 they fill the two placeholders of
    // getInsertStatementQuery, and with start 1 from bindToStatement they become 2 and 3, after
    // the id.
    statement.bindDouble(1 + start, model.cScore);
    if (model.session != null) {
      statement.bindStringOrNull(2 + start, model.session.session_uuid);
    } else {
      statement.bindNull(2 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, CoherenceScore model) {
    // Fills the three placeholders of getCompiledStatementQuery: id at 1, cScore at 2 and the
    // session uuid at 3.
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, CoherenceScore model) {
    // The update SQL has four placeholders: 1 to 3 set id, cScore and the session uuid, and 4 is
    // the WHERE id, so the id is bound twice.
    statement.bindLong(1, model.id);
    statement.bindDouble(2, model.cScore);
    if (model.session != null) {
      statement.bindStringOrNull(3, model.session.session_uuid);
    } else {
      statement.bindNull(3);
    }
    statement.bindLong(4, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, CoherenceScore model) {
    statement.bindLong(1, model.id);
  }

  @Override
  public final String getCreationQuery() {
    // The session column references Session's session_uuid with NO ACTION on update and delete, so
    // changing or removing a Session does not touch this row's link.
    return "CREATE TABLE IF NOT EXISTS `CoherenceScore`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `cScore` REAL, `session_session_uuid` TEXT, FOREIGN KEY(`session_session_uuid`) REFERENCES " + FlowManager.getTableName(Session.class) + "(`session_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, CoherenceScore model) {
    model.id = cursor.getLongOrDefault("id");
    model.cScore = cursor.getDoubleOrDefault("cScore");
    // getColumnIndex gives -1 when the query did not select this column, for example a projection
    // of only id and cScore; session then becomes null instead of failing.
    int index_session = cursor.getColumnIndex("session_session_uuid");
    if (index_session != -1 && !cursor.isNull(index_session)) {
      // This costs one extra select for each loaded row, and querySingle gives null when no
      // Session has that uuid.
      model.session = SQLite.select()
      .from(Session.class)
      .where()
      .and(Session_Table.session_uuid.eq(cursor.getString(index_session)))
      .querySingle();
    } else {
      model.session = null;
    }
  }

  @Override
  public final boolean exists(CoherenceScore model, DatabaseWrapper wrapper) {
    // An id of 0 or less returns false without a query, so a model that was never saved, with the
    // default id 0, is treated as new.
    return model.id > 0 && SQLite.selectCountOf()
    .from(CoherenceScore.class)
    .where(getPrimaryConditionClause(model))
    .hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(CoherenceScore model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final ModelSaver<CoherenceScore> createSingleModelSaver() {
    // The auto-increment saver uses the id-less insert statement when the model has no positive
    // id, then passes the new key to updateAutoIncrement.
    return new AutoIncrementModelSaver<CoherenceScore>();
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `CoherenceScore` SET `id`=?,`cScore`=?,`session_session_uuid`=? WHERE `id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `CoherenceScore`(`cScore`,`session_session_uuid`) VALUES (?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `CoherenceScore`(`id`,`cScore`,`session_session_uuid`) VALUES (?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `CoherenceScore` WHERE `id`=?";
  }
}
