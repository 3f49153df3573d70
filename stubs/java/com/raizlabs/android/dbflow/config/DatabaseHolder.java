/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see FlowManager.
 */
package com.raizlabs.android.dbflow.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of database definitions, filled by the generated GeneratedDatabaseHolder.
 */
public abstract class DatabaseHolder {

    final Map<Class<?>, DatabaseDefinition> databaseDefinitionMap = new HashMap<>();

    final Map<String, DatabaseDefinition> databaseNameMap = new HashMap<>();

    final Map<Class<?>, DatabaseDefinition> databaseClassLookupMap = new HashMap<>();

    /**
     * Binds a model class to its database, and the database to its name and class.
     */
    public void putDatabaseForTable(Class<?> table, DatabaseDefinition databaseDefinition) {
        databaseDefinitionMap.put(table, databaseDefinition);
        databaseNameMap.put(databaseDefinition.getDatabaseName(), databaseDefinition);
        databaseClassLookupMap.put(databaseDefinition.getAssociatedDatabaseClassFile(), databaseDefinition);
    }
}
