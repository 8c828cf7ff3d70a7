/*
 * Adds and reads boolean flags carried as query parameters on content URIs. Callers use them to
 * ask the provider to keep maintenance fields or to delete directly.
 */
package de.lorleren.android.noteeverything.provider;

import android.net.Uri;

public class ProviderHelper {

    public final static String PRESERVE_MAINTENANCE_FIELDS = "provide_maintenance_fields";
    public final static String DIRECT_DELETE = "direct_delete";

    /**
     * Boolean.parseBoolean returns false for a missing parameter, so only the value true, in any
     * letter case, counts.
     */
    public static boolean hasPreserveMaintenanceFieldsParameter(Uri contentUri) {
        return Boolean.parseBoolean(contentUri.getQueryParameter(PRESERVE_MAINTENANCE_FIELDS));
    }

    public static Uri addPreserveMaintenanceFieldsParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(PRESERVE_MAINTENANCE_FIELDS, String.valueOf(true)).build();
    }

    public static boolean hasDirectDeleteParameter(Uri contentUri) {
        return Boolean.parseBoolean(contentUri.getQueryParameter(DIRECT_DELETE));
    }

    public static Uri addDirectDeleteParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(DIRECT_DELETE, String.valueOf(true)).build();
    }
}
