/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;

/**
 * A column name, optionally with the table it belongs to.
 */
public class NameAlias {

    private final String name;

    private final String tableName;

    NameAlias(String name, String tableName) {
        this.name = QueryBuilder.stripQuotes(name);
        this.tableName = QueryBuilder.stripQuotes(tableName);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String name() {
        return name;
    }

    /**
     * @return the quoted name, as {@code `table`.`column`} when a table is given
     */
    public String getQuery() {
        String column = QueryBuilder.quoteIfNeeded(name);
        return tableName == null ? column : QueryBuilder.quoteIfNeeded(tableName) + "." + column;
    }

    @Override
    public String toString() {
        return getQuery();
    }

    /**
     * Builds a {@link NameAlias}.
     */
    public static class Builder {

        private final String name;

        private String tableName;

        Builder(String name) {
            this.name = name;
        }

        public Builder withTable(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public NameAlias build() {
            return new NameAlias(name, tableName);
        }
    }
}
