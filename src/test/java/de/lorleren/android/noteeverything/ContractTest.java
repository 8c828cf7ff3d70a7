/*
 * Checks the notes app's shared contract: MIME types per note type, checklist item URIs and sort
 * orders, and the list projection. It also checks the URI query flags in ProviderHelper, title and
 * body splitting in TextUtils, and that a ReminderAlarm keeps its fields across a Parcel. No
 * provider runs here; the alarm reads from a cursor built by hand.
 */
package de.lorleren.android.noteeverything;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;

import de.lorleren.android.noteeverything.alarm.ReminderAlarm;
import de.lorleren.android.noteeverything.provider.DBChecklistItem;
import de.lorleren.android.noteeverything.provider.DBNotes;
import de.lorleren.android.noteeverything.provider.ProviderHelper;
import de.lorleren.android.noteeverything.util.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContractTest {

	@Test
	public void notesAndChecklistItems() {
		assertEquals("vnd.android.cursor.item/noteeverything.checklist", DBNotes.getNoteMimeType(DBNotes.Types.CHKLST));
		assertEquals("vnd.android.cursor.item/noteeverything.text", DBNotes.getNoteMimeType(DBNotes.Types.TEXT));
		// An unknown type code gives null rather than a default MIME type.
		assertNull(DBNotes.getNoteMimeType(42));
		assertEquals("content://de.lorleren.android.noteeverything/notes/5/checklistitems",
				DBChecklistItem.getContentUri(5).toString());
		// Both overloads give the same URI, because the id 5 and a note URI ending in /notes/5
		// both lead to /notes/5/checklistitems.
		assertEquals(DBChecklistItem.getContentUri(5),
				DBChecklistItem.getContentUri(Uri.parse("content://de.lorleren.android.noteeverything/notes/5")));
		// SORT_ORDERS is indexed by the sort setting: the manual index maps to sort_order
		// ascending, and index 3 lists the newest-modified items first.
		assertEquals("sort_order ASC", DBChecklistItem.SORT_ORDERS[DBChecklistItem.MANUAL_SORT_VALUE]);
		assertEquals("modified_at DESC", DBChecklistItem.SORT_ORDERS[3]);
		// LIST_PROJECTION_IDS holds column positions within LIST_PROJECTION, so the two must
		// change together.
		assertEquals("modified_at", DBNotes.LIST_PROJECTION[DBNotes.LIST_PROJECTION_IDS.MODIFIED_AT]);
	}

	@Test
	public void providerParameters() {
		Uri plain = DBNotes.CONTENT_URI;
		assertFalse(ProviderHelper.hasPreserveMaintenanceFieldsParameter(plain));
		assertFalse(ProviderHelper.hasDirectDeleteParameter(plain));
		assertTrue(ProviderHelper.hasPreserveMaintenanceFieldsParameter(ProviderHelper.addPreserveMaintenanceFieldsParameter(plain)));
		Uri direct = ProviderHelper.addDirectDeleteParameter(plain);
		assertTrue(ProviderHelper.hasDirectDeleteParameter(direct));
		// The two flags are independent: adding direct delete does not set the
		// preserve-maintenance-fields flag.
		assertFalse(ProviderHelper.hasPreserveMaintenanceFieldsParameter(direct));
	}

	@Test
	public void titlesAndBodies() {
		assertEquals("Buy milk", TextUtils.getTitleFromBody("Buy milk\nand eggs"));
		// 55 characters, longer than the 50-character title limit checked on the next line.
		String longLine = "0123456789012345678901234567890123456789012345678901234";
		assertEquals(longLine.substring(0, 50), TextUtils.getTitleFromBody(longLine + "\nmore"));
		// A leading blank line is skipped, and a null body gives an empty title.
		assertEquals("Headline", TextUtils.getTitleFromBody("\nHeadline"));
		assertEquals("", TextUtils.getTitleFromBody(null));
		assertEquals("and eggs", TextUtils.getBodyWithoutTitle("Buy milk\nand eggs", "Buy milk"));
		// A body that is only the title leaves an empty string.
		assertEquals("", TextUtils.getBodyWithoutTitle("Buy milk", "Buy milk"));
		// With a limit of 20, the text keeps 17 characters plus three dots, 20 in total. Text
		// shorter than the limit comes back unchanged.
		assertEquals("01234567890123456...", TextUtils.ellipsize(longLine, 20));
		assertEquals("short", TextUtils.ellipsize("short", 20));
	}

	@Test
	public void reminderAlarmTravelsThroughParcel() {
		// A one-row cursor positioned on its row supplies the title and type that the constructor
		// reads.
		MatrixCursor note = new MatrixCursor(new String[] { DBNotes.TITLE, DBNotes.TYPE });
		note.addRow(new Object[] { "Dentist", DBNotes.Types.TEXT });
		note.moveToFirst();
		Uri uri = Uri.withAppendedPath(DBNotes.CONTENT_URI, "42");
		ReminderAlarm alarm = new ReminderAlarm(note, uri, 3, 10, "content://ringtones/1", true,
				new long[] { 0, 200, 100 }, 0xff00ff00, true);
		Parcel parcel = Parcel.obtain();
		alarm.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading, because writing left the position at the end.
		parcel.setDataPosition(0);
		ReminderAlarm copy = ReminderAlarm.CREATOR.createFromParcel(parcel);
		assertEquals(uri, copy.noteUri);
		assertEquals("Dentist", copy.noteTitle);
		assertEquals(DBNotes.Types.TEXT, copy.noteType);
		assertEquals(3, copy.maxRepeats);
		assertEquals(10, copy.repeatInterval);
		// repeats starts at 0 for a new alarm and stays 0 across the parcel.
		assertEquals(0, copy.repeats);
		assertTrue(copy.vibrate);
		assertEquals(Uri.parse("content://ringtones/1"), copy.ringtone);
		assertArrayEquals(new long[] { 0, 200, 100 }, copy.vibratePattern);
		assertEquals(0xff00ff00, copy.ledColor);
		assertTrue(copy.wakeScreen);
		// getId is taken from the note URI's last segment, 42.
		assertEquals(42, copy.getId());
	}
}
