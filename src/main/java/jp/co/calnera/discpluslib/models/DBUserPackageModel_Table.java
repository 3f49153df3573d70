/*
 * Holds the typed column properties of user_package and resolves column names to them, for the
 * adapter's bindings and queries and for content-provider lookups through PROPERTY_CONVERTER.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;

public final class DBUserPackageModel_Table {

  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {

    @Override
    public IProperty fromName(String columnName) {
      return getProperty(columnName);
    }
  };
  /**
   * Columns definitions
   */
  public static final IntProperty app_user_id = new IntProperty(DBUserPackageModel.class, "app_user_id");

  public static final IntProperty package_id = new IntProperty(DBUserPackageModel.class, "package_id");

  public static final IProperty[] getAllColumnProperties() {
    // Returns a fresh array on each call, in the same order as the INSERT column list.
    return new IProperty[]{app_user_id,package_id};
  }
  public static BaseProperty getProperty(String columnName) {
    // Quoting first makes plain and backtick-quoted names equivalent, so "package_id" and
    // "`package_id`" reach the same case.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`app_user_id`": {
        return app_user_id;
      }
      case "`package_id`": {
        return package_id;
      }
      default: {
        // Any name outside these two columns throws instead of returning null.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
