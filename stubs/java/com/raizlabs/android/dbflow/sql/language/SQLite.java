/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Starts queries.
 */
public final class SQLite {

    private SQLite() {
    }

    /**
     * SELECT of the given columns, or * when none are given.
     */
    public static Select select(IProperty... properties) {
        return new Select(properties);
    }
}
