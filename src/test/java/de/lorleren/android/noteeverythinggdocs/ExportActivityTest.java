/*
 * Tests the export screen end to end against GoogleServer and the notes content provider. Text
 * arrives either as an ACTION_SEND share or, for ACTION_MAIN, from a note chosen in the notes app
 * through an ACTION_CREATE_SHORTCUT request. Upload then creates a Google document in My Drive or
 * in a folder picked on Drive. Other cases cover an empty body, a missing subject, a missing notes
 * app and a failed upload.
 */
package de.lorleren.android.noteeverythinggdocs;

import static de.lorleren.android.noteeverythinggdocs.Screens.answer;
import static de.lorleren.android.noteeverythinggdocs.Screens.click;
import static de.lorleren.android.noteeverythinggdocs.Screens.dialogTitle;
import static de.lorleren.android.noteeverythinggdocs.Screens.open;
import static de.lorleren.android.noteeverythinggdocs.Screens.pickOnDrive;
import static de.lorleren.android.noteeverythinggdocs.Screens.string;
import static de.lorleren.android.noteeverythinggdocs.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import de.lorleren.android.noteeverything.provider.DBNotes;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.GoogleServer;
import stubs.GoogleServer.Item;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.signIn();
	}

	private static ExportActivity share(String subject, String text) {
		return open(ExportActivity.class, new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text));
	}

	private static Item onlyFile() {
		// Requires exactly one server item before returning it, so a test cannot read the wrong
		// file.
		assertEquals(1, GoogleServer.items().size());
		return GoogleServer.items().get(0);
	}

	@Test
	public void sharedNoteIsUploadedAsGoogleDocToMyDrive() {
		ExportActivity a = share("Shopping", "milk\neggs");
		assertEquals("Shopping", text(a, R.id.title));
		click(a, R.id.upload);
		assertEquals(string(R.string.upload_complete), text(a, R.id.status));
		assertEquals(string(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		Item doc = onlyFile();
		assertEquals(GoogleServer.DOCUMENT, doc.mimeType);
		// With no folder chosen, the document's only parent is root, that is, My Drive.
		assertEquals(Collections.singleton("root"), doc.parents);
		// Reads the document back through the import screen to show that the uploaded text,
		// newline included, comes back unchanged.
		ImportBaseActivity reader = open(ImportBaseActivity.class, new Intent(Intent.ACTION_GET_CONTENT));
		pickOnDrive(reader, R.id.pick_file, "Shopping");
		click(reader, R.id.download);
		assertEquals("milk\neggs", shadowOf(reader).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void notePickedInNotesAppIsExported() {
		ContentValues note = new ContentValues();
		note.put(DBNotes.TITLE, "Recipe");
		note.put(DBNotes.BODY, "flour\nsugar");
		Uri uri = Host.context().getContentResolver().insert(DBNotes.CONTENT_URI, note);
		ExportActivity a = open(ExportActivity.class, new Intent(Intent.ACTION_MAIN));
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		// The notes list is asked for a shortcut, and the returned shortcut intent carries the
		// chosen note's URI.
		assertEquals("de.lorleren.android.noteeverything.NotesList", asked.getComponent().getClassName());
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, asked.getAction());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, uri)));
		assertEquals("Recipe", text(a, R.id.title));
		click(a, R.id.upload);
		assertEquals("flour\nsugar", onlyFile().content);
		// Only one note was inserted, so the URI with id 2 points to no note. That case is handled
		// like an empty body: a toast, then the screen closes.
		ExportActivity gone = open(ExportActivity.class, new Intent(Intent.ACTION_MAIN));
		shadowOf(gone).receiveResult(shadowOf(gone).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW,
						Uri.withAppendedPath(DBNotes.CONTENT_URI, "2"))));
		assertEquals(string(R.string.no_body), ShadowToast.getTextOfLatestToast());
		assertTrue(gone.isFinishing());
	}

	@Test
	public void exportsIntoFolderChosenInPicker() {
		Item folder = GoogleServer.add("Archive", GoogleServer.FOLDER, "root", "");
		ExportActivity a = share("Plan", "step one");
		pickOnDrive(a, R.id.pick, "Archive");
		assertEquals("Archive", text(a, R.id.folder));
		click(a, R.id.upload);
		// The new document is the second server item after the Archive folder, and that folder is
		// its only parent.
		assertEquals(Collections.singleton(folder.id), GoogleServer.items().get(1).parents);
	}

	@Test
	public void emptyTextClosesAndMissingSubjectIsUntitled() {
		ExportActivity empty = share("Nothing", "");
		assertEquals(string(R.string.no_body), ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());
		// A null subject falls back to the untitled label.
		assertEquals(string(R.string.untitled), text(share(null, "body"), R.id.title));
	}

	@Test
	public void missingNotesAppOffersDownloadAndCloses() {
		// checkActivities(true) makes starting an activity that nothing resolves fail, so the
		// missing notes app is detected, the download dialog shows and the screen finishes.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ExportActivity a = open(ExportActivity.class, new Intent(Intent.ACTION_MAIN));
		assertEquals(string(R.string.download_ne), dialogTitle());
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedUploadShowsErrorAndStays() {
		ExportActivity a = share("Plan", "step one");
		// Answers the folder picker with an id the server does not have, using the raw extra keys.
		answer(a, R.id.pick, new Intent().putExtra("selected_id", "deleted").putExtra("selected_title", "Old"));
		click(a, R.id.upload);
		assertEquals(string(R.string.upload_error), dialogTitle());
		assertFalse(a.isFinishing());
		// The upload fails, the error dialog shows, and the screen stays open with nothing stored
		// on the server.
		assertTrue(GoogleServer.items().isEmpty());
	}
}
