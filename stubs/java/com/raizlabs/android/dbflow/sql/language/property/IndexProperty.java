/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language.property;

/**
 * An index over columns of a table, as the generated tables declare it. It is never created.
 */
public class IndexProperty<T> {

    private final String indexName;

    private final boolean unique;

    private final Class<T> table;

    private final IProperty[] properties;

    public IndexProperty(String indexName, boolean unique, Class<T> table, IProperty... properties) {
        this.indexName = indexName;
        this.unique = unique;
        this.table = table;
        this.properties = properties;
    }
}
