/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow): see StringUtils.
 */
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the class that names a database. The definition itself is the generated
 * {@code <Name>_Database} class that GeneratedDatabaseHolder registers.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface Database {

    String name();

    int version();
}
