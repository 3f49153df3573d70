/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;
import com.raizlabs.android.dbflow.sql.language.NameAlias;

/**
 * A column holding values of type T.
 */
public class Property<T> extends BaseProperty<Property<T>> {

    public Property(Class<?> table, String columnName) {
        this(table, NameAlias.builder(columnName).build());
    }

    Property(Class<?> table, NameAlias nameAlias) {
        super(table, nameAlias);
    }

    @Override
    protected Property<T> newProperty(NameAlias nameAlias) {
        return new Property<>(table, nameAlias);
    }

    public Condition is(T value) {
        return column().is(value);
    }

    public Condition eq(T value) {
        return column().eq(value);
    }

    public Condition isNot(T value) {
        return column().isNot(value);
    }

    public Condition notEq(T value) {
        return column().notEq(value);
    }

    public Condition like(String value) {
        return column().like(value);
    }
}
