/*
 * Static column descriptors for the auditions table, used in DBFlow queries and by the adapter for
 * column lists and name lookup. getProperty turns a column name into its descriptor, and
 * PROPERTY_CONVERTER exposes the same lookup to a content provider.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IndexProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * This is generated code. Please do not modify
 */
public final class DBAuditionModel_Table {

  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName (String columnName) {
      // Routes through getProperty, so an unknown name throws here too.
      return getProperty(columnName);
    }
  };

  public static final IntProperty id = new IntProperty(DBAuditionModel.class, "id");

  public static final IntProperty package_id = new IntProperty(DBAuditionModel.class, "package_id");

  public static final Property<String> title = new Property<String>(DBAuditionModel.class, "title");

  public static final Property<String> duration = new Property<String>(DBAuditionModel.class, "duration");

  public static final Property<String> tag = new Property<String>(DBAuditionModel.class, "tag");

  public static final Property<String> url = new Property<String>(DBAuditionModel.class, "url");

  /**
   * Describes a non-unique index named index_auditions_package_id covering package_id alone.
   */
  public static final IndexProperty<DBAuditionModel> index_index_auditions_package_id = new IndexProperty<DBAuditionModel>("index_auditions_package_id", false, DBAuditionModel.class, package_id);

  public static final IProperty[] getAllColumnProperties() {
    // Builds a new array on each call, in the same column order the adapter binds.
    return new IProperty[]{id,package_id,title,duration,tag,url};
  }

  public static BaseProperty getProperty(String columnName) {
    // Names are backtick-quoted first, so both "title" and "`title`" reach the same case; any
    // other name throws IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`package_id`": {
        return package_id;
      }
      case "`title`": {
        return title;
      }
      case "`duration`": {
        return duration;
      }
      case "`tag`": {
        return tag;
      }
      case "`url`": {
        return url;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
