/*
 * Shows the user's Google Drive one folder at a time and returns the chosen folder or file to the
 * caller through the activity result. mParents is a stack of the folders opened so far; its top is
 * the folder on screen, and an empty stack means the Drive root. Each refresh clears the list and
 * starts a RetrieveNextPageTokenTask, which queries the top folder and streams every result page
 * into mResultsAdapter. The first listing starts from onConnected, once the base activity has
 * authenticated. Folder taps push and reload, back pops and reloads, and CreateFolderTask reloads
 * after inserting a folder.
 */
package de.lorleren.android.noteeverythinggdocs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import de.lorleren.android.noteeverythinggdocs.util.AsyncResultObject;
import de.lorleren.android.noteeverythinggdocs.util.ResultsAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class DrivePickerBaseActivity extends BaseDriveActivity
		implements AdapterView.OnItemClickListener {

	/**
	 * Select folders only
	 */
	public static final String EXTRA_SELECT_FOLDER = "select_folder";

	/**
	 * ID of selected drive item
	 */
	public static final String EXTRA_SELECTED_ID = "selected_id";

	/**
	 * Title of selected drive item
	 */
	public static final String EXTRA_SELECTED_TITLE = "selected_title";

    /**
     * Download URL of selected drive item
     */
    public static final String EXTRA_SELECTED_DOWNLOAD_URL = "selected_download_url";

	private ListView mListView;
	private ImageView mBack;
	private TextView mTitle;
	private TextView mCancel;
	private TextView mSelect;
	private View mWaiting;
	private ImageView mNewFolder;

	private ProgressDialog mProgressDialog;

	/**
	 * Read from EXTRA_SELECT_FOLDER. When true, only folders are listed, select is always enabled,
	 * and select returns the folder on screen rather than a checked row.
	 */
	private boolean mSelectFolder;
	private Stack<File> mParents;

	private ResultsAdapter mResultsAdapter;
	/**
	 * Created on the first listing and then reused; each listing rewrites its query and resets its
	 * page token before paging.
	 */
	private Drive.Files.List mRequest;
	/**
	 * The listing in progress, if any; retrieveNextPage cancels it before starting a new one.
	 */
	private RetrieveNextPageTokenTask mCurrentTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_drive_picker);

		getSupportActionBar().hide();

		mSelectFolder = getIntent().getBooleanExtra(EXTRA_SELECT_FOLDER, false);
		mParents = new Stack<File>();

		mListView = (ListView)findViewById(R.id.listView);
		mBack = (ImageView)findViewById(R.id.back);
		mNewFolder = (ImageView)findViewById(R.id.newFolder);
		mTitle = (TextView)findViewById(R.id.title);
		mCancel = (TextView)findViewById(R.id.cancel);
		mSelect = (TextView)findViewById(R.id.select);
		mWaiting = findViewById(R.id.waiting);

		mResultsAdapter = new ResultsAdapter(this);
		// Single choice mode makes getCheckedItemPosition report the tapped row, which
		// refreshSelectButton and onSelectClicked rely on in file mode.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(mResultsAdapter);
		mListView.setOnItemClickListener(this);
		mBack.setVisibility(View.GONE);

		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancelClicked();
			}
		});
		mNewFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCreateFolderClicked();
			}
		});
		mSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSelectClicked();
			}
		});
		mBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackClicked();
			}
		});

		// Nothing is checked yet, so in file mode the select button starts disabled.
		refreshSelectButton();

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.create_folder) + "...");
		mProgressDialog.setIndeterminate(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mResultsAdapter.clear();
	}

	@Override
	public void onConnected() {
		refresh();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tapped folder is opened by pushing it and reloading, which also clears the check. A
		// tapped file stays checked and only updates the select button.
		File file = (File)mResultsAdapter.getItem(position);
		if(MIMETYPE_FOLDER.equals(file.getMimeType())) {
			mParents.push(file);
			refresh();
		}

		refreshSelectButton();
	}

	/**
	 * Always enabled in folder mode, because the folder on screen is the answer; in file mode,
	 * enabled only while a row is checked.
	 */
	private void refreshSelectButton() {
		if (mSelectFolder) {
			mSelect.setEnabled(true);
		} else {
			if (mListView.getCheckedItemPosition() != AdapterView.INVALID_POSITION) {
				mSelect.setEnabled(true);
			} else {
				mSelect.setEnabled(false);
			}
		}
	}

	private void refresh() {
		// Old rows and choices are cleared before the new listing starts, so pages of the previous
		// folder do not mix with the new ones and a stale check cannot be returned.
		mResultsAdapter.clear();
		mListView.clearChoices();
		if(mParents.size() == 0) {
			mTitle.setText(R.string.my_drive);
		} else {
			mTitle.setText(mParents.peek().getTitle());
		}

		toggleBackButton();
		refreshSelectButton();

		retrieveNextPage();
	}

	private void toggleBackButton() {
		if(mParents.size() > 0) {
			mBack.setVisibility(View.VISIBLE);
		} else {
			mBack.setVisibility(View.GONE);
		}
	}

	private void retrieveNextPage() {
		if(mCurrentTask != null) {
			// The previous listing is cancelled with interruption before a new one starts on the
			// same shared mRequest.
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
		mCurrentTask = new RetrieveNextPageTokenTask();
		mCurrentTask.execute();
	}

	/**
	 * Called on cancel button click
	 */
	public void onCancelClicked() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Called on new-folder button click
	 */
	public void onCreateFolderClicked() {
		final EditText folderName = new EditText(this);
		folderName.setHint(R.string.folder_name);
		folderName.setText(R.string.new_folder);
		// Selecting the whole default name on focus lets the user type straight over it.
		folderName.setSelectAllOnFocus(true);

		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.create_folder)
				.setView(folderName)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The folder is created inside the folder on screen, or with no parent
						// reference when browsing the root.
						new CreateFolderTask(folderName.getText().toString(),
								mParents.size() > 0 ? mParents.peek() : null).execute();
					}
				}).create();
		dlg.show();
	}

	/**
	 * Called on select button click
	 */
	public void onSelectClicked() {
		Intent data = new Intent();
		File file = null;
		if(mSelectFolder) {
			// At the root there is no File to return, so the literal id "root" and the My Drive
			// title are sent, and no download URL is added.
			if (mParents.size() == 0) {
				data.putExtra(EXTRA_SELECTED_ID, "root");
				data.putExtra(EXTRA_SELECTED_TITLE, getString(R.string.my_drive));
			} else {
				file = mParents.peek();
			}
		} else {
			// In file mode, select is enabled only while a row is checked, so the checked position
			// here names a listed File.
			file = (File)mListView.getItemAtPosition(mListView.getCheckedItemPosition());
		}
		if(file != null) {
			data.putExtra(EXTRA_SELECTED_ID, file.getId());
			data.putExtra(EXTRA_SELECTED_TITLE, file.getTitle());
			// Plain text files pass their direct download URL. Google Docs pass their text/plain
			// export link instead, when Drive offers one. Folders and other types get no URL
			// extra.
			if (MIMETYPE_TEXT_PLAIN.equals(file.getMimeType())) {
				data.putExtra(EXTRA_SELECTED_DOWNLOAD_URL, file.getDownloadUrl());
			}
			if (MIMETYPE_DOCUMENT.equals(file.getMimeType()) &&
					file.getExportLinks().containsKey(MIMETYPE_TEXT_PLAIN)) {
				data.putExtra(EXTRA_SELECTED_DOWNLOAD_URL, file.getExportLinks().get(MIMETYPE_TEXT_PLAIN));
			}
		}

		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Called on back-button click
	 */
	public void onBackClicked() {
		// At the root the stack is empty and the back button is hidden, so nothing is popped.
		if(mParents.size() > 0 ) {
			mParents.pop();
			refresh();
		}
	}

	/**
	 * Task to create a new folder on Google Drive
	 */
	public class CreateFolderTask extends AsyncTask<Void, Void, AsyncResultObject> {

		private String folderName;
		private File parent;

		public CreateFolderTask(String folderName, File parent) {
			this.folderName = folderName;
			this.parent = parent;
		}

		@Override
		protected void onPreExecute() {
			// The shared dialog is shown once, even if a second create starts while another is
			// running.
			if(!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		@Override
		protected AsyncResultObject doInBackground(Void... params) {
			AsyncResultObject ro = new AsyncResultObject();

			File meta = new File();
			meta.setTitle(folderName);
			meta.setMimeType(DrivePickerBaseActivity.MIMETYPE_FOLDER);

			if(parent != null) {
				// Without a parent the insert request carries no parent references; with one, the
				// folder goes into the folder on screen.
				meta.setParents(Arrays.asList(new ParentReference().setId(parent.getId())));
			}

			try {
				File newFolder = getDrive().files().insert(meta).execute();
				// On success the new folder is not selected. onPostExecute reloads the current
				// folder so the new folder appears in the list.
				if (newFolder != null) {
					// TODO Select new folder without the need to "drill-down"
					ro.success = true;
				} else {
					ro.error = getString(R.string.error_creating_folder);
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				ro.error = e.getMessage();
			}

			return ro;
		}

		@Override
		protected void onPostExecute(AsyncResultObject result) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if(result.success) {
				refresh();
			} else {
				new AlertDialog.Builder(DrivePickerBaseActivity.this)
						.setTitle(R.string.create_folder_error)
						.setMessage(getString(R.string.create_folder_error_msg, result.error))
						.setPositiveButton(R.string.ok, null)
						.create()
						.show();
			}
		}

	}

	/**
	 * Runs the Drive query for the top of mParents and hands each result page to the UI thread
	 * through publishProgress as soon as it arrives, so the list grows page by page.
	 */
	private class RetrieveNextPageTokenTask
			extends AsyncTask<Void, List<File>, AsyncResultObject> {

		private void toggleVisibility(boolean loaded) {
			if(loaded) {
				// onPreExecute shows the waiting view while loading; onPostExecute hides it.
				mWaiting.setVisibility(View.INVISIBLE);
			} else {
				mWaiting.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			toggleVisibility(false);
		}

		@Override
		protected void onProgressUpdate(List<File>... values) {
			// Each call carries exactly one page, which is appended after the rows from earlier
			// pages.
			mResultsAdapter.append(values[0]);
		}

		@Override
		protected AsyncResultObject doInBackground(Void... params) {
			AsyncResultObject ro = new AsyncResultObject();

			try {
				if (mRequest == null) {
					mRequest = getDrive().files().list();
				}

				// For example, at the root in file mode the query reads 'root' in parents and
				// trashed=false and (mimeType='application/vnd.google-apps.folder' or
				// mimeType='text/plain' or mimeType='application/vnd.google-apps.document'). In
				// folder mode only the folder clause stays inside the parentheses.
				StringBuilder q = new StringBuilder();
				q.append("'"); //$NON-NLS-1$
				if(mParents.size() == 0) {
					q.append("root");
				} else {
					q.append(mParents.peek().getId());
				}
				q.append("'"); //$NON-NLS-1$
				q.append(" in parents");
				q.append(" and ");
				q.append("trashed=false");
				q.append(" and ");
				q.append("("); //$NON-NLS-1$
				q.append("mimeType='"); //$NON-NLS-1$
				q.append(MIMETYPE_FOLDER);
				q.append("'"); //$NON-NLS-1$
				if(!mSelectFolder) {
					q.append(" or mimeType='"); //$NON-NLS-1$
					q.append(MIMETYPE_TEXT_PLAIN);
					q.append("'"); //$NON-NLS-1$
					// Append support for Google Docs
					q.append(" or mimeType='"); //$NON-NLS-1$
					q.append(MIMETYPE_DOCUMENT);
					q.append("'"); //$NON-NLS-1$
				}
				q.append(")"); //$NON-NLS-1$
				mRequest.setQ(q.toString());
				// A listing that was cancelled or failed between pages leaves its page token behind.
				mRequest.setPageToken(null);

				// Each pass executes one page and feeds its token into the next request, and a
				// null token ends the loop. With three pages the tokens go A, B, null, which gives
				// three executes.
				do {
					FileList files = mRequest.execute();
					publishProgress(files.getItems());

					String nextPageToken = files.getNextPageToken();
					mRequest.setPageToken(nextPageToken);

					if(nextPageToken == null) {
						break;
					}
				} while (true);

				ro.success = true;
			} catch (UserRecoverableAuthIOException e) {
				// The consent screen's result reaches BaseDriveActivity, which lists again on OK.
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				ro.error = e.getMessage();
			}

			return ro;
		}

		@Override
		protected void onPostExecute(AsyncResultObject result) {
			// A cancelled listing leaves the waiting view and error dialogs to the task that
			// replaced it.
			if(!isCancelled()) {
				toggleVisibility(true);
				// With neither success nor an error, the consent screen was started.
				if (!result.success && result.error != null) {
					new AlertDialog.Builder(DrivePickerBaseActivity.this)
							.setTitle(R.string.drive_error)
							.setMessage(getString(R.string.drive_error_msg, result.error))
							.setPositiveButton(R.string.ok, null)
							.create()
							.show();
				}
			}
		}

	}

}
