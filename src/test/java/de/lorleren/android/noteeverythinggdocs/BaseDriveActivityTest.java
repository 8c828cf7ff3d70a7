/*
 * Covers the account step shared by the Drive screens, using ExportActivity as the host. Opening
 * it with shared text immediately asks for an account through startActivityForResult with
 * REQUEST_ACCOUNT_PICKER. pick() sends a chosen account name or a cancel back through the shadow
 * and settles pending work. The tests then check the saved preference, the OAuth token for the
 * Drive scope, the waiting indicator, and the error or close behaviour.
 */
package de.lorleren.android.noteeverythinggdocs;

import static de.lorleren.android.noteeverythinggdocs.Screens.dialogTitle;
import static de.lorleren.android.noteeverythinggdocs.Screens.open;
import static de.lorleren.android.noteeverythinggdocs.Screens.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.api.services.drive.DriveScopes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class BaseDriveActivityTest {

	private ExportActivity screen;
	private IntentForResult picker;

	@Before
	public void setUp() throws Exception {
		Host.install();
		screen = open(ExportActivity.class, new Intent(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_TEXT, "note"));
		// Keeps the chooser request, so each test answers exactly that request.
		picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(BaseDriveActivity.REQUEST_ACCOUNT_PICKER, picker.requestCode);
	}

	private void pick(int resultCode, String accountName) {
		shadowOf(screen).receiveResult(picker.intent, resultCode,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
		Host.settle();
	}

	@Test
	public void pickedAccountIsSavedAndConnects() {
		assertEquals(View.VISIBLE, screen.findViewById(R.id.waiting).getVisibility());
		pick(ExportActivity.RESULT_OK, Host.ACCOUNT.name);
		assertEquals(Host.ACCOUNT.name, PreferenceManager.getDefaultSharedPreferences(screen)
				.getString(BaseDriveActivity.PREF_ACCOUNT_NAME, null));
		// The token is stored under the token type 'oauth2: ' followed by the Drive scope.
		assertNotNull(AccountManager.get(screen).peekAuthToken(Host.ACCOUNT, "oauth2: " + DriveScopes.DRIVE));
		assertEquals(View.GONE, screen.findViewById(R.id.waiting).getVisibility());
	}

	@Test
	public void tokenErrorShowsDialogWhoseOkCloses() {
		// AccountManager does not know this account name, so getting a token fails and the auth
		// error dialog appears.
		pick(ExportActivity.RESULT_OK, "nobody@example.com");
		assertEquals(string(R.string.auth_error), dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancelledPickerCloses() {
		// Cancelling the chooser leaves no account, so the screen finishes.
		pick(ExportActivity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
	}
}
