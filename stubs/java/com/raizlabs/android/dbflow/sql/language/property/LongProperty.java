/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.NameAlias;

/**
 * A long column.
 */
public class LongProperty extends BaseProperty<LongProperty> {

    /**
     * Unlike DBFlow's LongProperty, this stub builds no conditions on the column.
     */
    public LongProperty(Class<?> table, String columnName) {
        this(table, NameAlias.builder(columnName).build());
    }

    LongProperty(Class<?> table, NameAlias nameAlias) {
        super(table, nameAlias);
    }

    @Override
    protected LongProperty newProperty(NameAlias nameAlias) {
        return new LongProperty(table, nameAlias);
    }
}
