/*
 * Robolectric tests of ImportBaseActivity, run against the host stub and the in-memory Google
 * server. setUp signs in, stores notes folder 7, named Work, through the content resolver, and
 * puts one plain-text file and one Google document at the top of the Drive. Each test opens the
 * screen with an intent, answers the notes folder picker and the Drive picker through Screens as a
 * user would, and checks what the screen shows, starts or returns. An ACTION_MAIN start is
 * expected to end in a new note, and an ACTION_GET_CONTENT start to hand the text back to its
 * caller.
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
import android.view.View;

import de.lorleren.android.noteeverything.provider.DBInterchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.GoogleServer;
import stubs.Host;
import stubs.NotesProvider;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.signIn();
		ContentValues folder = new ContentValues();
		folder.put(NotesProvider.FOLDER, "7");
		folder.put(NotesProvider.NAME, "Work");
		// Only folder 7 is stored, which is why the third test's pick of folder 99 finds no name.
		Host.context().getContentResolver().insert(DBInterchange.URI_FOLDER_HR, folder);
		// Parent root is the top of the Drive, which checkParent accepts without a lookup; the
		// tests below click these files by their titles in the picker.
		GoogleServer.add("todo.txt", GoogleServer.TEXT, "root", "call Bob");
		GoogleServer.add("Minutes", GoogleServer.DOCUMENT, "root", "all agreed");
	}

	/** Picks a folder in the notes app's FoldersList, which returns its id as "folder". */
	private static void pickNotesFolder(ImportBaseActivity screen, String folder) {
		// The fake result carries only the folder extra; the assertion checks that the screen
		// asked for the notes app's FoldersList.
		Intent asked = answer(screen, R.id.pick, new Intent().putExtra("folder", folder));
		assertEquals("de.lorleren.android.noteeverything.FoldersList", asked.getComponent().getClassName());
	}

	@Test
	public void driveFileBecomesNewNote() {
		ImportBaseActivity a = open(ImportBaseActivity.class, new Intent(Intent.ACTION_MAIN));
		pickNotesFolder(a, "7");
		assertEquals("Work", text(a, R.id.folder));
		// With a folder chosen but no file yet, Download must still be disabled.
		assertFalse(a.findViewById(R.id.download).isEnabled());
		pickOnDrive(a, R.id.pick_file, "todo.txt");
		assertEquals("todo.txt", text(a, R.id.file));
		click(a, R.id.download);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals("de.lorleren.android.noteeverything.EditTextNote", edit.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, edit.getAction());
		// The new note takes the chosen folder id, the file's title as title and its downloaded
		// text as body.
		assertEquals("7", edit.getStringExtra("folder"));
		assertEquals("todo.txt", edit.getStringExtra("title"));
		assertEquals("call Bob", edit.getStringExtra("body"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void getContentReturnsTextOfGoogleDoc() {
		ImportBaseActivity a = open(ImportBaseActivity.class, new Intent(Intent.ACTION_GET_CONTENT));
		// A GET_CONTENT start hides the folder picker, and the download below goes ahead with only
		// a file picked.
		assertEquals(View.GONE, a.findViewById(R.id.folder_picker_container).getVisibility());
		// A document gets no downloadUrl from the server, only a plain-text export link, which
		// yields the text all agreed.
		pickOnDrive(a, R.id.pick_file, "Minutes");
		click(a, R.id.download);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("Minutes", shadowOf(a).getResultIntent().getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("all agreed", shadowOf(a).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(a.isFinishing());
	}

	@Test
	public void unknownFolderNameAndFileWithoutUrlAreReported() {
		ImportBaseActivity a = open(ImportBaseActivity.class, new Intent(Intent.ACTION_MAIN));
		pickNotesFolder(a, "99");
		assertEquals(string(R.string.please_update), text(a, R.id.folder));
		// This result holds an id and a title but no link to the file, so the screen shows a toast
		// and leaves Download disabled.
		answer(a, R.id.pick_file, new Intent().putExtra("selected_id", "x").putExtra("selected_title", "Sheet"));
		assertEquals(string(R.string.not_compatible), ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.download).isEnabled());
	}

	@Test
	public void failedDownloadShowsErrorAndStays() {
		ImportBaseActivity a = open(ImportBaseActivity.class, new Intent(Intent.ACTION_GET_CONTENT));
		pickOnDrive(a, R.id.pick_file, "todo.txt");
		// Emptying the Drive after the pick means the download asks for a file the server no
		// longer has and gets 404.
		GoogleServer.reset();
		click(a, R.id.download);
		assertEquals(string(R.string.download_error), dialogTitle());
		// After the failure no finish happens; the screen stays open behind the error dialog.
		assertFalse(a.isFinishing());
	}
}
