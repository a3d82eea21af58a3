/*
 * Maps User objects to the SQLite table User for DBFlow. Static Property objects name each column
 * for query building, and the adapter methods copy fields to and from ContentValues, prepared
 * statements and cursors. The same fourteen-column order appears in ALL_COLUMN_PROPERTIES, the
 * insert and update queries, both statement bindings and the creation query, so adding or moving a
 * column means editing all of them together. user_uuid is the primary key behind the delete
 * statement, the update's WHERE clause and the existence check, and the Java field sync_status_2
 * lives in the column named sync_status.
 */
package com.renbevo.innerbalance.models;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * This is generated code to provide the DB access interface
 */
public final class User_Table extends ModelAdapter<User> {
  /**
   * Holds onto the property relationship to name in this database.
   */
  public static final Property<Long> dateCreated = new Property<Long>(User.class, "dateCreated");

  public static final Property<Long> dateOfBirth = new Property<Long>(User.class, "dateOfBirth");

  public static final Property<Long> dateUpdated = new Property<Long>(User.class, "dateUpdated");

  public static final Property<Integer> defaultChallengeLevel = new Property<Integer>(User.class, "defaultChallengeLevel");

  public static final Property<String> email = new Property<String>(User.class, "email");

  public static final Property<String> first_name = new Property<String>(User.class, "first_name");

  public static final Property<Integer> gender = new Property<Integer>(User.class, "gender");

  public static final Property<Boolean> isDefaultUser = new Property<Boolean>(User.class, "isDefaultUser");

  public static final Property<String> last_name = new Property<String>(User.class, "last_name");

  public static final Property<Long> lastSync = new Property<Long>(User.class, "lastSync");

  public static final Property<Long> lifetimeAchievement = new Property<Long>(User.class, "lifetimeAchievement");

  public static final Property<Integer> sync_status = new Property<Integer>(User.class, "sync_status");

  public static final Property<String> user_uuid = new Property<String>(User.class, "user_uuid");

  public static final Property<String> userToken = new Property<String>(User.class, "userToken");

  /**
   * Holds the fourteen columns in the same order the INSERT and UPDATE queries list them.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{dateCreated,dateOfBirth,dateUpdated,defaultChallengeLevel,email,first_name,gender,isDefaultUser,last_name,lastSync,lifetimeAchievement,sync_status,user_uuid,userToken};

  public User_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<User> getModelClass() {
    return User.class;
  }

  @Override
  public final User newInstance() {
    return new User();
  }

  /**
   * Quoting the name first lets both email and `email` resolve to the same Property. Any name
   * outside the fourteen columns throws IllegalArgumentException.
   */
  @Override
  public final Property getProperty(String name) {
    switch(QueryBuilder.quoteIfNeeded(name)) {
      case "`dateCreated`": {
        return dateCreated;
      }
      case "`dateOfBirth`": {
        return dateOfBirth;
      }
      case "`dateUpdated`": {
        return dateUpdated;
      }
      case "`defaultChallengeLevel`": {
        return defaultChallengeLevel;
      }
      case "`email`": {
        return email;
      }
      case "`first_name`": {
        return first_name;
      }
      case "`gender`": {
        return gender;
      }
      case "`isDefaultUser`": {
        return isDefaultUser;
      }
      case "`last_name`": {
        return last_name;
      }
      case "`lastSync`": {
        return lastSync;
      }
      case "`lifetimeAchievement`": {
        return lifetimeAchievement;
      }
      case "`sync_status`": {
        return sync_status;
      }
      case "`user_uuid`": {
        return user_uuid;
      }
      case "`userToken`": {
        return userToken;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * Booleans are stored as 1 or 0, and sync_status_2 is written under the sync_status key.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, User model) {
    values.put("`dateCreated`", model.dateCreated);
    values.put("`dateOfBirth`", model.dateOfBirth);
    values.put("`dateUpdated`", model.dateUpdated);
    values.put("`defaultChallengeLevel`", model.defaultChallengeLevel);
    values.put("`email`", model.email);
    values.put("`first_name`", model.first_name);
    values.put("`gender`", model.gender);
    values.put("`isDefaultUser`", model.isDefaultUser ? 1 : 0);
    values.put("`last_name`", model.last_name);
    values.put("`lastSync`", model.lastSync);
    values.put("`lifetimeAchievement`", model.lifetimeAchievement);
    values.put("`sync_status`", model.sync_status_2);
    values.put("`user_uuid`", model.user_uuid);
    values.put("`userToken`", model.userToken);
  }

  /**
   * start shifts every index so these values can fill placeholders that follow earlier ones;
   * positions 1 to 14 follow the INSERT column order.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, User model, int start) {
    statement.bindLong(1 + start, model.dateCreated);
    statement.bindLong(2 + start, model.dateOfBirth);
    statement.bindLong(3 + start, model.dateUpdated);
    statement.bindLong(4 + start, model.defaultChallengeLevel);
    statement.bindStringOrNull(5 + start, model.email);
    statement.bindStringOrNull(6 + start, model.first_name);
    statement.bindLong(7 + start, model.gender);
    statement.bindLong(8 + start, model.isDefaultUser ? 1L: 0L);
    statement.bindStringOrNull(9 + start, model.last_name);
    statement.bindLong(10 + start, model.lastSync);
    statement.bindLong(11 + start, model.lifetimeAchievement);
    statement.bindLong(12 + start, model.sync_status_2);
    statement.bindStringOrNull(13 + start, model.user_uuid);
    statement.bindStringOrNull(14 + start, model.userToken);
  }

  /**
   * Positions 1 to 14 fill the SET list and position 15 fills WHERE user_uuid=?. Both take
   * model.user_uuid, so the row is found by the model's current uuid, and an update cannot move a
   * row to a different uuid.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, User model) {
    statement.bindLong(1, model.dateCreated);
    statement.bindLong(2, model.dateOfBirth);
    statement.bindLong(3, model.dateUpdated);
    statement.bindLong(4, model.defaultChallengeLevel);
    statement.bindStringOrNull(5, model.email);
    statement.bindStringOrNull(6, model.first_name);
    statement.bindLong(7, model.gender);
    statement.bindLong(8, model.isDefaultUser ? 1L: 0L);
    statement.bindStringOrNull(9, model.last_name);
    statement.bindLong(10, model.lastSync);
    statement.bindLong(11, model.lifetimeAchievement);
    statement.bindLong(12, model.sync_status_2);
    statement.bindStringOrNull(13, model.user_uuid);
    statement.bindStringOrNull(14, model.userToken);
    statement.bindStringOrNull(15, model.user_uuid);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, User model) {
    // Fills the single placeholder of the delete query, so only the primary key decides which row
    // goes.
    statement.bindStringOrNull(1, model.user_uuid);
  }

  /**
   * Reads columns by name, so their order in the cursor does not matter. The OrDefault getters
   * fall back to the type's default when a column is missing or NULL.
   */
  @Override
  public final void loadFromCursor(FlowCursor cursor, User model) {
    model.dateCreated = cursor.getLongOrDefault("dateCreated");
    model.dateOfBirth = cursor.getLongOrDefault("dateOfBirth");
    model.dateUpdated = cursor.getLongOrDefault("dateUpdated");
    model.defaultChallengeLevel = cursor.getIntOrDefault("defaultChallengeLevel");
    model.email = cursor.getStringOrDefault("email");
    model.first_name = cursor.getStringOrDefault("first_name");
    model.gender = cursor.getIntOrDefault("gender");
    // isDefaultUser is stored as INTEGER and read by hand: a missing column (index -1) or a NULL
    // value gives false.
    int boolval_isDefaultUser = cursor.getColumnIndex("isDefaultUser");
    if(boolval_isDefaultUser != -1 && !cursor.isNull(boolval_isDefaultUser)) {
      model.isDefaultUser = cursor.getBoolean(boolval_isDefaultUser);
    } else
    {
      model.isDefaultUser = false;
    }
    model.last_name = cursor.getStringOrDefault("last_name");
    model.lastSync = cursor.getLongOrDefault("lastSync");
    model.lifetimeAchievement = cursor.getLongOrDefault("lifetimeAchievement");
    model.sync_status_2 = cursor.getIntOrDefault("sync_status");
    model.user_uuid = cursor.getStringOrDefault("user_uuid");
    model.userToken = cursor.getStringOrDefault("userToken");
  }

  @Override
  public final boolean exists(User model, DatabaseWrapper wrapper) {
    // Counts rows that match the primary-key clause on the given connection and is true when at
    // least one exists.
    return SQLite.selectCountOf().from(User.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(User model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The clause is just user_uuid = model.user_uuid, since user_uuid is the table's only key
    // column.
    clause.and(user_uuid.eq(model.user_uuid));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `User`(`dateCreated`,`dateOfBirth`,`dateUpdated`,`defaultChallengeLevel`,`email`,`first_name`,`gender`,`isDefaultUser`,`last_name`,`lastSync`,`lifetimeAchievement`,`sync_status`,`user_uuid`,`userToken`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS leaves an existing table as it is, so running this on an installed database
    // does not change that table's columns.
    return "CREATE TABLE IF NOT EXISTS `User`(`dateCreated` INTEGER, `dateOfBirth` INTEGER, `dateUpdated` INTEGER, `defaultChallengeLevel` INTEGER, `email` TEXT, `first_name` TEXT, `gender` INTEGER, `isDefaultUser` INTEGER, `last_name` TEXT, `lastSync` INTEGER, `lifetimeAchievement` INTEGER, `sync_status` INTEGER, `user_uuid` TEXT, `userToken` TEXT, PRIMARY KEY(`user_uuid`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `User` WHERE `user_uuid`=?";
  }

  @Override
  public final String getTableName() {
    // The backticks match how the queries in this class quote the table name.
    return "`User`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `User` SET `dateCreated`=?,`dateOfBirth`=?,`dateUpdated`=?,`defaultChallengeLevel`=?,`email`=?,`first_name`=?,`gender`=?,`isDefaultUser`=?,`last_name`=?,`lastSync`=?,`lifetimeAchievement`=?,`sync_status`=?,`user_uuid`=?,`userToken`=? WHERE `user_uuid`=?";
  }
}
