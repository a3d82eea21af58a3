/*
 * Maps JournalEntry objects to and from the `JournalEntry` SQLite table through DBFlow's
 * ModelAdapter. The column Property constants feed query building. The bind methods copy model
 * fields into the prepared INSERT, UPDATE and DELETE statements whose SQL the getter methods
 * return, and loadFromCursor copies a result row back into a model. Rows are keyed only by
 * journal_uuid, which getPrimaryConditionClause, exists and the update and delete WHERE clauses
 * all use. The user reference is stored as its user_uuid string and looked up again with a User
 * query on load, while session_session_uuid is kept as a plain string column.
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
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class JournalEntry_Table extends ModelAdapter<JournalEntry> {

  public static final Property<String> content = new Property<>(JournalEntry.class, "content");

  public static final Property<Long> date_created = new Property<>(JournalEntry.class, "date_created");

  public static final Property<String> mood = new Property<>(JournalEntry.class, "mood");

  public static final Property<Long> last_modified = new Property<>(JournalEntry.class, "last_modified");

  public static final Property<Integer> is_deleted = new Property<>(JournalEntry.class, "is_deleted");

  public static final Property<Integer> sync_status = new Property<>(JournalEntry.class, "sync_status");

  public static final Property<String> journal_uuid = new Property<>(JournalEntry.class, "journal_uuid");

  public static final Property<String> user_user_uuid = new Property<>(JournalEntry.class, "user_user_uuid");

  public static final Property<String> session_session_uuid = new Property<>(JournalEntry.class, "session_session_uuid");

  /**
   * The order here matches the column order in the CREATE, INSERT and UPDATE SQL, and the bind
   * positions below follow the same order.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {content, date_created, mood, last_modified, is_deleted, sync_status, journal_uuid, user_user_uuid, session_session_uuid};

  public JournalEntry_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<JournalEntry> getModelClass() {
    return JournalEntry.class;
  }

  @Override
  public final JournalEntry newInstance() {
    return new JournalEntry();
  }

  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded wraps a bare name in backticks, so both "mood" and "`mood`" reach the same
    // case; an unknown name throws instead of returning null.
    switch (QueryBuilder.quoteIfNeeded(columnName)) {
      case "`content`":
        return content;
      case "`date_created`":
        return date_created;
      case "`mood`":
        return mood;
      case "`last_modified`":
        return last_modified;
      case "`is_deleted`":
        return is_deleted;
      case "`sync_status`":
        return sync_status;
      case "`journal_uuid`":
        return journal_uuid;
      case "`user_user_uuid`":
        return user_user_uuid;
      case "`session_session_uuid`":
        return session_session_uuid;
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, JournalEntry model,
      int start) {
    // Placeholders are 1-based and shifted by start. With start 0, content fills ?1 and
    // session_session_uuid fills ?9, which lines up with the nine placeholders in
    // getCompiledStatementQuery.
    databaseStatement.bindStringOrNull(start + 1, model.content);
    databaseStatement.bindLong(start + 2, model.date_created);
    databaseStatement.bindStringOrNull(start + 3, model.mood);
    databaseStatement.bindLong(start + 4, model.last_modified);
    databaseStatement.bindLong(start + 5, model.is_deleted);
    databaseStatement.bindLong(start + 6, model.sync_status);
    databaseStatement.bindStringOrNull(start + 7, model.journal_uuid);
    // Only the user's key is stored; a missing user writes SQL NULL instead of dereferencing null.
    if (model.user != null) {
      databaseStatement.bindStringOrNull(start + 8, model.user.user_uuid);
    } else {
      databaseStatement.bindNull(start + 8);
    }
    databaseStatement.bindStringOrNull(start + 9, model.session_session_uuid);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement,
      JournalEntry model) {
    // There is no start offset here: positions 1 to 9 follow the SET column order in
    // getUpdateStatementQuery.
    databaseStatement.bindStringOrNull(1, model.content);
    databaseStatement.bindLong(2, model.date_created);
    databaseStatement.bindStringOrNull(3, model.mood);
    databaseStatement.bindLong(4, model.last_modified);
    databaseStatement.bindLong(5, model.is_deleted);
    databaseStatement.bindLong(6, model.sync_status);
    databaseStatement.bindStringOrNull(7, model.journal_uuid);
    if (model.user != null) {
      databaseStatement.bindStringOrNull(8, model.user.user_uuid);
    } else {
      databaseStatement.bindNull(8);
    }
    databaseStatement.bindStringOrNull(9, model.session_session_uuid);
    // Position 10 fills the WHERE journal_uuid=? clause with the same value bound to ?7, so the
    // row is matched by its own key and the key is rewritten unchanged.
    databaseStatement.bindStringOrNull(10, model.journal_uuid);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, JournalEntry model) {
    // Fills the single placeholder of getDeleteStatementQuery, the row's journal_uuid.
    databaseStatement.bindStringOrNull(1, model.journal_uuid);
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, JournalEntry model) {
    // Keys are the backtick-quoted column names, matching the quoting used in the SQL strings.
    contentValues.put("`content`", model.content);
    contentValues.put("`date_created`", model.date_created);
    contentValues.put("`mood`", model.mood);
    contentValues.put("`last_modified`", model.last_modified);
    contentValues.put("`is_deleted`", model.is_deleted);
    contentValues.put("`sync_status`", model.sync_status);
    contentValues.put("`journal_uuid`", model.journal_uuid);
    // This flattens the user reference to its key the same way the statement binders do, with an
    // explicit NULL when there is no user.
    if (model.user != null) {
      contentValues.put("`user_user_uuid`", model.user.user_uuid);
    } else {
      contentValues.putNull("`user_user_uuid`");
    }
    contentValues.put("`session_session_uuid`", model.session_session_uuid);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, JournalEntry model) {
    // Values are read by column name; the OrDefault readers fall back to a default value instead
    // of failing when a column is absent or NULL.
    model.content = cursor.getStringOrDefault("content");
    model.date_created = cursor.getLongOrDefault("date_created");
    model.mood = cursor.getStringOrDefault("mood");
    model.last_modified = cursor.getLongOrDefault("last_modified");
    model.is_deleted = cursor.getIntOrDefault("is_deleted");
    model.sync_status = cursor.getIntOrDefault("sync_status");
    model.journal_uuid = cursor.getStringOrDefault("journal_uuid");
    // The user is loaded from its own table through the stored foreign key.
    int index_user_user_uuid = cursor.getColumnIndex("user_user_uuid");
    // An index of -1 means the cursor's projection lacks the column. A NULL key leaves user null
    // without running a query.
    if (index_user_user_uuid != -1 && !cursor.isNull(index_user_user_uuid)) {
      // Each row with a non-null key costs one extra User query, so loading 20 entries can run 20
      // lookups. querySingle yields null when no User has that uuid.
      model.user = SQLite.select()
      .from(User.class)
      .where()
      .and(User_Table.user_uuid.eq(cursor.getString(index_user_user_uuid))).querySingle();
    } else  {
      model.user = null;
    }
    model.session_session_uuid = cursor.getStringOrDefault("session_session_uuid");
  }

  @Override
  public final boolean exists(JournalEntry model, DatabaseWrapper wrapper) {
    // hasData is true when the count of rows matching the primary-key clause is nonzero. Unlike
    // the LiveIBI adapter, there is no id pre-check before querying.
    return SQLite.selectCountOf()
    .from(JournalEntry.class)
    .where(getPrimaryConditionClause(model))
    .hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(JournalEntry model) {
    OperatorGroup clause = OperatorGroup.clause();
    // journal_uuid is the only primary-key column, so the clause is a single equality.
    clause.and(journal_uuid.eq(model.journal_uuid));
    return clause;
  }

  @Override
  public final String getCreationQuery() {
    // FlowManager.getTableName supplies User's table name when the query is built. The foreign key
    // declares NO ACTION, so no cascade runs when a User row is updated or deleted.
    return "CREATE TABLE IF NOT EXISTS `JournalEntry`(`content` TEXT, `date_created` INTEGER, `mood` TEXT, `last_modified` INTEGER, `is_deleted` INTEGER, `sync_status` INTEGER, `journal_uuid` TEXT, `user_user_uuid` TEXT, `session_session_uuid` TEXT, PRIMARY KEY(`journal_uuid`), FOREIGN KEY(`user_user_uuid`) REFERENCES " + FlowManager.getTableName(User.class) + "(`user_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // All nine columns are supplied, including the key, because journal_uuid comes from the model
    // rather than from the database.
    return "INSERT INTO `JournalEntry`(`content`,`date_created`,`mood`,`last_modified`,`is_deleted`,`sync_status`,`journal_uuid`,`user_user_uuid`,`session_session_uuid`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `JournalEntry` WHERE `journal_uuid`=?";
  }

  @Override
  public final String getTableName() {
    return "`JournalEntry`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // journal_uuid appears in both SET and WHERE; because ?7 and ?10 receive the same value, an
    // update never moves a row to a new key.
    return "UPDATE `JournalEntry` SET `content`=?,`date_created`=?,`mood`=?,`last_modified`=?,`is_deleted`=?,`sync_status`=?,`journal_uuid`=?,`user_user_uuid`=?,`session_session_uuid`=? WHERE `journal_uuid`=?";
  }
}
