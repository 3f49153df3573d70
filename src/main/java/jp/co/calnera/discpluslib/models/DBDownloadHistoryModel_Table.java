/*
 * Holds the typed column descriptors for the `download_history` table, which the adapter and
 * queries use to name columns. getProperty resolves a quoted or bare column name to its
 * descriptor, and PROPERTY_CONVERTER hands the same lookup to content-provider code.
 * getAllColumnProperties lists the seven columns in table order.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IndexProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class DBDownloadHistoryModel_Table {
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return DBDownloadHistoryModel_Table.getProperty(name);
    }
  };

  public static final IntProperty id = new IntProperty(DBDownloadHistoryModel.class, "id");

  public static final IntProperty app_user_id = new IntProperty(DBDownloadHistoryModel.class, "app_user_id");

  public static final IntProperty download_id = new IntProperty(DBDownloadHistoryModel.class, "download_id");

  public static final IntProperty content_id = new IntProperty(DBDownloadHistoryModel.class, "content_id");

  public static final Property<String> type = new Property<String>(DBDownloadHistoryModel.class, "type");

  public static final Property<String> title = new Property<String>(DBDownloadHistoryModel.class, "title");

  public static final Property<String> finish_time = new Property<String>(DBDownloadHistoryModel.class, "finish_time");

  /**
   * Declares a non-unique index named index_download_history_app_user_id_id over `id` and then
   * `app_user_id`.
   */
  public static final IndexProperty<DBDownloadHistoryModel> index_index_download_history_app_user_id_id = new IndexProperty<DBDownloadHistoryModel>("index_download_history_app_user_id_id", false, DBDownloadHistoryModel.class, id, app_user_id);

  public static final IProperty[] getAllColumnProperties() {
    // A new array on each call, ordered as in getCompiledStatementQuery.
    return new IProperty[]{id,app_user_id,download_id,content_id,type,title,finish_time};
  }

  public static BaseProperty getProperty(String columnName) {
    // Bare names gain backticks, so title and `title` both match. Any name not listed, including
    // another table's column, throws IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`app_user_id`": {
        return app_user_id;
      }
      case "`download_id`": {
        return download_id;
      }
      case "`content_id`": {
        return content_id;
      }
      case "`type`": {
        return type;
      }
      case "`title`": {
        return title;
      }
      case "`finish_time`": {
        return finish_time;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
