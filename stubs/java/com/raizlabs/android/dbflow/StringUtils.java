/*
 * Stand-in for DBFlow 3.1 (com.raizlabs.android.dbflow), a library not served at that version:
 * a small working replacement over android.database.sqlite with only the members the app calls.
 */
package com.raizlabs.android.dbflow;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true when the string is neither null nor empty
     */
    public static boolean isNotNullOrEmpty(String inString) {
        return inString != null && !inString.isEmpty();
    }
}
