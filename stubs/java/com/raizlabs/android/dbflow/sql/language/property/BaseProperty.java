/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Condition;
import com.raizlabs.android.dbflow.sql.language.NameAlias;

/**
 * A column of a model's table.
 */
public abstract class BaseProperty<P extends BaseProperty<P>> implements IProperty {

    protected final Class<?> table;

    protected final NameAlias nameAlias;

    protected BaseProperty(Class<?> table, NameAlias nameAlias) {
        this.table = table;
        this.nameAlias = nameAlias;
    }

    @Override
    public NameAlias getNameAlias() {
        return nameAlias;
    }

    /**
     * @return the quoted column name, as a ContentValues key
     */
    public String getCursorKey() {
        return NameAlias.builder(nameAlias.name()).build().getQuery();
    }

    /**
     * @return this column qualified by its table's name
     */
    public P withTable() {
        return newProperty(NameAlias.builder(nameAlias.name())
                .withTable(FlowManager.getModelAdapter(table).getTableName()).build());
    }

    protected abstract P newProperty(NameAlias nameAlias);

    protected Condition column() {
        return Condition.column(nameAlias);
    }
}
