/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes models of one table: save updates the row with the model's primary key, or inserts one
 * when there is none.
 */
public class ModelSaver<T> {

    private final ModelAdapter<T> adapter;

    ModelSaver(ModelAdapter<T> adapter) {
        this.adapter = adapter;
    }

    /**
     * DBFlow posts a model-change notification after a successful save. This stub sends none.
     */
    public synchronized boolean save(T model) {
        DatabaseWrapper db = adapter.getDatabaseDefinition().getWritableDatabase();
        boolean saved = adapter.exists(model, db) && update(model, db);
        if (!saved) {
            saved = insert(model, db) > -1;
        }
        return saved;
    }

    private boolean update(T model, DatabaseWrapper db) {
        ContentValues values = new ContentValues();
        adapter.bindToContentValues(values, model);
        List<String> args = new ArrayList<>();
        String where = primaryClause(model, args);
        return db.update(adapter.getTableName(), values, where, args.toArray(new String[0])) != 0;
    }

    private long insert(T model, DatabaseWrapper db) {
        DatabaseStatement statement = db.compileStatement(adapter.getInsertStatementQuery());
        try {
            adapter.bindToInsertStatement(statement, model, 0);
            long id = statement.executeInsert();
            if (id > -1) {
                adapter.updateAutoIncrement(model, id);
            }
            return id;
        } finally {
            statement.close();
        }
    }

    /**
     * Unlike DBFlow, this stub sends no model-change notification after the delete.
     */
    public synchronized boolean delete(T model) {
        DatabaseWrapper db = adapter.getDatabaseDefinition().getWritableDatabase();
        List<String> args = new ArrayList<>();
        String where = primaryClause(model, args);
        return db.delete(adapter.getTableName(), where, args.toArray(new String[0])) != 0;
    }

    private String primaryClause(T model, List<String> args) {
        ConditionGroup clause = adapter.getPrimaryConditionClause(model);
        StringBuilder sql = new StringBuilder();
        clause.appendConditionToQuery(sql, args);
        return sql.toString();
    }
}
