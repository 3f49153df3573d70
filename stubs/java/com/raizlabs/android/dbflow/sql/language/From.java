/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The FROM part of a query: the table and its joins.
 */
public class From<T> {

    private final Select select;

    private final Class<T> table;

    private final List<Join<?, T>> joins = new ArrayList<>();

    From(Select select, Class<T> table) {
        this.select = select;
        this.table = table;
    }

    Class<T> getTable() {
        return table;
    }

    /**
     * Only INNER JOIN is offered here; DBFlow's From also has left outer, cross and natural joins.
     */
    public <J> Join<J, T> innerJoin(Class<J> joinTable) {
        Join<J, T> join = new Join<>(this, joinTable);
        joins.add(join);
        return join;
    }

    public Where<T> where(SQLCondition... conditions) {
        Where<T> where = new Where<>(this);
        for (SQLCondition condition : conditions) {
            where.and(condition);
        }
        return where;
    }

    public Where<T> limit(int limit) {
        return where().limit(limit);
    }

    public List<T> queryList() {
        return where().queryList();
    }

    void appendQuery(StringBuilder sql, List<String> args) {
        select.appendQuery(sql);
        sql.append(" FROM ").append(tableName(table));
        for (Join<?, T> join : joins) {
            join.appendQuery(sql, args);
        }
    }

    static String tableName(Class<?> table) {
        return QueryBuilder.quoteIfNeeded(FlowManager.getModelAdapter(table).getTableName());
    }
}
