// Stand-in for Google Play services (a sign-in service that is not served): only what this app
// and google-api-client-android call. See README.md.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
