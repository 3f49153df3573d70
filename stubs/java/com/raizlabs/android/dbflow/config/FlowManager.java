/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow), a library not served at that version:
 * a small working replacement over android.database.sqlite with only the members the app calls.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Entry point: holds the context and the database definitions that the generated
 * GeneratedDatabaseHolder registers.
 */
public final class FlowManager {

    private static final String HOLDER_CLASS = "com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder";

    private static Context context;

    private static DatabaseHolder holder;

    private FlowManager() {
    }

    /**
     * Loads the generated holder and binds the databases to this context. Calling it again with
     * another context closes the open databases and starts over.
     */
    public static synchronized void init(Context inContext) {
        if (holder != null) {
            if (context == inContext) {
                return;
            }
            for (DatabaseDefinition definition : holder.databaseNameMap.values()) {
                definition.close();
            }
        }
        context = inContext;
        try {
            holder = (DatabaseHolder) Class.forName(HOLDER_CLASS).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + HOLDER_CLASS, e);
        }
    }

    public static Context getContext() {
        checkInit();
        return context;
    }

    public static DatabaseDefinition getDatabase(Class<?> databaseClass) {
        checkInit();
        DatabaseDefinition definition = holder.databaseClassLookupMap.get(databaseClass);
        if (definition == null) {
            throw new IllegalArgumentException("No database for " + databaseClass.getName());
        }
        return definition;
    }

    public static DatabaseDefinition getDatabase(String databaseName) {
        checkInit();
        DatabaseDefinition definition = holder.databaseNameMap.get(databaseName);
        if (definition == null) {
            throw new IllegalArgumentException("No database named " + databaseName);
        }
        return definition;
    }

    public static DatabaseWrapper getWritableDatabase(Class<?> databaseClass) {
        return getDatabase(databaseClass).getWritableDatabase();
    }

    /**
     * @return the adapter of a model class, through the database its table belongs to
     */
    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> modelClass) {
        checkInit();
        DatabaseDefinition definition = holder.databaseDefinitionMap.get(modelClass);
        if (definition == null) {
            throw new IllegalArgumentException("No table for " + modelClass.getName());
        }
        return (ModelAdapter<T>) definition.modelAdapters.get(modelClass);
    }

    private static void checkInit() {
        if (holder == null) {
            throw new IllegalStateException("FlowManager.init(Context) has not been called");
        }
    }
}
