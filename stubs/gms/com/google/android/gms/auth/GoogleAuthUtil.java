// Stand-in for Google Play services (a sign-in service that is not served): only what this app
// and google-api-client-android call. Tokens are kept in the device's AccountManager.
// See README.md.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	/**
	 * Gives the token that the device's AccountManager holds for the account and scope, and makes
	 * a new one when it holds none. An account that the device does not hold is refused.
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		AccountManager am = AccountManager.get(context);
		for (Account account : am.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				String token = am.peekAuthToken(account, scope);
				if (token == null) {
					token = UUID.randomUUID().toString();
					am.setAuthToken(account, scope, token);
				}
				return token;
			}
		}
		throw new GoogleAuthException("Unknown account: " + accountName);
	}

	public static void invalidateToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
