/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * An INNER JOIN of another table.
 */
public class Join<J, T> {

    private final From<T> from;

    private final Class<J> table;

    private final ConditionGroup on = ConditionGroup.clause();

    Join(From<T> from, Class<J> table) {
        this.from = from;
        this.table = table;
    }

    /**
     * There is no alias or USING clause here, unlike DBFlow's Join, which offers both.
     */
    public From<T> on(SQLCondition... conditions) {
        for (SQLCondition condition : conditions) {
            on.and(condition);
        }
        return from;
    }

    void appendQuery(StringBuilder sql, List<String> args) {
        sql.append(" INNER JOIN ").append(From.tableName(table));
        if (!on.isEmpty()) {
            sql.append(" ON ");
            on.appendConditionToQuery(sql, args);
        }
    }
}
