/*
 * Bundles a success flag, an error message and a string payload.
 */
package de.lorleren.android.noteeverythinggdocs.util;

public class AsyncResultObject {

    public boolean success = false;
    public String error = null;
    public String payload;

}
