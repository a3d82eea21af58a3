/*
 * Maps EntrainmentParameter objects to a table with an auto-increment id, a real-valued parameter
 * and the uuid of a linked Session. The model is written either as ContentValues or through
 * prepared statements whose placeholder numbers follow the SQL strings returned at the end of the
 * class. Rows are read back in loadFromCursor, which resolves the Session link with its own query.
 * The saver inserts without an id, then records the generated key on the model, and that key
 * drives exists, updates and deletes.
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
public final class EntrainmentParameter_Table extends ModelAdapter<EntrainmentParameter> {
  /**
   * Primary key for EntrainmentParameter
   */
  public static final Property<Long> id = new Property<Long>(EntrainmentParameter.class, "id");

  /**
   *  Entrainment Parameter
   */
  public static final Property<Double> ent_param = new Property<Double>(EntrainmentParameter.class, "ent_param");

  /**
   *  link to class Session
   */
  public static final Property<String> session_session_uuid = new Property<String>(EntrainmentParameter.class, "session_session_uuid");

  /**
   * This array holds the same three columns in the same order as the CREATE TABLE and the update
   * statement.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,ent_param,session_session_uuid};

  public EntrainmentParameter_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<EntrainmentParameter> getModelClass() {
    return EntrainmentParameter.class;
  }

  @Override
  public final EntrainmentParameter newInstance() {
    return new EntrainmentParameter();
  }

  @Override
  public final Property getProperty(String name) {
    // Backtick quoting is applied first, so a caller may pass "ent_param" or "`ent_param`"; a
    // column from another table reaches the default case and throws IllegalArgumentException.
    final String quotedName = QueryBuilder.quoteIfNeeded(name);
    switch (quotedName) {
      case "`id`": {
        return id;
      }
      case "`ent_param`": {
        return ent_param;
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
  public final void updateAutoIncrement(EntrainmentParameter model, Number id) {
    // Called after an insert with the generated row key; converting through longValue accepts any
    // Number type the saver passes.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(EntrainmentParameter model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getTableName() {
    return "`EntrainmentParameter`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, EntrainmentParameter model) {
    // Only ent_param and the session link are written, because the id column is filled by
    // AUTOINCREMENT when these values are inserted.
    values.put("`ent_param`", model.ent_param);
    if (model.session != null) {
      values.put("`session_session_uuid`", model.session.session_uuid);
    } else {
      // An absent Session is stored as NULL, which the foreign key constraint allows.
      values.putNull("`session_session_uuid`");
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, EntrainmentParameter model) {
    // The id is put first and the shared insert fields are then added, giving all three columns
    // for a full row.
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, EntrainmentParameter model,
      int start) {
    // With start 0 this fills placeholders 1 and 2 of the two-column insert; bindToStatement
    // passes start 1 so the values shift to 2 and 3 behind the id.
    statement.bindDouble(1 + start, model.ent_param);
    if (model.session != null) {
      statement.bindStringOrNull(2 + start, model.session.session_uuid);
    } else {
      statement.bindNull(2 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, EntrainmentParameter model) {
    // The id takes placeholder 1 of the three-column insert, and the remaining fields are bound
    // from position 2 on.
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, EntrainmentParameter model) {
    // The SET clause lists id first, so the model's id is rewritten with its own value at
    // placeholder 1.
    statement.bindLong(1, model.id);
    statement.bindDouble(2, model.ent_param);
    if (model.session != null) {
      statement.bindStringOrNull(3, model.session.session_uuid);
    } else {
      statement.bindNull(3);
    }
    // Placeholder 4 is the WHERE id, and it selects the row that is updated.
    statement.bindLong(4, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, EntrainmentParameter model) {
    statement.bindLong(1, model.id);
  }

  @Override
  public final String getCreationQuery() {
    // session_session_uuid is a TEXT foreign key to Session's session_uuid, and because the rule
    // is NO ACTION a deleted Session is not cascaded to these rows.
    return "CREATE TABLE IF NOT EXISTS `EntrainmentParameter`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ent_param` REAL, `session_session_uuid` TEXT, FOREIGN KEY(`session_session_uuid`) REFERENCES " + FlowManager.getTableName(Session.class) + "(`session_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, EntrainmentParameter model) {
    model.id = cursor.getLongOrDefault("id");
    model.ent_param = cursor.getDoubleOrDefault("ent_param");
    // The session column may be missing from a narrowed projection; a missing or NULL column
    // leaves session null instead of throwing.
    int index_session = cursor.getColumnIndex("session_session_uuid");
    if (index_session != -1 && !cursor.isNull(index_session)) {
      // Each row with a link triggers a separate Session lookup, and a uuid with no matching
      // Session yields null.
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
  public final boolean exists(EntrainmentParameter model, DatabaseWrapper wrapper) {
    // A model whose id is not positive is reported as absent without touching the database, which
    // routes a never-saved model to an insert.
    return model.id > 0 && SQLite.selectCountOf()
    .from(EntrainmentParameter.class)
    .where(getPrimaryConditionClause(model))
    .hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(EntrainmentParameter model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final ModelSaver<EntrainmentParameter> createSingleModelSaver() {
    // The saver chooses the insert without an id when the model's id is not positive, then stores
    // the returned key through updateAutoIncrement.
    return new AutoIncrementModelSaver<EntrainmentParameter>();
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `EntrainmentParameter` SET `id`=?,`ent_param`=?,`session_session_uuid`=? WHERE `id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    // This two-column form leaves out id so that SQLite assigns it.
    return "INSERT INTO `EntrainmentParameter`(`ent_param`,`session_session_uuid`) VALUES (?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // This form includes id, for saving a model that already has a positive key.
    return "INSERT INTO `EntrainmentParameter`(`id`,`ent_param`,`session_session_uuid`) VALUES (?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `EntrainmentParameter` WHERE `id`=?";
  }
}
