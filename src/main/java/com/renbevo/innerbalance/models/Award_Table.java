/*
 * Maps Award objects to rows of an SQLite table for DBFlow. It follows the same pattern of column
 * properties, creation SQL, cursor loading and placeholder binding as the other table adapters.
 * Unlike those, the id key is not auto-incremented: every insert writes the model's own id, so the
 * caller must set a distinct one before saving. The owning user is kept only as its user_uuid and
 * is fetched by a second query when a row is loaded.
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

public final class Award_Table extends ModelAdapter<Award> {
  public static final Property<Long> id = new Property<Long>(Award.class, "id");

  public static final Property<String> awardKey = new Property<String>(Award.class, "awardKey");

  public static final Property<Long> dateAwarded = new Property<Long>(Award.class, "dateAwarded");

  public static final Property<Integer> isNew = new Property<Integer>(Award.class, "isNew");

  public static final Property<String> awardDesc = new Property<String>(Award.class, "awardDesc");

  public static final Property<String> user_user_uuid = new Property<String>(Award.class, "user_user_uuid");

  /**
   * Column order matches the table and the compiled insert.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,awardKey,dateAwarded,isNew,awardDesc,user_user_uuid};

  public Award_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Award> getModelClass() {
    return Award.class;
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting before the switch lets bare and backticked names match alike; any other name throws.
    final String name = QueryBuilder.quoteIfNeeded(columnName);
    switch(name) {
      case "`id`": {
        return id;
      }
      case "`awardKey`": {
        return awardKey;
      }
      case "`dateAwarded`": {
        return dateAwarded;
      }
      case "`isNew`": {
        return isNew;
      }
      case "`awardDesc`": {
        return awardDesc;
      }
      case "`user_user_uuid`": {
        return user_user_uuid;
      }
      default:  {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final String getCreationQuery() {
    // id is a plain INTEGER primary key with no AUTOINCREMENT, so SQLite never picks it. The user
    // link uses NO ACTION, so user changes do not cascade here.
    return "CREATE TABLE IF NOT EXISTS `Award`(`id` INTEGER, `awardKey` TEXT, `dateAwarded` INTEGER, `isNew` INTEGER, `awardDesc` TEXT, `user_user_uuid` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`user_user_uuid`) REFERENCES "+FlowManager.getTableName(User.class)+"(`user_uuid`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Award model) {
    // Absent or null columns fall back to the cursor's default value.
    model.id = cursor.getLongOrDefault("id");
    model.awardKey = cursor.getStringOrDefault("awardKey");
    model.dateAwarded = cursor.getLongOrDefault("dateAwarded");
    model.isNew = cursor.getIntOrDefault("isNew");
    model.awardDesc = cursor.getStringOrDefault("awardDesc");
    int index_user = cursor.getColumnIndex("user_user_uuid");
    // An index of -1 (column not selected) or a null uuid leaves user null. Otherwise one extra
    // query per row looks the user up, returning null if none has that uuid.
    if(index_user != -1 && !cursor.isNull(index_user)) {
      model.user = SQLite.select().from(User.class).where().and(User_Table.user_uuid.eq(cursor.getString(index_user))).querySingle();
    } else  {
      model.user = null;
    }
  }

  @Override
  public final boolean exists(Award model, DatabaseWrapper wrapper) {
    // There is no id above 0 test here, because any id, including 0, can be a real key; every call
    // runs the count query.
    return SQLite.selectCountOf().from(Award.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Award model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final String getCompiledStatementQuery() {
    // The only insert form, and it includes id, because the table does not generate keys.
    return "INSERT INTO `Award`(`id`,`awardKey`,`dateAwarded`,`isNew`,`awardDesc`,`user_user_uuid`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Award model) {
    // The model's own id is written; inserting a second award with an id already in the table
    // clashes with the primary key.
    values.put("`id`", model.id);
    values.put("`awardKey`", model.awardKey != null ? model.awardKey : null);
    values.put("`dateAwarded`", model.dateAwarded);
    values.put("`isNew`", model.isNew);
    values.put("`awardDesc`", model.awardDesc != null ? model.awardDesc : null);
    // A missing user, or one with a null uuid, is stored as NULL.
    if (model.user != null) {
      values.put("`user_user_uuid`", model.user.user_uuid != null ? model.user.user_uuid : null);
    } else  {
      values.putNull("`user_user_uuid`");
    }
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Award model, int start) {
    // Indexes are offset by start: with 0, id fills ?1, awardKey ?2, dateAwarded ?3, isNew ?4,
    // awardDesc ?5 and user uuid ?6 of the compiled query.
    statement.bindLong(1 + start, model.id);
    statement.bindStringOrNull(2 + start, model.awardKey != null ? model.awardKey : null);
    statement.bindLong(3 + start, model.dateAwarded);
    statement.bindLong(4 + start, model.isNew);
    statement.bindStringOrNull(5 + start, model.awardDesc != null ? model.awardDesc : null);
    if (model.user != null) {
      statement.bindStringOrNull(6 + start, model.user.user_uuid != null ? model.user.user_uuid : null);
    } else  {
      statement.bindNull(6 + start);
    }
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Award model) {
    // id fills both ?1 in SET and ?7 in WHERE, so the update keeps the key it matches on.
    statement.bindLong(1 , model.id);
    statement.bindStringOrNull(2 , model.awardKey != null ? model.awardKey : null);
    statement.bindLong(3 , model.dateAwarded);
    statement.bindLong(4 , model.isNew);
    statement.bindStringOrNull(5 , model.awardDesc != null ? model.awardDesc : null);
    if (model.user != null) {
      statement.bindStringOrNull(6 , model.user.user_uuid != null ? model.user.user_uuid : null);
    } else  {
      statement.bindNull(6 );
    }
    statement.bindLong(7 , model.id);
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Award` SET `id`=?,`awardKey`=?,`dateAwarded`=?,`isNew`=?,`awardDesc`=?,`user_user_uuid`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Award` WHERE `id`=?";
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Award model) {
    // Deletes match on id alone, the same key exists checks.
    statement.bindLong(1 , model.id);
  }

  @Override
  public final String getTableName() {
    return "`Award`";
  }

  @Override
  public final Award newInstance() {
    // Blank Award that loadFromCursor fills in when rows are read.
    return new Award();
  }
}
