// Stand-in for Google Play services (a sign-in service that is not served): only what this app
// and google-api-client-android call. See README.md.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	/** The screen that lets the user resolve the problem. */
	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
