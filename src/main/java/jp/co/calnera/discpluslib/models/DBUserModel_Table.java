/*
 * Declares the four columns of the user table as typed properties of DBUserModel, lists them, and
 * maps a column name back to its property for the adapter and for content providers.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class DBUserModel_Table {
  /**
   * The integer key column; the other three are text columns that may hold NULL.
   */
  public static final IntProperty app_user_id = new IntProperty(DBUserModel.class, "app_user_id");

  public static final Property<java.lang.String> id = new Property<java.lang.String>(DBUserModel.class, "id");

  public static final Property<java.lang.String> password = new Property<java.lang.String>(DBUserModel.class, "password");

  public static final Property<java.lang.String> user_no = new Property<java.lang.String>(DBUserModel.class, "user_no");

  /**
   * Returns a new array on each call, with the key first, matching the column order of the
   * adapter's compiled statement query.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{app_user_id,id,password,user_no};
  }

  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return getProperty(name);
    }
  };

  /**
   * After backtick quoting, a name such as user_no or `user_no` returns user_no. Names from other
   * tables, or names in a different case, throw IllegalArgumentException.
   */
  public static BaseProperty getProperty(String columnName) {
    switch(QueryBuilder.quoteIfNeeded(columnName)){
      case "`app_user_id`": {
        return app_user_id;
      }
      case "`id`": {
        return id;
      }
      case "`password`": {
        return password;
      }
      case "`user_no`": {
        return user_no;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
