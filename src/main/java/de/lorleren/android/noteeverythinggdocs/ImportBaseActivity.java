/*
 * Downloads a Drive file's contents as text and either returns them to the caller or hands them to
 * Note Everything's editor as a new note. An ACTION_GET_CONTENT launch hides the folder picker and
 * sets mReturnData, so the text becomes the activity result. Otherwise the user must pick a Note
 * Everything folder, whose display name is looked up through that app's content provider. File
 * picking is enabled only after the base class reports a connection, and toggleDownloadButton
 * enables downloading once the needed selections exist. DownloadTask reads the file's download URL
 * into memory, publishes progress and finishes the activity on success.
 */
package de.lorleren.android.noteeverythinggdocs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.GenericUrl;

import de.lorleren.android.noteeverything.provider.DBInterchange;
import de.lorleren.android.noteeverythinggdocs.util.AsyncResultObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImportBaseActivity extends BaseDriveActivity {

	/**
	 * Public request codes separating Drive file picks from Note Everything folder picks in
	 * onActivityResult.
	 */
	public static final int REQUEST_GDRIVE_FILE = 4711;
	public static final int REQUEST_NE_FOLDER = 4712;

	/**
	 * True for ACTION_GET_CONTENT launches: the text is returned as the result and no target
	 * folder is needed.
	 */
	private boolean mReturnData = false;
	
	private String mDriveId = null;
	private String mDriveTitle = null;
	/**
	 * Set from the Drive picker; null means the picked file offers no download URL and cannot be
	 * imported.
	 */
	private String mDriveDownloadUrl = null;

	private View mCancel, mDownload;
	private TextView mFolder, mFile, mStatus;
	private View mPick, mPickFile, mWaiting;

	/**
	 * Folder key returned by Note Everything's folder list; null until one is picked.
	 */
	private String mTargetFolder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_import);

		getSupportActionBar().hide();
		
		mFolder = (TextView) findViewById(R.id.folder);
		mFile = (TextView) findViewById(R.id.file);
		mPick = findViewById(R.id.pick);
		mPickFile = findViewById(R.id.pick_file);
		mWaiting = findViewById(R.id.waiting);
		mCancel = findViewById(R.id.cancel);
		mDownload = findViewById(R.id.download);
		mStatus = (TextView) findViewById(R.id.status);

		if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
			mReturnData = true;
			findViewById(R.id.folder_picker_container).setVisibility(View.GONE);
		}
		
		mPickFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDriveSelection();
			}
		});

		mPick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFolderSelection();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClicked();
			}
		});

		mDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});
		
		// Both buttons start disabled: no file is chosen yet, and file picking waits for
		// onConnected.
		toggleDownloadButton();
		mPickFile.setEnabled(false);
	}

	/**
	 * Download needs a download URL, and outside return mode also a target folder; e.g. a
	 * GET_CONTENT launch with a URL but no folder enables it, a plain launch with the same state
	 * does not.
	 */
	private void toggleDownloadButton() {
		if ((!mReturnData && mTargetFolder == null)
				|| mDriveDownloadUrl == null) {
			mDownload.setEnabled(false);
		} else {
			mDownload.setEnabled(true);
		}
	}

	private void onCancelClicked() {
		finish();
	}

	private void startDriveSelection() {
		Intent i = new Intent(this, DrivePickerActivity.class);
		startActivityForResult(i, REQUEST_GDRIVE_FILE);
	}

	/**
	 * Queries URI_FOLDER_HR with the folder key appended and reads column 0 as the label; with no
	 * row, the please_update string becomes the label and is also shown as a long toast.
	 */
	public void refreshHumanReadableFolder() {
		Cursor c = getContentResolver().query(
				Uri.withAppendedPath(DBInterchange.URI_FOLDER_HR,
						mTargetFolder), null, null, null, null);
		String ret = null;
		if (c != null && c.moveToFirst()) {
			ret = c.getString(0);
		} else {
			ret = getText(R.string.please_update).toString();
			Toast.makeText(this, R.string.please_update, Toast.LENGTH_LONG)
					.show();
		}
		if (c != null) {
			c.close();
		}
		mFolder.setText(ret);
	}
	
	/**
	 * Start selecting a folder, using Note Everything's internal
	 * folder picker.
	 */
	private void startFolderSelection() {
		Intent i = new Intent();
		i.setClassName("de.lorleren.android.noteeverything",
				"de.lorleren.android.noteeverything.FoldersList");
		i.setAction(Intent.ACTION_PICK);
		i.setData(Uri.parse("content://dummy")); // some URI to trigger the folder list
		try {
			startActivityForResult(i, REQUEST_NE_FOLDER);
		} catch (ActivityNotFoundException e) {
			// Unlike export, a missing note app leaves this screen open.
			MainBaseActivity.showDownloadDialog(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		switch (requestCode) {
		case REQUEST_GDRIVE_FILE:
			if (resultCode == RESULT_OK) {
				mDriveId = i.getStringExtra(DrivePickerBaseActivity.EXTRA_SELECTED_ID);
				mDriveTitle = i.getStringExtra(DrivePickerBaseActivity.EXTRA_SELECTED_TITLE);
				mFile.setText(mDriveTitle);
				// The URL is stored even when null, which keeps the download button disabled for
				// such files.
				mDriveDownloadUrl = i.getStringExtra(DrivePickerBaseActivity.EXTRA_SELECTED_DOWNLOAD_URL);
				if (mDriveDownloadUrl == null) {
					Toast.makeText(this, R.string.not_compatible, Toast.LENGTH_SHORT).show();
				}
				toggleDownloadButton();
			}
			break;
		case REQUEST_NE_FOLDER:
			if (resultCode == RESULT_OK) {
				if (i.getExtras() != null) {
					// Only a result carrying a "folder" extra changes the target; otherwise the
					// previous folder stays.
					if (i.getExtras().containsKey("folder")) {
						mTargetFolder = i.getExtras().getString("folder");
						refreshHumanReadableFolder();
						toggleDownloadButton();
					}
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, i);
			break;
		}
	}

	@Override
	public void onConnected() {
		mWaiting.setVisibility(View.GONE);
		// File picking needs the Drive connection, so it is enabled here rather than in onCreate.
		mPickFile.setEnabled(true);
	}

	private void startDownload() {
		new DownloadTask().execute();
	}

	class DownloadTask extends AsyncTask<Void, String, AsyncResultObject> {

		class ProgressListener implements MediaHttpDownloaderProgressListener {

			@Override
			public void progressChanged(MediaHttpDownloader d) throws IOException {
				// Only progress and completion publish a status; every other state is ignored.
				switch (d.getDownloadState()) {
				case MEDIA_IN_PROGRESS:
					publishProgress(getString(R.string.downloading, d.getProgress()));
					break;
				case MEDIA_COMPLETE:
					publishProgress(getString(R.string.download_complete));
					break;
				default:
					break;

				}	
			}
			
		}
		
		@Override
		protected void onPreExecute() {
			mWaiting.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			mStatus.setText(values[0]);
		}

		@Override
		protected AsyncResultObject doInBackground(Void... params) {
			AsyncResultObject ro = new AsyncResultObject();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The downloader reuses the Drive client's request initializer, so download
				// requests are prepared the same way as Drive API requests.
				MediaHttpDownloader downloader =
						new MediaHttpDownloader(httpTransport, getDrive().getRequestFactory().getInitializer());
				downloader.setProgressListener(new ProgressListener());
				// The whole file is buffered in memory, then decoded with ENCODING into the
				// payload.
				downloader.download(new GenericUrl(mDriveDownloadUrl), baos);
				ro.payload = baos.toString(ENCODING);
				ro.success = true;
			} catch (IOException e) {
				// On IOException success stays false and the message feeds the error dialog.
				e.printStackTrace();
				ro.error = e.getMessage();
			}
			return ro;
		}

		@Override
		protected void onPostExecute(AsyncResultObject ro) {
			mWaiting.setVisibility(View.GONE);
			if (ro.success) {
				// Return mode hands title and text back as EXTRA_SUBJECT and EXTRA_TEXT; otherwise
				// Note Everything's editor opens with ACTION_INSERT and "folder", "title" and
				// "body" extras.
				if (mReturnData) {
					Intent i = new Intent();
					i.putExtra(Intent.EXTRA_SUBJECT, mDriveTitle);
					i.putExtra(Intent.EXTRA_TEXT, ro.payload);
					setResult(RESULT_OK, i);
				} else {
					Intent i = new Intent();
					i.setClassName("de.lorleren.android.noteeverything",
							"de.lorleren.android.noteeverything.EditTextNote");
					i.setAction(Intent.ACTION_INSERT);
					i.putExtra("folder", mTargetFolder);
					i.putExtra("title", mDriveTitle);
					i.putExtra("body", ro.payload);
					startActivity(i);
				}
				// Both success branches close the screen; a failed download keeps it open for
				// another try.
				finish();
			} else {
				new AlertDialog.Builder(ImportBaseActivity.this).setTitle(
						R.string.download_error).setMessage(
						getString(R.string.download_error_msg, ro.error))
						.setPositiveButton(R.string.ok, null).create().show();
			}
		}

	}

}
