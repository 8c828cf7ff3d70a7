/*
 * Exercises the Drive picker against GoogleServer. setUp seeds a folder holding one text file,
 * plus a Google document, a text file and a PNG, all in My Drive. In file mode only folders, plain
 * text and Google documents are listed, with the folder first. In folder mode only folders are
 * listed, and Select returns the current folder. The tests also cover navigation and the back
 * button, creating a folder in the current folder, server errors, keeping the folder across a
 * restart, and reading every page of a large listing.
 */
package de.lorleren.android.noteeverythinggdocs;

import static de.lorleren.android.noteeverythinggdocs.Screens.click;
import static de.lorleren.android.noteeverythinggdocs.Screens.clickRow;
import static de.lorleren.android.noteeverythinggdocs.Screens.dialogTitle;
import static de.lorleren.android.noteeverythinggdocs.Screens.open;
import static de.lorleren.android.noteeverythinggdocs.Screens.string;
import static de.lorleren.android.noteeverythinggdocs.Screens.text;
import static de.lorleren.android.noteeverythinggdocs.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GoogleServer;
import stubs.GoogleServer.Item;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class DrivePickerActivityTest {

	private Item folder, text, doc;

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.signIn();
		// The parent id 'root' puts an item in My Drive, and the last argument is its content.
		folder = GoogleServer.add("Notes", GoogleServer.FOLDER, "root", "");
		GoogleServer.add("inner.txt", GoogleServer.TEXT, folder.id, "x");
		doc = GoogleServer.add("B doc", GoogleServer.DOCUMENT, "root", "b");
		text = GoogleServer.add("a.txt", GoogleServer.TEXT, "root", "a");
		GoogleServer.add("photo.png", "image/png", "root", "");
	}

	private static DrivePickerActivity picker(boolean folders) {
		return open(DrivePickerActivity.class, new Intent(Intent.ACTION_PICK)
				.putExtra(DrivePickerBaseActivity.EXTRA_SELECT_FOLDER, folders));
	}

	private static String selected(DrivePickerActivity p, String extra) {
		return shadowOf(p).getResultIntent().getStringExtra(extra);
	}

	@Test
	public void browsesFoldersAndSelectsPlainTextOrGoogleDoc() {
		DrivePickerActivity p = picker(false);
		// photo.png is missing because it is neither plain text nor a Google document, and the
		// folder comes before the files.
		assertEquals(Arrays.asList("Notes", "a.txt", "B doc"), titles(p));
		ListView list = (ListView) p.findViewById(R.id.listView);
		View row = list.getAdapter().getView(0, null, list);
		// Each row's second line starts with the localized modified label followed by a colon.
		assertTrue(((TextView) row.findViewById(R.id.line2)).getText().toString()
				.startsWith(string(R.string.modified) + ": "));
		assertEquals(R.drawable.ic_action_folder_closed,
				shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		clickRow(p, "Notes");
		assertEquals("Notes", text(p, R.id.title));
		assertEquals(Arrays.asList("inner.txt"), titles(p));
		click(p, R.id.back);
		assertEquals(string(R.string.my_drive), text(p, R.id.title));
		// At the top level the title shows My Drive and the back button is hidden.
		assertEquals(View.GONE, p.findViewById(R.id.back).getVisibility());
		clickRow(p, "a.txt");
		click(p, R.id.select);
		assertEquals(text.id, selected(p, DrivePickerBaseActivity.EXTRA_SELECTED_ID));
		// A plain text file is downloaded from its v2 files URL with alt=media, which returns the
		// file body itself.
		assertEquals("https://www.googleapis.com/drive/v2/files/" + text.id + "?alt=media",
				selected(p, DrivePickerBaseActivity.EXTRA_SELECTED_DOWNLOAD_URL));
		DrivePickerActivity again = picker(false);
		clickRow(again, "B doc");
		click(again, R.id.select);
		assertEquals("B doc", selected(again, DrivePickerBaseActivity.EXTRA_SELECTED_TITLE));
		// A Google document has no stored body, so it gets an export URL instead.
		assertTrue(selected(again, DrivePickerBaseActivity.EXTRA_SELECTED_DOWNLOAD_URL).contains(doc.id + "/export"));
	}

	@Test
	public void folderModeListsFoldersAndReturnsRootOrCancels() {
		DrivePickerActivity p = picker(true);
		assertEquals(Arrays.asList("Notes"), titles(p));
		// In folder mode, Select with no folder opened returns My Drive, with id 'root' and its
		// localized title.
		click(p, R.id.select);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals("root", selected(p, DrivePickerBaseActivity.EXTRA_SELECTED_ID));
		assertEquals(string(R.string.my_drive), selected(p, DrivePickerBaseActivity.EXTRA_SELECTED_TITLE));
		DrivePickerActivity cancelled = picker(true);
		click(cancelled, R.id.cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());
	}

	/**
	 * Opens the new-folder dialog, types the name into its EditText, confirms, and lets the create
	 * request finish.
	 */
	private static void createFolder(DrivePickerActivity p, String name) {
		click(p, R.id.newFolder);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	@Test
	public void createsFolderInCurrentFolderAndReportsWhenItIsGone() {
		DrivePickerActivity p = picker(true);
		clickRow(p, "Notes");
		createFolder(p, "Drafts");
		// The listing refreshes and shows the new folder inside Notes.
		assertEquals(Arrays.asList("Drafts"), titles(p));
		Item created = GoogleServer.items().get(GoogleServer.items().size() - 1);
		assertEquals(GoogleServer.FOLDER, created.mimeType);
		assertTrue(created.parents.contains(folder.id));
		// Emptying the server makes the current folder vanish. Creating in it then fails with the
		// create-folder error, and opening Drafts fails with the general Drive error.
		GoogleServer.reset();
		createFolder(p, "More");
		assertEquals(string(R.string.create_folder_error), dialogTitle());
		clickRow(p, "Drafts");
		assertEquals(string(R.string.drive_error), dialogTitle());
	}

	@Test
	public void keepsCurrentFolderListedWhenShownAgain() {
		ActivityController<DrivePickerActivity> c = Robolectric.buildActivity(DrivePickerActivity.class,
				new Intent(Intent.ACTION_PICK)).setup();
		Host.settle();
		clickRow(c.get(), "Notes");
		// After a full stop and restart, the activity must show the folder it was in, not My
		// Drive.
		c.pause().stop().restart().resume();
		Host.settle();
		assertEquals(Arrays.asList("inner.txt"), titles(c.get()));
	}

	@Test
	public void listsEveryPage() {
		// 150 extra files plus a.txt, B doc and Notes give 153 rows, so the count only matches if
		// every page the server returns is read.
		for (int i = 0; i < 150; i++) {
			GoogleServer.add("file" + i, GoogleServer.TEXT, "root", "");
		}
		assertEquals(153, titles(picker(false)).size());
	}
}
