/*
 * Maps ReviewValues objects to the ReviewValues SQLite table for DBFlow. It gives the SQL text for
 * each operation, binds fields to statement parameters or ContentValues, and rebuilds a model from
 * a cursor. The session is stored only by its session_uuid and is reloaded with an extra query per
 * row. The other five fields are primitive numbers stored directly. id auto-increments, so plain
 * inserts leave it out and the new key is written back through updateAutoIncrement.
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

public final class ReviewValues_Table extends ModelAdapter<ReviewValues> {
  public static final Property<Long> id = new Property<Long>(ReviewValues.class, "id");

  public static final Property<String> session_session_uuid = new Property<String>(ReviewValues.class, "session_session_uuid");

  public static final Property<Long> date_created = new Property<Long>(ReviewValues.class, "date_created");

  public static final Property<Long> session_length = new Property<Long>(ReviewValues.class, "session_length");

  public static final Property<Integer> achievement = new Property<Integer>(ReviewValues.class, "achievement");

  public static final Property<Float> avg_coh_score = new Property<Float>(ReviewValues.class, "avg_coh_score");

  public static final Property<Integer> avg_bpm = new Property<Integer>(ReviewValues.class, "avg_bpm");

  /**
   * The order matches the columns of the full insert and update statements, with id first and
   * avg_bpm last.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,session_session_uuid,date_created,session_length,achievement,avg_coh_score,avg_bpm};

  /**
   * No type converters are needed, because every column holds a string or a primitive number.
   */
  public ReviewValues_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<ReviewValues> getModelClass() {
    return ReviewValues.class;
  }

  @Override
  public final ReviewValues newInstance() {
    return new ReviewValues();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Backticks are added if missing, so "avg_bpm" and "`avg_bpm`" both match. Unknown names throw
    // IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`session_session_uuid`": {
        return session_session_uuid;
      }
      case "`date_created`": {
        return date_created;
      }
      case "`session_length`": {
        return session_length;
      }
      case "`achievement`": {
        return achievement;
      }
      case "`avg_coh_score`": {
        return avg_coh_score;
      }
      case "`avg_bpm`": {
        return avg_bpm;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(ReviewValues model, Number id) {
    // Receives the generated key after an insert, whatever Number type it arrives as.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(ReviewValues model) {
    return model.id;
  }

  @Override
  public final ModelSaver<ReviewValues> createSingleModelSaver() {
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Has seven parameters, which bindToStatement fills with id at 1 and the six insert columns at
    // 2 to 7.
    return "INSERT INTO `ReviewValues`(`id`,`session_session_uuid`,`date_created`,`session_length`,`achievement`,`avg_coh_score`,`avg_bpm`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaves id out so SQLite assigns the key. bindToInsertStatement with start 0 fills parameters
    // 1 to 6.
    return "INSERT INTO `ReviewValues`(`session_session_uuid`,`date_created`,`session_length`,`achievement`,`avg_coh_score`,`avg_bpm`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Has eight parameters: the seven columns, then id again at 8 for the WHERE clause.
    return "UPDATE `ReviewValues` SET `id`=?,`session_session_uuid`=?,`date_created`=?,`session_length`=?,`achievement`=?,`avg_coh_score`=?,`avg_bpm`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `ReviewValues` WHERE `id`=?";
  }

  @Override
  public final String getTableName() {
    return "`ReviewValues`";
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, ReviewValues model) {
    // id goes in next to the insert columns, so all seven columns are set.
    contentValues.put("`id`", model.id);

    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, ReviewValues model) {
    // Only the session's key is stored. A missing session stores NULL in the foreign key column.
    if (model.session != null) {
      contentValues.put("`session_session_uuid`", model.session.session_uuid);
    } else {
      contentValues.putNull("`session_session_uuid`");
    }

    // The remaining fields are primitives and are never null, so an unset field is stored as its
    // Java default, 0, not as NULL.
    contentValues.put("`date_created`", model.date_created);
    contentValues.put("`session_length`", model.session_length);
    contentValues.put("`achievement`", model.achievement);
    contentValues.put("`avg_coh_score`", model.avg_coh_score);
    contentValues.put("`avg_bpm`", model.avg_bpm);
  }

  @Override
  public final void bindToStatement(DatabaseStatement databaseStatement, ReviewValues model) {
    databaseStatement.bindLong(1, model.id);
    // A start of 1 moves the insert columns to parameters 2 to 7, behind the id at 1.
    bindToInsertStatement(databaseStatement, model, 1);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, ReviewValues model, int start) {
    if (model.session != null) {
      // Positions follow start. With start 0 the session uuid is parameter 1, and with start 1 it
      // is parameter 2.
      databaseStatement.bindStringOrNull(1 + start, model.session.session_uuid);
    } else {
      databaseStatement.bindNull(1 + start);
    }
    databaseStatement.bindLong(2 + start, model.date_created);
    databaseStatement.bindLong(3 + start, model.session_length);
    // The int fields are bound as longs and the float score as a double, matching the INTEGER and
    // REAL column types.
    databaseStatement.bindLong(4 + start, model.achievement);
    databaseStatement.bindDouble(5 + start, model.avg_coh_score);
    databaseStatement.bindLong(6 + start, model.avg_bpm);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, ReviewValues model) {
    databaseStatement.bindLong(1, model.id);
    if (model.session != null) {
      databaseStatement.bindStringOrNull(2, model.session.session_uuid);
    } else {
      databaseStatement.bindNull(2);
    }
    databaseStatement.bindLong(3, model.date_created);
    databaseStatement.bindLong(4, model.session_length);
    databaseStatement.bindLong(5, model.achievement);
    databaseStatement.bindDouble(6, model.avg_coh_score);
    databaseStatement.bindLong(7, model.avg_bpm);
    // id is bound at both 1 and 8, so the WHERE clause finds the row and the row keeps its key.
    databaseStatement.bindLong(8, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, ReviewValues model) {
    databaseStatement.bindLong(1, model.id);
  }

  @Override
  public final boolean exists(ReviewValues model, DatabaseWrapper wrapper) {
    // An id of 0 or less means the model was never saved, so false is returned without querying.
    return model.id > 0 && SQLite.selectCountOf()
    .from(ReviewValues.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(ReviewValues model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, ReviewValues model) {
    model.id = cursor.getLongOrDefault("id");
    int index_session_session_uuid = cursor.getColumnIndex("session_session_uuid");
    // Index -1 means the cursor lacks the column. Both that case and a NULL value leave session
    // null.
    if (index_session_session_uuid != -1 && !cursor.isNull(index_session_session_uuid)) {
      // One extra query per loaded row rebuilds the Session from its uuid.
      model.session = SQLite.select()
    .from(Session.class)
    .where()
    .and(Session_Table.session_uuid.eq(cursor.getString(index_session_session_uuid)))
    .querySingle();
    } else {
      model.session = null;
    }
    // Columns that are missing or NULL fall back to the cursor helper's default values.
    model.date_created = cursor.getLongOrDefault("date_created");
    model.session_length = cursor.getLongOrDefault("session_length");
    model.achievement = cursor.getIntOrDefault("achievement");
    model.avg_coh_score = cursor.getFloatOrDefault("avg_coh_score");
    model.avg_bpm = cursor.getIntOrDefault("avg_bpm");
  }

  @Override
  public final String getCreationQuery() {
    // The foreign key targets Session's session_uuid with NO ACTION on update and delete, so
    // deleting a session does not cascade here. The Session table name comes from FlowManager each
    // time this is called.
    return "CREATE TABLE IF NOT EXISTS `ReviewValues`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `session_session_uuid` TEXT, `date_created` INTEGER, `session_length` INTEGER, `achievement` INTEGER, `avg_coh_score` REAL, `avg_bpm` INTEGER, FOREIGN KEY(`session_session_uuid`) REFERENCES " + FlowManager.getTableName(Session.class) + "(`session_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }
}
