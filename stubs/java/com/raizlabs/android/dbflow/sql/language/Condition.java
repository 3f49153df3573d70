/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.List;

/**
 * One comparison of a column with a value. A null value is written as NULL (so {@code =NULL}
 * never matches), a column name or property as a column, a query as a sub-select, and any other
 * value as a parameter.
 */
public class Condition implements SQLCondition {

    private final NameAlias column;

    private String operation = "=";

    private Object value;

    private Object[] values;

    Condition(NameAlias column) {
        this.column = column;
    }

    public static Condition column(NameAlias column) {
        return new Condition(column);
    }

    public Condition is(Object value) {
        return operation("=", value);
    }

    public Condition eq(Object value) {
        return is(value);
    }

    public Condition isNot(Object value) {
        return operation("!=", value);
    }

    public Condition notEq(Object value) {
        return isNot(value);
    }

    public Condition like(String value) {
        return operation(" LIKE ", value);
    }

    /**
     * IN with a list of values.
     */
    public Condition in(Object... values) {
        this.operation = " IN ";
        this.values = values;
        return this;
    }

    private Condition operation(String operation, Object value) {
        this.operation = operation;
        this.value = value;
        return this;
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<String> args) {
        sql.append(column.getQuery()).append(operation);
        if (values != null) {
            sql.append('(');
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sql.append(',');
                }
                appendValue(values[i], sql, args);
            }
            sql.append(')');
        } else {
            appendValue(value, sql, args);
        }
    }

    private static void appendValue(Object value, StringBuilder sql, List<String> args) {
        if (value == null) {
            sql.append("NULL");
        } else if (value instanceof NameAlias) {
            sql.append(((NameAlias) value).getQuery());
        } else if (value instanceof IProperty) {
            sql.append(((IProperty) value).getNameAlias().getQuery());
        } else if (value instanceof Where) {
            sql.append('(');
            ((Where<?>) value).appendQuery(sql, args);
            sql.append(')');
        } else if (value instanceof Boolean) {
            sql.append('?');
            args.add((Boolean) value ? "1" : "0");
        } else {
            sql.append('?');
            args.add(String.valueOf(value));
        }
    }
}
