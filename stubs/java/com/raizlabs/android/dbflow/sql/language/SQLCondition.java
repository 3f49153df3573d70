/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see config.FlowManager.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * A piece of a WHERE or ON clause. Values go to {@code args} and stand as ? in the SQL.
 */
public interface SQLCondition {

    void appendConditionToQuery(StringBuilder sql, List<String> args);
}
