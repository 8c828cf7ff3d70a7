// The device and host programs around the app under Robolectric (see README.md), for the tests and
// the start: the stand-in Google server up, a Google account on the device, the notes app's
// provider installed as Android would with that app installed, and background work run through.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.lorleren.android.noteeverything.provider.NoteEverythingAuthority;
import de.lorleren.android.noteeverythinggdocs.BaseDriveActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public final class Host {

	public static final Account ACCOUNT = new Account("user@example.com", "com.google");

	private static PausedExecutorService background;

	private Host() {
	}

	/** Sets up the device: an empty Drive, the Google account and the notes app's provider. */
	public static NotesProvider install() throws Exception {
		GoogleServer.start();
		GoogleServer.reset();
		shadowOf(AccountManager.get(context())).addAccount(ACCOUNT);
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		return Robolectric.setupContentProvider(NotesProvider.class, NoteEverythingAuthority.AUTHORITY);
	}

	/** The account as the app saves it once it was picked. */
	public static void signIn() {
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString(BaseDriveActivity.PREF_ACCOUNT_NAME, ACCOUNT.name).commit();
	}

	/** Runs the background tasks and the main thread until neither has work left. */
	public static void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
