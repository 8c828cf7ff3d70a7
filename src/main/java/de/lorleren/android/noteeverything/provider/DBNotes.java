/*
 * Declares the column names, content URIs, note type codes, sort clauses and list projection that
 * describe the notes table behind the provider. getNoteMimeType maps a type code to a per-type
 * item MIME string. SORT_ORDERS holds ORDER BY fragments. LIST_PROJECTION_IDS gives the cursor
 * index of each LIST_PROJECTION column, so both arrays must be edited together.
 */
package de.lorleren.android.noteeverything.provider;

import android.net.Uri;

public class DBNotes implements SxpBaseColumns {

	public static final String CONTENT_TYPE_ITEM = "";
	public static final String CONTENT_TYPE = "";

	public static final Uri CONTENT_URI = Uri.parse("content://de.lorleren.android.noteeverything/notes");
	public static final Uri CONTENT_URI_FOLDER = Uri.parse("content://de.lorleren.android.noteeverything/notes/folder");
	public static final Uri CONTENT_URI_LIVE_FOLDER = Uri.parse("content://de.lorleren.android.noteeverything/livefolders/folder");
    public static final Uri CONTENT_URI_FROM_WIDGET = Uri.parse("content://de.lorleren.android.noteeverything/widgetnote");
    public static final Uri CONTENT_URI_COUNT = Uri.parse("content://de.lorleren.android.noteeverything/notescount");

	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String BODY = "body";
	public static final String ENCRYPTED = "encrypted";
	public static final String BINARY_URI = "data_uri";
	public static final String BINARY_URI_GALLERY_PLACEHOLDER = "gallery_placeholder";
	public static final String REMINDER = "reminder";
    public static final String STICKED = "sticked";
    public static final String FOLDER = "folder";
    public static final String FOLDER_ID = "folder_id";
    public static final String IS_FOLDER = "is_folder";
    public static final String CURSOR_POS = "cursor_pos";
    public static final String CHKLST_SORT_ORDER = "chklst_sort_order";
    public static final String AUTO_NUMBER = "auto_number";
    public static final String SYNC_DIRTY = "sync_date";
    public static final String SYNC_GUID = "sync_guid";
    public static final String SYNC_ETAG = "sync_etag";
    public static final String PRIORITY = "priority";

	/**
	 * Note type codes run from 0 to 9 without gaps, and getNoteMimeType has a case for each one,
	 * so a new code also needs a new case there or it maps to null.
	 */
	public static class Types {
		public static final int TEXT = 0;
		public static final int VOICE = 1;
		public static final int PAINT = 2;
		public static final int PHOTO = 3;
		public static final int CHKLST = 4;
		public static final int DURCHKLST = 5;
		public static final int GALLERY = 6;
		public static final int NEW_WIKI_NOTE = 7;
		public static final int VIDEO = 8;
		public static final int NOT_EXISTING = 9;
	}

	/**
	 * Builds "vnd.android.cursor.item/noteeverything." plus a per-type suffix; for example CHKLST
	 * (4) yields vnd.android.cursor.item/noteeverything.checklist. Every case overwrites the
	 * initial "photo", and any code outside 0 to 9, such as -1 or 10, returns null, so callers
	 * must handle null.
	 */
	public static String getNoteMimeType(int type) {
		String contentType = "vnd.android.cursor.item/";
		String noteType = "noteeverything";

		String data = "photo";

		switch (type) {
			case Types.TEXT:
				data = "text";
				break;

			case Types.VOICE:
				data = "voice";
				break;

			case Types.PHOTO:
				data = "photo";
				break;

			case Types.PAINT:
				data = "paint";
				break;

			case Types.CHKLST:
				data = "checklist";
				break;

			case Types.DURCHKLST:
				data = "durablechecklist";
				break;

			case Types.GALLERY:
				data = "gallery";
				break;

			case Types.NEW_WIKI_NOTE:
				data = "new_wiki_note";
				break;

			case Types.VIDEO:
				data = "video";
				break;

			case Types.NOT_EXISTING:
				data = "not_existing";
				break;

			default:
				// unknown note type has no mime type
				return null;
		}

		return contentType + noteType + "." + data;
	}

	protected DBNotes() {
	}

	/**
	 * ORDER BY fragments chosen by array index, so reordering entries changes which sort an index
	 * selects. The IFNULL entry sorts notes without a reminder as if they were due at
	 * Long.MAX_VALUE, which places them after every dated reminder in ascending order. The two
	 * priority entries break ties by localized title. MODIFIED_AT and _ID are not declared here;
	 * they are inherited from SxpBaseColumns.
	 */
	public static final String[] SORT_ORDERS = {
		TITLE + " COLLATE LOCALIZED ASC",
		TITLE + " COLLATE LOCALIZED DESC",
		MODIFIED_AT + " ASC",
		MODIFIED_AT + " DESC",
        "created_at" + " ASC",
		"created_at" + " DESC",
        TYPE + " ASC",
		"IFNULL(" + REMINDER + ", " + Long.toString(Long.MAX_VALUE) + ") ASC",
		REMINDER + " DESC",
		PRIORITY + " DESC," + TITLE + " COLLATE LOCALIZED ASC",
		PRIORITY + " ASC," + TITLE + " COLLATE LOCALIZED ASC",
	};

	/**
	 * Inserting a column here shifts every later cursor index, so the constants in
	 * LIST_PROJECTION_IDS must be renumbered to match.
	 */
	public static final String[] LIST_PROJECTION = {
		_ID,				// 0: _id
		TITLE,				// 1: title
		TYPE,				// 2: type
		ENCRYPTED,			// 3: encrypted
		REMINDER,			// 4: reminder
        STICKED,            // 5: sticked
        MODIFIED_AT,        // 6: modified_at
        FOLDER,             // 7: folder
		PRIORITY,			// 8: priority
        "created_at",       // 9: created_at
		BINARY_URI,			// 10: data_uri
	};

	/**
	 * Each constant equals the position of the same-named column in LIST_PROJECTION, for use with
	 * Cursor getters on cursors queried with that projection.
	 */
	public static class LIST_PROJECTION_IDS {

		public static final int _ID = 0;

		public static final int TITLE = 1;

		public static final int TYPE = 2;

		public static final int ENCRYPTED = 3;

		public static final int REMINDER = 4;

        public static final int STICKED = 5;

        public static final int MODIFIED_AT = 6;

        public static final int FOLDER = 7;
		
        public static final int PRIORITY = 8;
        
        public static final int CREATED_AT = 9;

		public static final int BINARY_URI = 10;
	}

}
