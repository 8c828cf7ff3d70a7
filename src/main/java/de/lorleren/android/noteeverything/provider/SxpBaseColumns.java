/*
 * Adds the modified_at column name to Android's standard base column names.
 */
package de.lorleren.android.noteeverything.provider;

import android.provider.BaseColumns;

public interface SxpBaseColumns extends BaseColumns {
    public static final String MODIFIED_AT = "modified_at";
}
