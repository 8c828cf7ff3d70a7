/*
 * Shows a dialog that offers the notes app's store page. Cancel only closes the dialog, while OK
 * launches a view intent for a market URI built from the notes app's package name. The dialog is
 * built from string resources and is tied to the activity passed in.
 */
package de.lorleren.android.noteeverythinggdocs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.lorleren.android.noteeverything.NEIntent;

public class MainBaseActivity {

	/**
	 * Offers the notes app, which this app works with, in the app store.
	 */
	public static void showDownloadDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.download_ne)
				.setMessage(R.string.download_ne_msg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Started from the captured activity, so that activity must still be alive
						// when OK is tapped. The market scheme with details?id= opens the store
						// listing for that package.
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + NEIntent.PKG_NOTEEVERYTHING)));
					}
				})
				.create()
				.show();
	}
}
