// Stand-in for the host notes app's content provider (authority NoteEverythingAuthority.AUTHORITY),
// which belongs to another program (see README.md): notes with title and body at
// DBNotes.CONTENT_URI/<id>, and a folder's readable name at DBInterchange.URI_FOLDER_HR/<folder>.
// Both are added with insert, as that app's own screens would.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import de.lorleren.android.noteeverything.provider.DBInterchange;
import de.lorleren.android.noteeverything.provider.DBNotes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotesProvider extends ContentProvider {

	/** Column of a folder's id in a DBInterchange.URI_FOLDER_HR insert. */
	public static final String FOLDER = DBNotes.FOLDER;
	/** Column of a folder's readable name. */
	public static final String NAME = "name";

	private final List<ContentValues> notes = new ArrayList<>();
	private final Map<String, String> folderNames = new HashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (uri.equals(DBInterchange.URI_FOLDER_HR)) {
			folderNames.put(values.getAsString(FOLDER), values.getAsString(NAME));
			return Uri.withAppendedPath(uri, values.getAsString(FOLDER));
		}
		if (!uri.equals(DBNotes.CONTENT_URI)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notes.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, notes.size());
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String last = uri.getLastPathSegment();
		if (uri.equals(Uri.withAppendedPath(DBInterchange.URI_FOLDER_HR, last))) {
			MatrixCursor c = new MatrixCursor(new String[] { NAME });
			if (folderNames.containsKey(last)) {
				c.addRow(new Object[] { folderNames.get(last) });
			}
			return c;
		}
		if (!uri.equals(Uri.withAppendedPath(DBNotes.CONTENT_URI, last)) || !last.matches("\\d+")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		MatrixCursor c = new MatrixCursor(new String[] { DBNotes._ID, DBNotes.TITLE, DBNotes.BODY });
		int id = Integer.parseInt(last);
		if (id >= 1 && id <= notes.size()) {
			ContentValues note = notes.get(id - 1);
			c.addRow(new Object[] { id, note.getAsString(DBNotes.TITLE), note.getAsString(DBNotes.BODY) });
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
