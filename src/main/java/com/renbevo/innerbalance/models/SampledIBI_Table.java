/*
 * Maps SampledIBI objects to rows of the SampledIBI SQLite table through DBFlow's ModelAdapter
 * hooks. It names the columns, creates the table, supplies the SQL strings, binds model fields
 * into statements or ContentValues, and reads rows back from a cursor. The id column
 * auto-increments, so inserts bind only sampled_ibi and the session key, and the saver writes the
 * new key back through updateAutoIncrement. The session link is stored as its session_uuid string,
 * and loading a row runs a separate query on the Session table to rebuild that object.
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

public final class SampledIBI_Table extends ModelAdapter<SampledIBI> {
  /**
   * Column properties are used for query building and by getProperty, and ALL_COLUMN_PROPERTIES
   * keeps the table's column order: id, sampled_ibi, session_session_uuid.
   */
  public static final Property<Long> id = new Property<Long>(SampledIBI.class, "id");

  public static final Property<Double> sampled_ibi = new Property<Double>(SampledIBI.class, "sampled_ibi");

  public static final Property<String> session_session_uuid = new Property<String>(SampledIBI.class, "session_session_uuid");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,sampled_ibi,session_session_uuid};

  public SampledIBI_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<SampledIBI> getModelClass() {
    return SampledIBI.class;
  }

  @Override
  public final SampledIBI newInstance() {
    return new SampledIBI();
  }

  @Override
  public final Property getProperty(String columnName) {
    // The name is quoted first, so both "id" and "`id`" reach the same case, while any unknown
    // column throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`sampled_ibi`": {
        return sampled_ibi;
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
  public final void updateAutoIncrement(SampledIBI model, Number id) {
    // Receives the row key after an insert, and longValue accepts whatever Number type the saver
    // hands over.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(SampledIBI model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final ModelSaver<SampledIBI> createSingleModelSaver() {
    // AutoIncrementModelSaver inserts without id and then stores the returned key on the model.
    return new AutoIncrementModelSaver<SampledIBI>();
  }

  @Override
  public final String getTableName() {
    return "`SampledIBI`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, SampledIBI model) {
    values.put("`sampled_ibi`", model.sampled_ibi);
    // A null session is written as SQL NULL rather than failing, which leaves the foreign key
    // empty.
    if (model.session != null) {
      values.put("`session_session_uuid`", model.session.session_uuid);
    } else {
      values.putNull("`session_session_uuid`");
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, SampledIBI model) {
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, SampledIBI model,
      int start) {
    // Positions are relative to start: with start 0 these fill the two placeholders of
    // getInsertStatementQuery, and with start 1, from bindToStatement, they fill slots 2 and 3
    // after id.
    statement.bindDouble(start + 1, model.sampled_ibi);
    if (model.session != null) {
      statement.bindStringOrNull(start + 2, model.session.session_uuid);
    } else {
      statement.bindNull(start + 2);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, SampledIBI model) {
    // Fills the three placeholders of getCompiledStatementQuery, with id at 1 and the other values
    // shifted by one.
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, SampledIBI model) {
    // The update has four placeholders: id, value and session key fill the SET list at 1 to 3, and
    // the same id fills the WHERE clause at 4, so the row is matched by its current key.
    statement.bindLong(1, model.id);
    statement.bindDouble(2, model.sampled_ibi);
    if (model.session != null) {
      statement.bindStringOrNull(3, model.session.session_uuid);
    } else {
      statement.bindNull(3);
    }
    statement.bindLong(4, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, SampledIBI model) {
    statement.bindLong(1, model.id);
  }

  @Override
  public final String getCreationQuery() {
    // The foreign key points at Session's session_uuid with NO ACTION, so changing or deleting a
    // session does not cascade to these rows.
    return "CREATE TABLE IF NOT EXISTS `SampledIBI`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `sampled_ibi` REAL, `session_session_uuid` TEXT, FOREIGN KEY(`session_session_uuid`) REFERENCES " + FlowManager.getTableName(Session.class) + "(`session_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, SampledIBI model) {
    model.id = cursor.getLongOrDefault("id");
    model.sampled_ibi = cursor.getDoubleOrDefault("sampled_ibi");
    int index_session_session_uuid = cursor.getColumnIndex("session_session_uuid");
    // The session is fetched only when the column exists and is non-null, so each loaded row costs
    // one extra Session query, and querySingle leaves the session null if no session matches.
    if (index_session_session_uuid != -1 && !cursor.isNull(index_session_session_uuid)) {
      model.session = SQLite.select()
          .from(Session.class)
          .where(Session_Table.session_uuid.eq(cursor.getString(cursor.getColumnIndex("session_session_uuid")))).querySingle();
    } else {
      model.session = null;
    }
  }

  @Override
  public final boolean exists(SampledIBI model, DatabaseWrapper wrapper) {
    // An id of zero or below marks a model that was never inserted, so the count query is skipped
    // and false is returned.
    return model.id > 0 && SQLite.selectCountOf()
        .from(SampledIBI.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(SampledIBI model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Rows are identified by id alone, and exists uses this clause to find them.
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaving id out lets SQLite assign the next key, which the saver then copies back onto the
    // model.
    return "INSERT INTO `SampledIBI`(`sampled_ibi`,`session_session_uuid`) VALUES (?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `SampledIBI` SET `id`=?,`sampled_ibi`=?,`session_session_uuid`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    // The single placeholder is filled by bindToDeleteStatement with the model's id.
    return "DELETE FROM `SampledIBI` WHERE `id`=?";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `SampledIBI`(`id`,`sampled_ibi`,`session_session_uuid`) VALUES (?,?,?)";
  }
}
