/*
 * Declares typed DBFlow property constants for the six columns of the `notification` table. The
 * adapter uses them for ContentValues keys and for its two-column primary condition. getProperty
 * resolves a column name to its constant, and PROPERTY_CONVERTER offers the same lookup to
 * content-provider code.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class DBNotificationModel_Table {

  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String columnName) {
      return DBNotificationModel_Table.getProperty(columnName);
    }
  };

  public static final IntProperty app_user_id = new IntProperty(DBNotificationModel.class, "app_user_id");

  public static final IntProperty id = new IntProperty(DBNotificationModel.class, "id");

  public static final Property<String> release_date = new Property<>(DBNotificationModel.class, "release_date");

  public static final Property<String> title = new Property<>(DBNotificationModel.class, "title");

  public static final IntProperty read = new IntProperty(DBNotificationModel.class, "read");

  public static final Property<String> url = new Property<>(DBNotificationModel.class, "url");

  public static final IProperty[] getAllColumnProperties() {
    // The array order matches the placeholder order of the adapter's insert queries.
    return new IProperty[]{app_user_id,id,release_date,title,read,url};
  }

  public static BaseProperty getProperty(String name) {
    // The name is backtick-quoted before matching, so bare and quoted forms both resolve. An
    // unmatched name reaches the throwing default.
    switch (QueryBuilder.quoteIfNeeded(name)) {
      case "`app_user_id`": {
        return app_user_id;
      }
      case "`id`": {
        return id;
      }
      case "`release_date`": {
        return release_date;
      }
      case "`title`": {
        return title;
      }
      case "`read`": {
        return read;
      }
      case "`url`": {
        return url;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
