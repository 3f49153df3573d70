/*
 * Maps DBUserPackageModel objects to rows of the user_package table, which links an app user id to
 * a package id and uses the pair as a composite primary key. Writes fill either ContentValues or a
 * prepared INSERT from the same two getters in the same column order, and reads copy cursor
 * columns back through the setters. getPrimaryConditionClause builds row identity from both ids,
 * and exists reuses it, so a model matches a row only when both values agree.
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

public final class DBUserPackageModel_Adapter extends ModelAdapter<DBUserPackageModel> {

  public DBUserPackageModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DBUserPackageModel> getModelClass() {
    return DBUserPackageModel.class;
  }

  @Override
  public final String getTableName() {
    return "`user_package`";
  }



  @Override
  public final IProperty[] getAllColumnProperties() {
    return DBUserPackageModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DBUserPackageModel model) {

    // Keys come from the Table class, so these column names match the ones in the insert and
    // creation queries.
    values.put(DBUserPackageModel_Table.app_user_id.getCursorKey(), model.getAppUserId());
    values.put(DBUserPackageModel_Table.package_id.getCursorKey(), model.getPackageId());
  }

  @Override
  public final void bindToContentValues(ContentValues values, DBUserPackageModel model) {
    // With no auto-increment column, the full value set equals the insert values, so both paths
    // share one binding.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DBUserPackageModel model, int start) {
    // Placeholders are 1-based, and start shifts them so the ids can follow arguments already
    // bound in the same statement; with start 0 they fill ? 1 and 2.
    statement.bindLong(1 + start, model.getAppUserId());
    statement.bindLong(2 + start, model.getPackageId());
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DBUserPackageModel model) {
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `user_package`(`app_user_id`,`package_id`) VALUES (?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `user_package`(`app_user_id`,`package_id`) VALUES (?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Neither column is NOT NULL, but together they form the primary key, so inserting the same
    // user/package pair twice conflicts.
    return "CREATE TABLE IF NOT EXISTS `user_package`(`app_user_id` INTEGER,`package_id` INTEGER, PRIMARY KEY(`app_user_id`,`package_id`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DBUserPackageModel model) {
    {
      int indexappUserId = cursor.getColumnIndex("app_user_id");
      // A missing column (index -1) and a NULL value both fall back to 0, so a partial projection
      // still yields a model instead of failing.
      if (indexappUserId != -1 && !cursor.isNull(indexappUserId)) {
        model.setAppUserId(cursor.getInt(indexappUserId));
      }else {
        model.setAppUserId(0);
      }

    }
    {

      int indexpackageId = cursor.getColumnIndex("package_id");
      if(indexpackageId != -1 && !cursor.isNull(indexpackageId)) {
        model.setPackageId(cursor.getInt(indexpackageId));
      }else{
        model.setPackageId(0);
      }

    }
  }

  @Override
  public final boolean exists(DBUserPackageModel model, DatabaseWrapper wrapper) {
    // Counts the rows that match both ids; any count above zero means the pair is already stored.
    return new Select(Method.count()).from(DBUserPackageModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DBUserPackageModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DBUserPackageModel_Table.app_user_id.eq(model.getAppUserId()));
    clause.and(DBUserPackageModel_Table.package_id.eq(model.getPackageId()));
    return clause;
  }

  @Override
  public final DBUserPackageModel newInstance() {
    return new DBUserPackageModel();
  }

  @Override
  public final BaseProperty getProperty(String columnName) {
    return DBUserPackageModel_Table.getProperty(columnName);
  }

}
