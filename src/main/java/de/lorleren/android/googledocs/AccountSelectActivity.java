/*
 * Shows the device's Google accounts in a list and returns the one the user taps to the caller as
 * the activity result. Extras on the launching intent decide whether the add-account bar is shown
 * and whether a lone account is returned at once. onCreate wires the layout and add button,
 * onResume queries AccountManager and either fills the list or finishes, and a list click finishes
 * with the chosen Account.
 */
package de.lorleren.android.googledocs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class AccountSelectActivity extends ListActivity {

	/**
	 * Result-intent key under which the chosen Account is returned as a Parcelable extra.
	 */
	public static final String EXTRA_ACCOUNT = "account";
	/**
	 * Launch-intent flag; when true and exactly one Google account exists, onResume returns it
	 * without showing the list.
	 */
	public static final String EXTRA_RETURN_IF_ONLY_ONE_ACCOUNT = "return_on_one_account";
	/**
	 * Launch-intent flag, default false; the add-account bar is hidden unless it is true.
	 */
	public static final String EXTRA_SHOW_ADD_ACCOUNT = "show_add_account";

	private AccountManager mAccountManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.accounts_list);

		Button btnAdd = findViewById(R.id.btnAddAccount);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAddAccountIntent();
			}
		});
		if (!getIntent().getBooleanExtra(EXTRA_SHOW_ADD_ACCOUNT, false)) {
			findViewById(R.id.addAccountBar).setVisibility(View.GONE);
		}

		mAccountManager = AccountManager.get(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Querying here rather than in onCreate makes the list reflect accounts added through the
		// add button once the activity returns to the foreground.
		Account[] accounts = mAccountManager.getAccountsByType(GdocsClient.GOOGLE_ACCOUNT_TYPE);

		// The shortcut is taken only when the flag is set and the count is exactly one; with zero
		// or several accounts the list is shown, so two accounts give two rows.
		if (!(getIntent().getBooleanExtra(EXTRA_RETURN_IF_ONLY_ONE_ACCOUNT,
				false) && accounts != null && accounts.length == 1)) {
			AccountItem[] items = new AccountItem[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				items[i] = new AccountItem(accounts[i]);
			}
			setListAdapter(new AccountAdapter(this,
					R.layout.account_row, android.R.id.text1, items));
		} else {
			// 1 google account, return immediately
			Intent ret = new Intent();
			ret.putExtra(EXTRA_ACCOUNT, accounts[0]);
			setResult(RESULT_OK, ret);
			finish();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AccountItem account = (AccountItem) getListView()
				.getItemAtPosition(position);
		Intent ret = new Intent();
		ret.putExtra(EXTRA_ACCOUNT, account.getAccount());
		setResult(RESULT_OK, ret);
		finish();
	}

	private void startAddAccountIntent() {
		try {
			// Passing this activity lets AccountManager start the account type's sign-in screen
			// itself; no callback is given, so the list is refreshed only by onResume.
			mAccountManager.addAccount(GdocsClient.GOOGLE_ACCOUNT_TYPE,
					GdocsClient.GOOGLE_SERVICE_NAME, null, new Bundle(), this, null, null);
		} catch (final Exception e) {
			Toast.makeText(AccountSelectActivity.this,
					R.string.add_account_error, Toast.LENGTH_LONG).show();
		}
	}

	private class AccountItem {
		private Account account;
		private boolean isSyncing;

		public AccountItem(Account account) {
			this.account = account;
			this.isSyncing = false;
		}

		protected Account getAccount() {
			return account;
		}

		protected boolean isSyncing() {
			return isSyncing;
		}

	}

	private class AccountAdapter extends ArrayAdapter<AccountItem> {

		public AccountAdapter(Context context, int textViewResourceId,
				AccountItem[] objects) {
			super(context, textViewResourceId, objects);
		}

		public AccountAdapter(Context context, int resource,
				int textViewResourceId, AccountItem[] objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public AccountAdapter(Context context, int resource,
				int textViewResourceId, List<AccountItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public AccountAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		public AccountAdapter(Context context, int textViewResourceId,
				List<AccountItem> objects) {
			super(context, textViewResourceId, objects);
		}

		public AccountAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter inflates account_row and fills text1 with the item's toString,
			// which is then overwritten with the account name.
			View view = super.getView(position, convertView, parent);

			AccountItem it = this.getItem(position);
			TextView tv = view.findViewById(android.R.id.text1);
			tv.setText(it.getAccount().name);

			return view;
		}
	}
}
