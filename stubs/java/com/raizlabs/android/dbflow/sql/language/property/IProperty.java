/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.NameAlias;

/**
 * Something that stands in a select list or a condition as a column.
 */
public interface IProperty {

    NameAlias getNameAlias();
}
