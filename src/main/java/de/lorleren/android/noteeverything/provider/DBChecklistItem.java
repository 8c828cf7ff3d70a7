/*
 * Defines the checklist item contract for the content provider: column names, sort clauses, item
 * states and URIs. Item URIs are nested under a note's URI, and the implemented base-columns
 * interface supplies _ID and MODIFIED_AT.
 */
package de.lorleren.android.noteeverything.provider;

import android.content.ContentUris;
import android.net.Uri;

public class DBChecklistItem implements SxpBaseColumns {

    public static final String CONTENT_TYPE = "";
    public static final String CONTENT_TYPE_ITEM = "";

    protected final static String CONTENT_URI_ITEMPATH = "checklistitems";
    public final static Uri CONTENT_URI = Uri.parse("content://" + NoteEverythingAuthority.AUTHORITY + "/" + CONTENT_URI_ITEMPATH);

    protected DBChecklistItem() {
        // empty
    }

    /**
     * Appends the id to the notes URI, then the item path, so note id 5 gives DBNotes.CONTENT_URI
     * followed by /5/checklistitems.
     */
    public static Uri getContentUri(long noteId) {
        return Uri.withAppendedPath(ContentUris.withAppendedId(DBNotes.CONTENT_URI, noteId),
                CONTENT_URI_ITEMPATH);
    }

    public static Uri getContentUri(Uri uri) {
        return Uri.withAppendedPath(uri, CONTENT_URI_ITEMPATH);
    }

    public final static String STATE = "checked";
    public final static String ITEM_TEXT = "item_text";
    public static final String NOTE_ID = "note_id";
    public final static String SORT_ORDER = "sort_order";

    public static final int MANUAL_SORT_VALUE = 7;
    /**
     * The array is indexed by the sort choice. MANUAL_SORT_VALUE is index 7, which orders by the
     * stored sort_order column.
     */
    public final static String[] SORT_ORDERS = { ITEM_TEXT + " COLLATE LOCALIZED ASC",
            ITEM_TEXT + " COLLATE LOCALIZED DESC",
            MODIFIED_AT + " ASC",
            MODIFIED_AT + " DESC",
            STATE + " DESC",
            STATE + " ASC",
            STATE + " ASC, " + ITEM_TEXT + " ASC",
            SORT_ORDER + " ASC"
    };

    public static final String[] SUGGESTION_PROJECTION = { _ID, ITEM_TEXT };

    public static class States {
        /**
         * BASE lies outside NEED and DONE, the values stored in the checked column.
         */
        public static final int BASE = -1;
        public final static int NEED = 0;
        public final static int DONE = 1;
    }

}
