/*
 * Robolectric tests for the account chooser. Before each test, a shadowed AccountManager is seeded
 * with one Google account and one account of another type, and then the activity is built with
 * different intent extras. The tests check that only com.google accounts are listed and that a tap
 * returns the account as RESULT_OK and finishes. They also check that a lone account is returned
 * at once when the extra asks for it, and that the add-account bar shows and starts the system
 * flow only when requested.
 */
package de.lorleren.android.googledocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

@RunWith(RobolectricTestRunner.class)
public class AccountSelectActivityTest {

	private final Account ann = new Account("ann@example.com", "com.google");
	private final Account bob = new Account("bob@example.com", "com.google");
	private ShadowAccountManager accounts;

	@Before
	public void setUp() {
		accounts = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
		accounts.addAccount(ann);
		// An account of another type, which the list counts below leave out, so it proves
		// filtering by account type.
		accounts.addAccount(new Account("carl@example.org", "com.other"));
	}

	private static AccountSelectActivity open(Intent intent) {
		return Robolectric.buildActivity(AccountSelectActivity.class, intent).setup().get();
	}

	@Test
	public void listsGoogleAccountsAndReturnsThePickedOne() {
		accounts.addAccount(bob);
		AccountSelectActivity a = open(new Intent()
				.putExtra(AccountSelectActivity.EXTRA_RETURN_IF_ONLY_ONE_ACCOUNT, true));
		ListView list = a.getListView();
		// Two rows, ann and bob; carl's com.other account is not listed.
		assertEquals(2, list.getCount());
		assertEquals("bob@example.com",
				((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
		// The add-account bar stays hidden unless EXTRA_SHOW_ADD_ACCOUNT is set.
		assertEquals(View.GONE, a.findViewById(R.id.addAccountBar).getVisibility());
		// Clicks position 1, the row the previous assertion showed to be bob.
		list.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(bob, shadowOf(a).getResultIntent().getParcelableExtra(AccountSelectActivity.EXTRA_ACCOUNT));
		assertTrue(a.isFinishing());
	}

	@Test
	public void returnsAtOnceForTheOnlyAccountWhenAsked() {
		AccountSelectActivity a = open(new Intent()
				.putExtra(AccountSelectActivity.EXTRA_RETURN_IF_ONLY_ONE_ACCOUNT, true));
		// With only ann present and the extra set, the activity finishes during setup without any
		// tap.
		assertTrue(a.isFinishing());
		assertEquals(ann, shadowOf(a).getResultIntent().getParcelableExtra(AccountSelectActivity.EXTRA_ACCOUNT));
		// Without the extra, the same single account is listed instead of being returned.
		assertEquals(1, open(new Intent()).getListView().getCount());
	}

	@Test
	public void addAccountBarShowsWhenAskedAndStartsTheFlow() {
		AccountSelectActivity a = open(new Intent().putExtra(AccountSelectActivity.EXTRA_SHOW_ADD_ACCOUNT, true));
		assertEquals(View.VISIBLE, a.findViewById(R.id.addAccountBar).getVisibility());
		a.findViewById(R.id.btnAddAccount).performClick();
		// The shadow records the options of the last addAccount call, so a non-null value shows
		// that the button started the flow.
		assertNotNull(accounts.getNextAddAccountOptions());
	}
}
