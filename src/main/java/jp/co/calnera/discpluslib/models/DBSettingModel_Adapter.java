/*
 * Translates between DBSettingModel objects and rows of the settings table for DBFlow. It supplies
 * the table's creation and insert SQL and binds a model's four values into ContentValues or a
 * prepared statement. It also reads them back from a Cursor and builds the composite primary-key
 * condition used to test whether a row exists. Column names and order are shared with
 * DBSettingModel_Table. Changing a column means changing the SQL strings, both binding methods,
 * loadFromCursor and the table class together.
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

public final class DBSettingModel_Adapter extends ModelAdapter<DBSettingModel> {

    public DBSettingModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<DBSettingModel> getModelClass() {
        return DBSettingModel.class;
    }

    @Override
    public final String getTableName() {
        return "`settings`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return DBSettingModel_Table.getAllColumnProperties();
    }

    @Override
    public final void bindToInsertValues(ContentValues values, DBSettingModel model) {

        // app_user_id is a primitive int and is always written. Each of the three text columns is
        // written as SQL NULL when its getter returns null, so every key is present in the
        // ContentValues.
        values.put(DBSettingModel_Table.app_user_id.getCursorKey(), model.getAppUserId());

        if (model.getCategoryCode() != null) {
            values.put(DBSettingModel_Table.category_code.getCursorKey(), model.getCategoryCode());
        } else {
            values.putNull(DBSettingModel_Table.category_code.getCursorKey());
        }

        if (model.getKey() != null) {
            values.put(DBSettingModel_Table.key.getCursorKey(), model.getKey());
        } else {
            values.putNull(DBSettingModel_Table.key.getCursorKey());
        }

        if (model.getValue() != null) {
            values.put(DBSettingModel_Table.value.getCursorKey(), model.getValue());
        } else {
            values.putNull(DBSettingModel_Table.value.getCursorKey());
        }
    }

    /**
     * Update values are the same as insert values, so every column, key columns included, is
     * written.
     */
    @Override
    public final void bindToContentValues(ContentValues values, DBSettingModel model) {
        bindToInsertValues(values, model);
    }

    /**
     * Positions 1 to 4, shifted by start, follow the column order of the INSERT query:
     * app_user_id, category_code, key, value. Example: with start 0, key binds to position 3.
     * Reordering the query's columns without changing these offsets would put values in the wrong
     * columns.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, DBSettingModel model, int start) {

        statement.bindLong(1 + start, model.getAppUserId());

        if (model.getCategoryCode() != null) {
            statement.bindString(2 + start, model.getCategoryCode());
        } else {
            statement.bindNull(2 + start);
        }

        if (model.getKey() != null) {
            statement.bindString(3 + start, model.getKey());
        } else {
            statement.bindNull(3 + start);
        }

        if (model.getValue() != null) {
            statement.bindString(4 + start, model.getValue());
        } else {
            statement.bindNull(4 + start);
        }
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, DBSettingModel model) {
        // Start 0 makes the first value bind to placeholder 1, the first placeholder of a
        // standalone statement.
        bindToInsertStatement(statement, model, 0);
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `settings`(`app_user_id`,`category_code`,`key`,`value`) VALUES (?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `settings`(`app_user_id`,`category_code`,`key`,`value`) VALUES (?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS lets this run against a database that already has the table. The primary
        // key spans user id, category code and key, so one user can hold the same key under
        // different category codes but only one row per triple.
        return "CREATE TABLE IF NOT EXISTS `settings`(`app_user_id` INTEGER,`category_code` TEXT,`key` TEXT,`value` TEXT, PRIMARY KEY(`app_user_id`,`category_code`,`key`));";
    }

    @Override
    public final void loadFromCursor(Cursor cursor, DBSettingModel model) {

        // A column absent from the cursor (index -1) or holding NULL resets the field, to 0 for
        // the user id and null for the text fields, so a reused model keeps no earlier values.
        int indexapp_user_id = cursor.getColumnIndex("app_user_id");
        if (indexapp_user_id != -1 && !cursor.isNull(indexapp_user_id)) {
            model.setAppUserId(cursor.getInt(indexapp_user_id));
        } else {
            model.setAppUserId(0);
        }

        int indexcategory_code = cursor.getColumnIndex("category_code");
        if (indexcategory_code != -1 && !cursor.isNull(indexcategory_code)) {
            model.setCategoryCode(cursor.getString(indexcategory_code));
        } else {
            model.setCategoryCode(null);
        }

        int indexkey = cursor.getColumnIndex("key");
        if (indexkey != -1 && !cursor.isNull(indexkey)) {
            model.setKey(cursor.getString(indexkey));
        } else {
            model.setKey(null);
        }

        int indexvalue = cursor.getColumnIndex("value");
        if (indexvalue != -1 && !cursor.isNull(indexvalue)) {
            model.setValue(cursor.getString(indexvalue));
        } else {
            model.setValue(null);
        }
    }

    @Override
    public final boolean exists(DBSettingModel model, DatabaseWrapper wrapper) {
        // Counts rows matching the primary-key condition and returns true when there is at least
        // one; the value column plays no part.
        return new Select(Method.count()).from(DBSettingModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(DBSettingModel model) {
        // ANDs equality on all three primary-key columns, so a row is the same record only when
        // user id, category code and key all match.
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(DBSettingModel_Table.app_user_id.eq(model.getAppUserId()));
        clause.and(DBSettingModel_Table.category_code.eq(model.getCategoryCode()));
        clause.and(DBSettingModel_Table.key.eq(model.getKey()));
        return clause;
    }

    @Override
    public final DBSettingModel newInstance() {
        return new DBSettingModel();
    }

    @Override
    public final BaseProperty getProperty(String columnName) {
        return DBSettingModel_Table.getProperty(columnName);
    }
}
