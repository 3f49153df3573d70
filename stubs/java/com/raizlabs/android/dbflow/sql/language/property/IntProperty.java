/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Where;

/**
 * An int column.
 */
public class IntProperty extends BaseProperty<IntProperty> {

    public IntProperty(Class<?> table, String columnName) {
        this(table, NameAlias.builder(columnName).build());
    }

    IntProperty(Class<?> table, NameAlias nameAlias) {
        super(table, nameAlias);
    }

    @Override
    protected IntProperty newProperty(NameAlias nameAlias) {
        return new IntProperty(table, nameAlias);
    }

    public Condition is(int value) {
        return column().is(value);
    }

    public Condition eq(int value) {
        return column().eq(value);
    }

    public Condition isNot(int value) {
        return column().isNot(value);
    }

    /**
     * Compares with another column.
     */
    public Condition is(IntProperty property) {
        return column().is(property.getNameAlias());
    }

    public Condition in(int first, int... rest) {
        Object[] values = new Object[rest.length + 1];
        values[0] = first;
        for (int i = 0; i < rest.length; i++) {
            values[i + 1] = rest[i];
        }
        return column().in(values);
    }

    /**
     * IN with a sub-select.
     */
    public Condition in(Where<?> query) {
        return column().in(query);
    }
}
