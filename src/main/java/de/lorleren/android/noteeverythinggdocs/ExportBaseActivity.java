/*
 * Exports a note's text to Google Drive as a new plain-text file that Drive converts on upload.
 * The note comes either from an ACTION_SEND intent carrying subject and body, or, on any other
 * launch, from Note Everything's notes list. In that second case the note's title and body are
 * read through its content URI, and the activity's own intent is rewritten so later reads see a
 * sent note. The Drive picker can replace the default "root" folder id. UploadTask then reads the
 * title field, folder id and body, shows uploader progress in the status view, and finishes on
 * success or shows an error dialog.
 */
package de.lorleren.android.noteeverythinggdocs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import de.lorleren.android.noteeverythinggdocs.util.AsyncResultObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ExportBaseActivity extends BaseDriveActivity {


	/**
	 * Request codes tell the two onActivityResult branches apart; they only need to differ from
	 * each other within this activity.
	 */
	private static final int REQUEST_DRIVE_FOLDER = 4711;
	private static final int REQUEST_NOTE = 4712;
	
	/**
	 * Drive folder id used as the upload parent; "root" targets the top of the user's Drive until
	 * a folder is picked.
	 */
	private String mDriveFolderId = "root"; 

	EditText mTitle;
	TextView mFolder, mStatus;
	View mPick, mCancel, mUpload, mWaiting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_export);

		getSupportActionBar().hide();

		mTitle = (EditText) findViewById(R.id.title);
		mFolder = (TextView) findViewById(R.id.folder);

		mPick = findViewById(R.id.pick);
		mCancel = findViewById(R.id.cancel);
		mUpload = findViewById(R.id.upload);
		mWaiting = findViewById(R.id.waiting);
		
		mStatus = (TextView) findViewById(R.id.status);
		
		// The label matches the default "root" folder id until a folder is picked.
		mFolder.setText(R.string.my_drive);

		mPick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPickClicked();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClicked();
			}
		});
		mUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUploadClicked();
			}
		});

		if (!Intent.ACTION_SEND.equals(getIntent().getAction())) {
			// no note was sent to us --> let the user pick one
			// in Note Everything
			Intent i = new Intent();
			i.setClassName("de.lorleren.android.noteeverything",
					"de.lorleren.android.noteeverything.NotesList");
			// ACTION_CREATE_SHORTCUT makes the notes list return a shortcut intent whose data URI
			// points at the chosen note; onActivityResult reads it under REQUEST_NOTE.
			i.setAction(Intent.ACTION_CREATE_SHORTCUT);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			try {
				startActivityForResult(i, REQUEST_NOTE);
			} catch (ActivityNotFoundException e) {
				// Note Everything is not installed
				MainBaseActivity.showDownloadDialog(this);
				// Without the note app no note can be chosen, so the screen closes after offering
				// the download.
				finish();
			}
		} else {
			// we already have a note
			refreshSendData();
		}
	}

	/**
	 * Closes the activity when the current intent's body is null or empty, otherwise fills the
	 * title field; called from onCreate and after a note is read in onActivityResult.
	 */
	private void refreshSendData() {
		if (TextUtils.isEmpty(getNoteBody())) {
			Toast.makeText(this, R.string.no_body, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			mTitle.setText(getNoteTitle());
		}
	}

	private String getNoteBody() {
		return getIntent().getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Falls back to the untitled string when the subject is null or empty.
	 */
	private String getNoteTitle() {
		String title = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
		if (TextUtils.isEmpty(title)) {
			return getString(R.string.untitled);
		}
		return title;
	}

	private void onPickClicked() {
		Intent i = new Intent(this, DrivePickerActivity.class);
		i.setAction(Intent.ACTION_PICK);
		// Asks the picker for a folder rather than a file.
		i.putExtra(DrivePickerBaseActivity.EXTRA_SELECT_FOLDER, true);
		startActivityForResult(i, REQUEST_DRIVE_FOLDER);
	}

	@Override
	public void onConnected() {
		mWaiting.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		switch (requestCode) {
		case REQUEST_DRIVE_FOLDER:
			if (resultCode == RESULT_OK) {
				// A successful pick replaces both folder id and label; a cancelled pick keeps the
				// previous choice.
				mDriveFolderId = i.getStringExtra(DrivePickerBaseActivity.EXTRA_SELECTED_ID);
				mFolder.setText(i.getStringExtra(DrivePickerBaseActivity.EXTRA_SELECTED_TITLE));
			}
			break;
		case REQUEST_NOTE:
			// Cancelling the note choice or returning no extras closes the export screen, since
			// there is nothing to upload.
			if (resultCode != RESULT_OK || i == null || i.getExtras() == null) {
				finish();
				break;
			}
			
			// The shortcut intent's data URI is queried for the note's "title" and "body" columns.
			Intent ni = i.getExtras().getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
			Uri uri = ni.getData();
			
			Cursor c = getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				String title = c.getString(c.getColumnIndex("title"));
				String body = c.getString(c.getColumnIndex("body"));
				Intent ei = new Intent();
				ei.setClass(this, ExportActivity.class);
				ei.setAction(Intent.ACTION_SEND);
				ei.putExtra(Intent.EXTRA_SUBJECT, title);
				ei.putExtra(Intent.EXTRA_TEXT, body);
				// Replacing the activity intent with an ACTION_SEND one lets getNoteBody,
				// getNoteTitle and the upload read this note exactly as if it had been sent.
				setIntent(ei);
			}
			// A note that is gone or can't be read leaves no body, and refreshSendData then closes
			// the screen.
			refreshSendData();
			if (c!=null) {
				c.close();
			}
			break;
		default:
				super.onActivityResult(requestCode, resultCode, i);
				break;
		}
	}

	private void onCancelClicked() {
		finish();
	}

	private void onUploadClicked() {
		new UploadTask().execute();
	}

	/**
	 * Uploads off the UI thread; the String progress type carries status messages from the
	 * uploader listener to onProgressUpdate on the UI thread.
	 */
	class UploadTask extends AsyncTask<Void, String, AsyncResultObject> {

		@Override
		protected void onPreExecute() {
			mWaiting.setVisibility(View.VISIBLE);
		}
		
		class ProgressListener implements MediaHttpUploaderProgressListener {

			@Override
			public void progressChanged(MediaHttpUploader uploader) throws IOException {
				// Maps uploader states to status strings; NOT_STARTED and any other state publish
				// nothing.
				switch (uploader.getUploadState()) {
				case INITIATION_STARTED:
					publishProgress(getString(R.string.initiation_started));
					break;
				case INITIATION_COMPLETE:
					publishProgress(getString(R.string.initiation_complete));
					break;
				case MEDIA_IN_PROGRESS:
					// The uploader's progress fraction, from 0.0 to 1.0, is the format argument of
					// the uploading string.
					publishProgress(getString(R.string.uploading, uploader.getProgress()));
					break;
				case MEDIA_COMPLETE:
					publishProgress(getString(R.string.upload_complete));
					break;
				case NOT_STARTED:
					break;
				default:
					break;
				}
			}

		}

		@Override
		protected AsyncResultObject doInBackground(Void... params) {
			AsyncResultObject ro = new AsyncResultObject();
			try {
				String title = mTitle.getText().toString();
				// An empty title field falls back to the untitled string, as getNoteTitle does.
				if (TextUtils.isEmpty(title)) {
					title = getString(R.string.untitled);
				}
				File metaData = new File();
				metaData.setMimeType(MIMETYPE_TEXT_PLAIN);
				metaData.setTitle(title);
				// The chosen folder id, or "root", becomes the single parent of the new file.
				metaData.setParents(Arrays.asList(new ParentReference().setId(mDriveFolderId)));

				// The content length is the byte count after encoding with ENCODING, not the
				// character count; with a multibyte encoding one character can take several bytes.
				byte[] bytes = getNoteBody().getBytes(ENCODING);
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				InputStreamContent mediaContent = new InputStreamContent(MIMETYPE_TEXT_PLAIN, bais);
				mediaContent.setLength(bytes.length);

				Drive.Files.Insert request = getDrive().files().insert(metaData, mediaContent);
				// setConvert(true) asks Drive to convert the uploaded plain text into a Google
				// Docs document.
				request.setConvert(true);
				request.getMediaHttpUploader().setProgressListener(new ProgressListener());
				// execute blocks this background thread until the upload ends; an IOException
				// leaves success false and keeps its message for the error dialog.
				request.execute();
				ro.success = true;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				ro.error = e.getMessage();
			}
			return ro;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first value is shown; each publishProgress call here passes one string.
			mStatus.setText(String.valueOf(values[0]));
		}
		
		@Override
		protected void onPostExecute(AsyncResultObject result) {
			mWaiting.setVisibility(View.GONE);
			// On failure the activity stays open so the user can retry or pick another folder.
			if (result.success) {
				Toast.makeText(ExportBaseActivity.this, R.string.upload_success,
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				new AlertDialog.Builder(ExportBaseActivity.this)
						.setTitle(R.string.upload_error)
						.setMessage(getString(R.string.upload_error_msg, result.error))
						.setPositiveButton(R.string.ok, null).create().show();
			}
		}

	}

}
