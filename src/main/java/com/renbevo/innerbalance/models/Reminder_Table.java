/*
 * Maps Reminder objects to rows of the Reminder SQLite table for the DBFlow library. It supplies
 * the SQL text for create, insert, update and delete, binds model fields to statement parameters
 * or ContentValues, and fills a model back from a cursor. The date is stored as a number through a
 * DateConverter taken from the database holder at construction. The user is stored only as its
 * user_uuid, and loading turns that back into a User with a separate query. The id column
 * auto-increments, so plain inserts leave it out and the new key is written back through
 * updateAutoIncrement.
 */
package com.renbevo.innerbalance.models;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Date;

public final class Reminder_Table extends ModelAdapter<Reminder> {
  public static final Property<Long> id = new Property<Long>(Reminder.class, "id");

  /**
   * Column whose Date values are stored as Long. The getter looks up the registered adapter for
   * the model class and returns that adapter's converter, so it works only once the adapter has
   * been built.
   */
  public static final TypeConvertedProperty<Long, Date> date = new TypeConvertedProperty<Long, Date>(Reminder.class, "date", true,
      new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      // The cast holds only when the class passed in maps to a Reminder_Table adapter.
      Reminder_Table adapter = (Reminder_Table) FlowManager.getInstanceAdapter(modelClass);
      return adapter.global_typeConverterDateConverter;
    }
  });

  public static final Property<String> dayOfWeek = new Property<String>(Reminder.class, "dayOfWeek");

  public static final Property<String> user_user_uuid = new Property<String>(Reminder.class, "user_user_uuid");

  /**
   * The order matches the columns of the full insert and update statements: id, date, dayOfWeek,
   * user_user_uuid.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,date,dayOfWeek,user_user_uuid};

  /**
   * A single converter serves every date bind and the date read in loadFromCursor.
   */
  private final DateConverter global_typeConverterDateConverter;

  public Reminder_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    TypeConverter typeConverter;

    // If the holder registers a converter for Date of another type, the cast on the next line
    // throws ClassCastException.
    typeConverter = holder.getTypeConverterForClass(Date.class);
    global_typeConverterDateConverter = (DateConverter) typeConverter;

  }

  @Override
  public final Class<Reminder> getModelClass() {
    return Reminder.class;
  }

  @Override
  public final Reminder newInstance() {
    return new Reminder();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Backticks are added when missing, so both "id" and "`id`" reach the same case. Any name not
    // listed throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`date`": {
        return date;
      }
      case "`dayOfWeek`": {
        return dayOfWeek;
      }
      case "`user_user_uuid`": {
        return user_user_uuid;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(Reminder model, Number id) {
    // Called with the generated key after an insert, whatever Number type the key arrives as.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Reminder model) {
    return model.id;
  }

  @Override
  public final ModelSaver<Reminder> createSingleModelSaver() {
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
    // Has four parameters, which bindToStatement fills with id at 1 and the insert columns at 2 to
    // 4.
    return "INSERT INTO `Reminder`(`id`,`date`,`dayOfWeek`,`user_user_uuid`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaves id out so SQLite assigns the next AUTOINCREMENT key. bindToInsertStatement with start
    // 0 fills parameters 1 to 3.
    return "INSERT INTO `Reminder`(`date`,`dayOfWeek`,`user_user_uuid`) VALUES (?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Has five parameters: the four columns, then id again for the WHERE clause.
    return "UPDATE `Reminder` SET `id`=?,`date`=?,`dayOfWeek`=?,`user_user_uuid`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Reminder` WHERE `id`=?";
  }

  @Override
  public final String getTableName() {
    return "`Reminder`";
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, Reminder model) {
    // id is written first and the shared insert columns are added after it, so the ContentValues
    // holds all four columns.
    contentValues.put("`id`", model.id);

    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, Reminder model) {
    // A null date is stored as SQL NULL and is never passed to the converter.
    contentValues.put("`date`", model.date != null ? global_typeConverterDateConverter.getDBValue(model.date) : null);
    contentValues.put("`dayOfWeek`", model.dayOfWeek);
    // Only the user's key is kept. A missing user stores NULL in the foreign key column.
    if (model.user != null) {
      contentValues.put("`user_user_uuid`", model.user.user_uuid);
    } else {
      contentValues.putNull("`user_user_uuid`");
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement databaseStatement, Reminder model) {
    databaseStatement.bindLong(1, model.id);
    // A start of 1 shifts the insert columns to parameters 2, 3 and 4, behind the id at 1.
    bindToInsertStatement(databaseStatement, model, 1);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, Reminder model, int start) {
    // Positions are 1 + start. With start 0 this gives parameters 1 to 3 of the insert query, and
    // with start 1 it gives 2 to 4 of the compiled query.
    databaseStatement.bindNumberOrNull(1 + start, model.date != null ? global_typeConverterDateConverter.getDBValue(model.date) : null);
    databaseStatement.bindStringOrNull(2 + start, model.dayOfWeek);
    if (model.user != null) {
      databaseStatement.bindStringOrNull(3 + start, model.user.user_uuid);
    } else {
      databaseStatement.bindNull(3 + start);
    }
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, Reminder model) {
    databaseStatement.bindLong(1, model.id);
    databaseStatement.bindNumberOrNull(2, model.date != null ? global_typeConverterDateConverter.getDBValue(model.date) : null);
    databaseStatement.bindStringOrNull(3, model.dayOfWeek);
    if (model.user != null) {
      databaseStatement.bindStringOrNull(4, model.user.user_uuid);
    } else {
      databaseStatement.bindNull(4);
    }
    // id is bound twice, at 1 for SET and at 5 for WHERE, so the updated row keeps its own key.
    databaseStatement.bindLong(5, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, Reminder model) {
    databaseStatement.bindLong(1, model.id);
  }

  @Override
  public final boolean exists(Reminder model, DatabaseWrapper wrapper) {
    // An id of 0 or less counts as never saved, so false is returned without running the count
    // query.
    return model.id > 0 && SQLite.selectCountOf()
    .from(Reminder.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Reminder model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Reminder model) {
    model.id = cursor.getLongOrDefault("id");
    int index_date = cursor.getColumnIndex("date");
    // Index -1 means the cursor lacks the column. In that case, or when the value is NULL, the
    // converter is still asked to convert null.
    if (index_date != -1 && !cursor.isNull(index_date)) {
      // Property<Long> converted using TypeConverter
      model.date = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_date));
    } else {
      // The cast gives null the Long type that getModelValue takes.
      model.date = global_typeConverterDateConverter.getModelValue((Long) null);
    }
    model.dayOfWeek = cursor.getStringOrDefault("dayOfWeek");
    int index_user_user_uuid = cursor.getColumnIndex("user_user_uuid");
    if (index_user_user_uuid != -1 && !cursor.isNull(index_user_user_uuid)) {
      // Runs one extra query per loaded row to rebuild the User from its uuid, so loading N
      // reminders costs N user lookups.
      model.user = SQLite.select()
    .from(User.class)
    .where()
    .and(User_Table.user_uuid.eq(cursor.getString(index_user_user_uuid)))
    .querySingle();
    } else {
      model.user = null;
    }
  }

  @Override
  public final String getCreationQuery() {
    // The foreign key points at User's user_uuid with NO ACTION on update and delete, so changes
    // to a user do not cascade to reminders. The User table name is read from FlowManager each
    // time this is called.
    return "CREATE TABLE IF NOT EXISTS `Reminder`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `date` INTEGER, `dayOfWeek` TEXT, `user_user_uuid` TEXT, FOREIGN KEY(`user_user_uuid`) REFERENCES " + FlowManager.getTableName(User.class) + "(`user_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }
}
