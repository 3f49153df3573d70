/*
 * Declares DBFlow property objects for the four columns of the settings table and maps column
 * names back to them. getProperty normalises a name with quoteIfNeeded and then matches it
 * exactly, throwing IllegalArgumentException for anything else. PROPERTY_CONVERTER gives the
 * content-provider layer the same lookup.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IndexProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class DBSettingModel_Table {
    public DBSettingModel_Table () {
    }

    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return getProperty(name);
        }
    };

    public static final IntProperty app_user_id = new IntProperty(DBSettingModel.class, "app_user_id");
    public static final Property<String> category_code = new Property<String>(DBSettingModel.class, "category_code");
    public static final Property<String> key = new Property<String>(DBSettingModel.class, "key");
    public static final Property<String> value = new Property<String>(DBSettingModel.class, "value");
    /**
     * Non-unique index named index_settings_app_user_id_id over app_user_id alone. It is not a
     * column, so getAllColumnProperties leaves it out.
     */
    public static final IndexProperty<DBSettingModel> index_index_settings_app_user_id_id = new IndexProperty<DBSettingModel>("index_settings_app_user_id_id", false, DBSettingModel.class, app_user_id);

    public static final IProperty[] getAllColumnProperties() {
        // Builds a fresh array on each call, in the same order as the column list of the settings
        // INSERT query.
        return new IProperty[]{app_user_id,category_code,key,value};
    }

    public static BaseProperty getProperty(String columnName) {

        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName){
            case "`app_user_id`":{
                return app_user_id;
            }
            case "`category_code`":{
                return category_code;
            }
            case "`key`":{
                return key;
            }
            case "`value`":{
                return value;
            }
            default:{
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
            }
        }
    }
}
