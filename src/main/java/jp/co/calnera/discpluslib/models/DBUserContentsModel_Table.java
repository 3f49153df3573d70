/*
 * Lists the six columns of the user_contents table as typed properties of DBUserContentsModel and
 * resolves a column name back to its property. The adapter uses these for ContentValues keys, key
 * conditions and getProperty.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class DBUserContentsModel_Table {
  public static final IntProperty content_id = new IntProperty(DBUserContentsModel.class, "content_id");

  public static final IntProperty app_user_id = new IntProperty(DBUserContentsModel.class, "app_user_id");

  public static final IntProperty package_id = new IntProperty(DBUserContentsModel.class, "package_id");

  public static final IntProperty downloaded = new IntProperty(DBUserContentsModel.class, "downloaded");

  /**
   * The only text column; the rest are integers, including the download_unlimited flag.
   */
  public static final Property<java.lang.String> download_count = new Property<java.lang.String>(DBUserContentsModel.class, "download_count");

  public static final IntProperty download_unlimited = new IntProperty(DBUserContentsModel.class, "download_unlimited");

  /**
   * Returns a fresh array in table order: the key columns first, then the download fields.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{content_id,app_user_id,package_id,downloaded,download_count,download_unlimited};
  }

  /**
   * Wraps getProperty for content providers and throws the same exception for unknown names.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return getProperty(name);
    }
  };

  /**
   * Quotes the name with backticks unless it is already quoted, then matches exactly.
   * download_count and `download_count` both return download_count, while isUnlimited, the model's
   * field name, throws because only column names are listed.
   */
  public static BaseProperty getProperty(String columnName) {
    switch(QueryBuilder.quoteIfNeeded(columnName)){
      case "`content_id`": {
        return content_id;
      }
      case "`app_user_id`": {
        return app_user_id;
      }
      case "`package_id`": {
        return package_id;
      }
      case "`downloaded`": {
        return downloaded;
      }
      case "`download_count`": {
        return download_count;
      }
      case "`download_unlimited`": {
        return download_unlimited;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
