/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * SQL functions used in a select list.
 */
public class Method implements IProperty {

    private final NameAlias nameAlias;

    /**
     * Only COUNT builds a Method here; DBFlow's Method also offers AVG, MAX, MIN, SUM and others.
     */
    private Method(String query) {
        this.nameAlias = new NameAlias(query, null) {
            @Override
            public String getQuery() {
                return name();
            }
        };
    }

    /**
     * COUNT(*), or COUNT of the given columns.
     */
    public static Method count(IProperty... properties) {
        if (properties.length == 0) {
            return new Method("COUNT(*)");
        }
        StringBuilder columns = new StringBuilder();
        for (IProperty property : properties) {
            if (columns.length() > 0) {
                columns.append(',');
            }
            columns.append(property.getNameAlias().getQuery());
        }
        return new Method("COUNT(" + columns + ")");
    }

    @Override
    public NameAlias getNameAlias() {
        return nameAlias;
    }
}
