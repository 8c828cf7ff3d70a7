package de.lorleren.android.noteeverythinggdocs;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import de.lorleren.android.noteeverythinggdocs.util.AsyncResultObject;

import java.io.IOException;
import java.util.Collections;

/**
 * Sets up the Drive client and runs Play Services check, account selection and authorisation, then
 * calls onConnected.
 */
public abstract class BaseDriveActivity extends ActionBarActivity {

	/**
	 * Default encoding for download/upload
	 */
	public static final String ENCODING = "UTF-8";

	/**
	 * Mime-Type for text files
	 */
	public static final String MIMETYPE_TEXT_PLAIN = "text/plain";

	/**
	 * Mime-Type for Google Docs
	 */
	public static final String MIMETYPE_DOCUMENT = "application/vnd.google-apps.document";

	/**
	 * Mime-Type for folders
	 */
	public static final String MIMETYPE_FOLDER = "application/vnd.google-apps.folder";

	/**
	 * Tag for Logging
	 */
	public static final String TAG = "NEGDrive";

	/**
	 * Name of preference key for last selected account
	 */
	public static final String PREF_ACCOUNT_NAME = "accountName";

	/**
	 * Request code for auto-invoked Google Play Services error dialog
	 */
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
	/**
	 * Request code for Drives user authorization
	 */
	static final int REQUEST_AUTHORIZATION = 1;
	/**
	 * Request code for user account picker
	 */
	static final int REQUEST_ACCOUNT_PICKER = 2;

	protected final HttpTransport httpTransport = AndroidHttp
			.newCompatibleTransport();
	protected final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

	private GoogleAccountCredential credential;

	private Drive service;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Google Accounts
		credential = GoogleAccountCredential.usingOAuth2(this, Collections
				.singleton(DriveScopes.DRIVE));
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A null name means no account has been chosen yet, which makes haveGooglePlayServices
		// open the account picker.
		credential.setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME,
				null));

		// Google Drive service
		service = new Drive.Builder(httpTransport, jsonFactory,
				credential).setApplicationName(
				TAG + "/"
						+ BuildConfig.VERSION_NAME).build();

		// Only a fresh start runs the check and the auth flow; a recreated activity with saved
		// state does not start them again.
		if (savedInstanceState == null) {
			if (!checkGooglePlayServicesAvailable()) {
				return;
			}
			haveGooglePlayServices();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * @return Drives service
	 */
	protected Drive getDrive() {
		return service;
	}

	/**
	 * Shows a message as Toast-notification
	 * @param message Message to show
	 */
	protected void showMessage(String message) {
		Toast.makeText(this,
				message,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Fetches an authentication token for the selected account.
	 */
	public void getAndUseAuthTokenInAsyncTask() {
		// The token request blocks, so it runs off the UI thread; the dialog and onConnected run
		// on the UI thread in onPostExecute.
		AsyncTask<Void, Void, AsyncResultObject> task = new AsyncTask<Void, Void, AsyncResultObject>() {
			@Override
			protected AsyncResultObject doInBackground(Void... params) {
				return getAndUseAuthTokenBlocking();
			}

			@Override
			protected void onPostExecute(AsyncResultObject result) {
				if (result.success) {
					onConnected();
				} else {
					// With neither success nor an error, a Play Services dialog or authorisation
					// screen was started, and the flow continues in onActivityResult.
					if (result.error != null) {
						new AlertDialog.Builder(BaseDriveActivity.this)
								.setTitle(R.string.auth_error)
								.setMessage(getString(R.string.auth_error_msg, result.error))
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Without a working account the activity cannot
												// continue, so dismissing the error closes it.
												finish();
											}
										})
								.create()
								.show();
					}
				}
			}

		};

		task.execute((Void) null);
	}

	/**
	 * Override this method for further action after successfully
	 * connection/authentication to Google Drive
	 */
	public abstract void onConnected();

	/**
	 * Gets an authentication token from Google and handles any
	 * GoogleAuthException that may occur.
	 * @return ResultObject containing the success state and
	 *            (in case of an error) an error message
	 */
	private AsyncResultObject getAndUseAuthTokenBlocking() {
		// Runs on a background thread. success stays false unless getToken returns.
		AsyncResultObject ro = new AsyncResultObject();
		try {
			// Retrieve a token for the given account and scope. It will always return
			// either a non-empty String or throw an exception.
			String scope = "oauth2: " + DriveScopes.DRIVE;
			// The token is not kept; a successful call only confirms the account is authorised for
			// the Drive scope.
			GoogleAuthUtil.getToken(this, credential.getSelectedAccountName(), scope);
			ro.success = true;
		} catch (GooglePlayServicesAvailabilityException playEx) {
			showGooglePlayServicesAvailabilityErrorDialog(
					playEx.getConnectionStatusCode());
		} catch (UserRecoverableAuthException userAuthEx) {
			// Start the user recoverable action using the intent returned by
			// getIntent()
			startActivityForResult(
					userAuthEx.getIntent(),
					REQUEST_AUTHORIZATION);
		} catch (IOException transientEx) {
			// network or server error, the call is expected to succeed if you try
			// again later.
			// Don't attempt to call again immediately - the request is likely to
			// fail, you'll hit quotas or back-off.
			ro.error = transientEx.getMessage();
		} catch (GoogleAuthException authEx) {
			// Failure. The call is not expected to ever succeed so
			// it should not be retried.
			ro.error = authEx.getMessage();
		}
		return ro;
	}

	/**
	 * Invalidates the given authentication token
	 * @param token Token to invalidate
	 */
	protected void invalidateAuthToken(String token) {
		GoogleAuthUtil.invalidateToken(this, token);
	}

	/**
	 * Shows a message box about Google Play Services issues
	 * @param connectionStatusCode connection code
	 */
	void showGooglePlayServicesAvailabilityErrorDialog(
			final int connectionStatusCode) {
		// Can be called from doInBackground, so the dialog is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Dialog dialog =
						GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
								BaseDriveActivity.this, REQUEST_GOOGLE_PLAY_SERVICES);
				dialog.show();
			}
		});
	}

	/**
	 * Called when an activity launched here (specifically, AccountPicker
	 * and authorization) exits, giving the requestCode it was started with,
	 * the resultCode it returned, and any additional data from it.
	 */
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_GOOGLE_PLAY_SERVICES:
			if (resultCode == RESULT_OK) {
				haveGooglePlayServices();
			} else {
				// Rechecks after the dialog is declined; a still recoverable status shows the
				// dialog again.
				checkGooglePlayServicesAvailable();
			}
			break;
		case REQUEST_AUTHORIZATION:
			if (resultCode == RESULT_OK) {
				onConnected();
			} else {
				// Authorisation refused by the user ends the activity.
				finish();
			}
			break;
		case REQUEST_ACCOUNT_PICKER:
			// Only RESULT_CANCELED closes the activity; an OK result without an account name
			// leaves it open with nothing started.
			if (resultCode == RESULT_OK && data != null &&
					data.getExtras() != null) {
				String accountName =
						data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					SharedPreferences settings =
							PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = settings.edit();
					// Stored so later starts read it in onCreate and skip the picker.
					editor.putString(PREF_ACCOUNT_NAME, accountName);
					editor.apply();
					getAndUseAuthTokenInAsyncTask();
				}
			} else if (resultCode == RESULT_CANCELED) {
				finish();
			}
			break;
		}
	}

	/**
	 * Check that Google Play services APK is installed and up to date. Will
	 * launch an error dialog for the user to update Google Play Services if
	 * possible.
	 * @return true if Google Play Services is available and up to
	 *     date on this device; false otherwise.
	 */
	private boolean checkGooglePlayServicesAvailable() {
		final int connectionStatusCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Only user-recoverable errors return false; success and any other status return true.
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
			return false;
		}
		return true;
	}

	/**
	 * Starts an activity in Google Play Services so the user can pick an
	 * account.
	 */
	private void chooseAccount() {
		startActivityForResult(
				credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	}

	/**
	 * Called when Google Play Services is installed now, but may have
	 * been installed before this activity was run.
	 */
	private void haveGooglePlayServices() {
		// check if there is already an account selected
		if (credential.getSelectedAccountName() == null) {
			// ask user to choose account
			chooseAccount();
		} else {
			// obtain a token that can be used with this app
			getAndUseAuthTokenInAsyncTask();
		}
	}

}
