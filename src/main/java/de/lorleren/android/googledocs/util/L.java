/*
 * Forwards debug and error messages to Android's Log under the shared GdocsClient tag.
 */
package de.lorleren.android.googledocs.util;

import android.util.Log;

import de.lorleren.android.googledocs.GdocsClient;

public class L {

	public static void d(String msg) {
		Log.d(GdocsClient.LOGTAG, msg);
	}

	public static void e(String msg, Throwable t) {
		Log.e(GdocsClient.LOGTAG, msg, t);
	}
}
