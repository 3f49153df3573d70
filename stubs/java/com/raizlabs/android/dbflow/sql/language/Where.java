/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The WHERE, ORDER BY, LIMIT and OFFSET of a query, in that order whatever the call order, and
 * its execution.
 */
public class Where<T> {

    private final From<T> from;

    private final ConditionGroup conditions = ConditionGroup.clause();

    private final List<String> orderBy = new ArrayList<>();

    private int limit = -1;

    private int offset = -1;

    Where(From<T> from) {
        this.from = from;
    }

    public Where<T> and(SQLCondition condition) {
        conditions.and(condition);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        return orderBy(property.getNameAlias(), ascending);
    }

    public Where<T> orderBy(NameAlias column, boolean ascending) {
        orderBy.add(column.getQuery() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    public Where<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Where<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    void appendQuery(StringBuilder sql, List<String> args) {
        appendQuery(sql, args, limit);
    }

    private void appendQuery(StringBuilder sql, List<String> args, int rowLimit) {
        from.appendQuery(sql, args);
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ");
            conditions.appendConditionToQuery(sql, args);
        }
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < orderBy.size(); i++) {
                sql.append(i > 0 ? "," : "").append(orderBy.get(i));
            }
        }
        // When only an offset is set, this stub writes LIMIT -1 ahead of the OFFSET, and SQLite
        // reads LIMIT -1 as no limit. DBFlow writes the OFFSET clause alone.
        if (rowLimit >= 0 || offset >= 0) {
            sql.append(" LIMIT ").append(rowLimit);
        }
        if (offset >= 0) {
            sql.append(" OFFSET ").append(offset);
        }
    }

    public List<T> queryList() {
        return query(limit);
    }

    /**
     * @return the first row, or null when there is none
     */
    public T querySingle() {
        // Only this query is limited to one row, and the stored limit stays as it was. DBFlow's
        // querySingle instead sets the limit to 1 on the Where itself.
        List<T> list = query(1);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<T> query(int rowLimit) {
        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<>();
        appendQuery(sql, args, rowLimit);
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(from.getTable());
        List<T> list = new ArrayList<>();
        Cursor cursor = adapter.getDatabaseDefinition().getWritableDatabase()
                .rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                list.add(model);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * @return the number in the first column of the first row, as for a select of a count
     */
    public long count() {
        return count(FlowManager.getModelAdapter(from.getTable()).getDatabaseDefinition().getWritableDatabase());
    }

    public long count(DatabaseWrapper wrapper) {
        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<>();
        appendQuery(sql, args);
        return wrapper.longForQuery(sql.toString(), args.toArray(new String[0]));
    }
}
