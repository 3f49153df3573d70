/*
 * Maps DBUserModel to the user table for DBFlow, where app_user_id is an auto-increment integer
 * key and id, password and user_no are nullable text. Inserts use getInsertStatementQuery, which
 * leaves app_user_id out so SQLite assigns it; updateAutoIncrement then writes the new key back
 * onto the model. Updates and compiled statements use the four-column form, with the key bound
 * first. exists, getPrimaryConditionClause and loadFromCursor all treat app_user_id as the row's
 * identity.
 */
package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class DBUserModel_Adapter extends ModelAdapter<DBUserModel> {
  public DBUserModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBUserModel> getModelClass() {
    return DBUserModel.class;
  }

  /**
   * intValue narrows the database-assigned id to an int, so an id beyond the int range would not
   * be kept intact on the model.
   */
  @Override
  public final void updateAutoIncrement(DBUserModel model, Number id) {
    model.setAppUserId(id.intValue());
  }

  /**
   * Reports the model's current key. A value of 0 means no row has been assigned yet, which exists
   * treats as not saved.
   */
  @Override
  public final Number getAutoIncrementingId(DBUserModel model) {
    return model.getAppUserId();
  }

  @Override
  public final String getTableName() {
    return "`user`";
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "app_user_id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBUserModel_Table.getAllColumnProperties();
  }

  /**
   * Binds only the three text columns and writes SQL NULL for any that is null. app_user_id is
   * left out so the insert gets a new key.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, DBUserModel model) {
    if (model.getId() != null) {
      values.put(DBUserModel_Table.id.getCursorKey(), model.getId());
    } else {
      values.putNull(DBUserModel_Table.id.getCursorKey());
    }
    if (model.getPassword() != null) {
      values.put(DBUserModel_Table.password.getCursorKey(), model.getPassword());
    } else {
      values.putNull(DBUserModel_Table.password.getCursorKey());
    }
    if (model.getUserNo() != null) {
      values.put(DBUserModel_Table.user_no.getCursorKey(), model.getUserNo());
    } else {
      values.putNull(DBUserModel_Table.user_no.getCursorKey());
    }
  }

  /**
   * Puts app_user_id ahead of the text columns, so update values carry the key that insert values
   * omit.
   */
  @Override
  public final void bindToContentValues(ContentValues values, DBUserModel model) {
    values.put(DBUserModel_Table.app_user_id.getCursorKey(), model.getAppUserId());
    bindToInsertValues(values, model);
  }

  /**
   * Binds the text fields at start+1 to start+3. With start 0 they fill the three placeholders of
   * the insert query.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DBUserModel model, int start) {
    if (model.getId() != null) {
      statement.bindString(start + 1, model.getId());
    } else {
      statement.bindNull(start + 1);
    }
    if (model.getPassword() != null) {
      statement.bindString(start + 2, model.getPassword());
    } else {
      statement.bindNull(start + 2);
    }
    if (model.getUserNo() != null) {
      statement.bindString(start + 3, model.getUserNo());
    } else {
      statement.bindNull(start + 3);
    }
  }

  /**
   * Puts app_user_id in parameter 1 and passes start 1, which shifts the text fields to parameters
   * 2 to 4 to match the four-column compiled query.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, DBUserModel model) {
    statement.bindLong(1, model.getAppUserId());
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `user`(`id`,`password`,`user_no`) VALUES (?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `user`(`app_user_id`,`id`,`password`,`user_no`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `user`(`app_user_id` INTEGER PRIMARY KEY AUTOINCREMENT,`id` TEXT,`password` TEXT,`user_no` TEXT);";
  }

  /**
   * A missing or NULL column becomes 0 for app_user_id and null for each text field.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, DBUserModel model) {
    final int indexapp_user_id = cursor.getColumnIndex("app_user_id");
    if (indexapp_user_id != -1 && !cursor.isNull(indexapp_user_id)) {
      model.setAppUserId(cursor.getInt(indexapp_user_id));
    } else {
      model.setAppUserId(0);
    }
    final int indexid = cursor.getColumnIndex("id");
    if (indexid != -1 && !cursor.isNull(indexid)) {
      model.setId(cursor.getString(indexid));
    } else {
      model.setId(null);
    }
    final int indexpassword = cursor.getColumnIndex("password");
    if (indexpassword != -1 && !cursor.isNull(indexpassword)) {
      model.setPassword(cursor.getString(indexpassword));
    } else {
      model.setPassword(null);
    }
    final int indexuser_no = cursor.getColumnIndex("user_no");
    if (indexuser_no != -1 && !cursor.isNull(indexuser_no)) {
      model.setUserNo(cursor.getString(indexuser_no));
    } else {
      model.setUserNo(null);
    }
  }

  /**
   * Returns false without a query when app_user_id is 0 or negative, as for a model not yet
   * inserted; otherwise it counts the rows with that key.
   */
  @Override
  public final boolean exists(DBUserModel model, DatabaseWrapper wrapper) {
    return model.getAppUserId() > 0 && new Select(Method.count()).from(DBUserModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  /**
   * The key condition uses app_user_id alone.
   */
  @Override
  public final ConditionGroup getPrimaryConditionClause(DBUserModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DBUserModel_Table.app_user_id.eq(model.getAppUserId()));
    return clause;
  }

  @Override
  public final DBUserModel newInstance() {
    return new DBUserModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return DBUserModel_Table.getProperty(name);
  }
}
