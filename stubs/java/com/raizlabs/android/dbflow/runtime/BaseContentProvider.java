/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see StringUtils.
 */
package com.raizlabs.android.dbflow.runtime;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Holds the converter type the generated tables declare.
 */
public abstract class BaseContentProvider {

    /**
     * Resolves a column name to the table's property.
     */
    public interface PropertyConverter {
        IProperty fromName(String columnName);
    }
}
