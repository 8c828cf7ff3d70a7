/*
 * Helpers that act on activities under Robolectric as a user would and read back what the screens
 * show. Each helper that acts calls Host.settle before it returns, so a test's next assertion
 * comes after it. answer and pickOnDrive take the place of the screen that a button starts for a
 * result: they take the intent the caller started and feed a result back through the caller's
 * shadow.
 */
package de.lorleren.android.noteeverythinggdocs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/** What a user does and sees on the app's screens. */
final class Screens {

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume, as when the screen first
		// appears.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		Host.settle();
		return activity;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Host.settle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return Host.context().getString(id);
	}

	static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	static List<String> titles(DrivePickerActivity picker) {
		ListView list = (ListView) picker.findViewById(R.id.listView);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// The list's adapter holds Drive File models, and each row is identified by the file's
			// title.
			titles.add(((File) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	static void clickRow(DrivePickerActivity picker, String title) {
		// indexOf gives the first row with this title, so when titles repeat only the first of
		// them can be clicked.
		int position = titles(picker).indexOf(title);
		if (position < 0) {
			fail(title + " not listed");
		}
		((ListView) picker.findViewById(R.id.listView)).performItemClick(null, position, position);
		Host.settle();
	}

	/** Clicks the button and hands this OK result back to the screen it started; gives that screen's intent. */
	static Intent answer(Activity caller, int button, Intent result) {
		click(caller, button);
		Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
		// The result code is always RESULT_OK, whatever the result intent holds.
		shadowOf(caller).receiveResult(asked, Activity.RESULT_OK, result);
		Host.settle();
		return asked;
	}

	/** Opens the Drive picker with the button, clicks these rows, Select, and hands back its result. */
	static void pickOnDrive(Activity caller, int button, String... rows) {
		click(caller, button);
		Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
		// The picker is opened with the very intent the caller started, so it sees the same
		// extras.
		DrivePickerActivity picker = open(DrivePickerActivity.class, asked);
		for (String row : rows) {
			clickRow(picker, row);
		}
		click(picker, R.id.select);
		// Whatever code and intent the picker set are passed back, so a cancel reaches the caller
		// as well as a selection.
		shadowOf(caller).receiveResult(asked, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		Host.settle();
	}
}
