/*
 * Single authority string used to build this app's content URIs.
 */
package de.lorleren.android.noteeverything.provider;

public interface NoteEverythingAuthority {
    public final static String AUTHORITY = "de.lorleren.android.noteeverything";
}
